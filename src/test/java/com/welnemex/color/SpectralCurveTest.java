/*
 * Converts flat reflectance curves to Lab and checks them against the values a neutral sample must
 * give. A full reflector should have L 100 with a and b near zero under every illuminant and
 * observer, over both a wide wavelength range and the instruments' narrower one. A half reflector
 * under D65 and the ten-degree observer should have L 76.0693.
 */
package com.welnemex.color;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SpectralCurveTest {

    /**
     * Builds a constant curve of count samples spaced 10 nm apart from start: 47 samples from 360
     * end at 820 nm, and 31 samples from 400 end at 700 nm.
     */
    private static SpectralCurve flat(double reflectance, int start, int count) {
        double[] curve = new double[count];
        Arrays.fill(curve, reflectance);
        return new SpectralCurve("batch", "model", curve, start, 10);
    }

    @Test
    public void perfectWhiteReflectorIsWhiteUnderEveryIlluminant() {
        for (Illuminants illuminant : Illuminants.values()) {
            for (Observer observer : Observer.values()) {
                // 360 to 820 nm covers nearly all of the observer functions.
                LabColor lab = flat(1.0, 360, 47).toLab(illuminant, observer);
                // L must hit 100 within 1e-9, while a and b are allowed to drift by up to 0.06.
                assertEquals(illuminant + " " + observer, 100, lab.getL(), 1e-9);
                assertEquals(illuminant + " " + observer, 0, lab.getA(), 0.06);
                assertEquals(illuminant + " " + observer, 0, lab.getB(), 0.06);
                // The instruments' 400 to 700 nm range leaves out the ends of the functions.
                LabColor instrument = flat(1.0, 400, 31).toLab(illuminant, observer);
                assertEquals(100, instrument.getL(), 1e-9);
                // The narrower range gets a looser allowance of 0.2 on a and b.
                assertEquals(0, instrument.getA(), 0.2);
                assertEquals(0, instrument.getB(), 0.2);
            }
        }
    }

    @Test
    public void halfReflectingGreyHasTheLightnessOfY50() {
        // Y 50 gives L = 116 * 0.5^(1/3) - 16 = 76.0693.
        LabColor lab = flat(0.5, 360, 47).toLab(Illuminants.D65, Observer.TEN_DEGREE);
        assertEquals(76.0693, lab.getL(), 1e-4);
        assertEquals(0, lab.getA(), 0.05);
        assertEquals(0, lab.getB(), 0.05);
        // The Lab carries the illuminant and observer it was computed for.
        assertEquals(Illuminants.D65, lab.getIlluminant());
        assertEquals(Observer.TEN_DEGREE, lab.getObserverAngle());
    }
}
