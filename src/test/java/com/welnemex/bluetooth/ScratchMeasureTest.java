package com.welnemex.bluetooth;

import com.welnemex.color.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchMeasureTest {
    @Test
    public void gains() {
        double[] w = new double[32], g = new double[32];
        for (int i = 0; i < 32; i++) { w[i] = Math.round((0.86 + 0.0008 * i) * 1e4) / 1e4; }
        for (double[] p : new double[][]{{0.96, 0.002}, {0.9, 0.004}, {1.0, 0}}) {
            for (int i = 0; i < 32; i++) g[i] = w[i] * (p[0] + p[1] * i);
            LabColor a = new SpectralCurve("S7N", "16.0", w, 400, 10).toLab(Illuminants.D65, Observer.TEN_DEGREE);
            LabColor b = new SpectralCurve("S7N", "16.0", g, 400, 10).toLab(Illuminants.D65, Observer.TEN_DEGREE);
            System.out.println("DE " + p[0] + " " + p[1] + " " + a.compare(ColorDelta.Types.DeltaE2000, b) + " " + a);
        }
    }
}
