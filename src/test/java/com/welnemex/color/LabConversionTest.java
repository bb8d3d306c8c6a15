package com.welnemex.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.util.MatrixUtils;

import org.junit.Test;

public class LabConversionTest {

    private static void assertLab(double l, double a, double b, LabColor actual, double delta) {
        assertEquals("L of " + actual, l, actual.getL(), delta);
        assertEquals("a of " + actual, a, actual.getA(), delta);
        assertEquals("b of " + actual, b, actual.getB(), delta);
    }

    @Test
    public void labXyzRoundTripsUnderEveryIlluminantAndObserver() {
        // L 5 lies below L 8, where CIE Lab uses its linear segment instead of the cube root. L 0
        // and L 100 are the ends of the range.
        double[][] colours = {{0, 0, 0}, {5, 1, -2}, {50, 20, -30}, {95, -60, 80}, {100, 0, 0}};
        for (Illuminants illuminant : Illuminants.values()) {
            for (Observer observer : Observer.values()) {
                for (double[] c : colours) {
                    Lab lab = new Lab(c[0], c[1], c[2], illuminant, observer);
                    assertLab(c[0], c[1], c[2], lab.toXYZ().toLab(), 1e-9);
                }
                // The reference white is 100 on Y and the white point on X and Z.
                XYZ white = new Lab(100, 0, 0, illuminant, observer).toXYZ();
                assertLab(100, 0, 0, white.toLab(), 1e-9);
            }
        }
        // Little CMS 2 gives X 21.7744, Y 18.4187, Z 30.6567 for this D50 colour (its D50 white
        // is rounded to 0.9642, 1, 0.8249).
        XYZ xyz = new Lab(50, 20, -30, Illuminants.D50, Observer.TWO_DEGREE).toXYZ();
        assertLab(50, 20, -30, xyz.toLab(), 1e-9);
        LabColor fromLittleCms = new XYZ(21.7744, 18.4187, 30.6567, Illuminants.D50, Observer.TWO_DEGREE).toLab();
        // This checks against an outside library rather than this code's own inverse.
        assertLab(50, 20, -30, fromLittleCms, 0.05);
    }

    @Test
    public void adaptationAndRgbGiveReferenceValues() {
        // Bradford maps one white onto the other, and back.
        assertLab(100, 0, 0, new Lab(100, 0, 0, Illuminants.D50, Observer.TWO_DEGREE).toLab(Illuminants.D65), 1e-4);
        Lab lab = new Lab(50, 20, -30, Illuminants.D50, Observer.TEN_DEGREE);
        // A round trip through F11 with the ten-degree observer returns the starting values.
        assertLab(50, 20, -30, lab.toLab(Illuminants.F11).toLab(Illuminants.D50), 1e-4);
        // sRGB red is L 53.2408 a 80.0925 b 67.2032 under D65, and the way back gives red again.
        Lab red = new RGB(1, 0, 0, Illuminants.D65, Observer.TWO_DEGREE, RGB.ColorSpace.sRGB).toLAB();
        assertLab(53.2408, 80.0925, 67.2032, red, 1e-3);
        RGB back = red.toRGB(RGB.ColorSpace.sRGB);
        // The raw channels are on a 0 to 1 scale.
        assertEquals(1, back.getRawRed(), 1e-5);
        assertEquals(0, back.getRawGreen(), 1e-5);
        assertEquals(0, back.getRawBlue(), 1e-5);
        // An illuminant without fixed matrices goes through the computed conversion matrix.
        Lab f2 = new Lab(60, 10, 10, Illuminants.F2, Observer.TEN_DEGREE);
        assertLab(60, 10, 10, f2.toRGB(RGB.ColorSpace.sRGB).toLAB(), 1e-6);
    }

    @Test
    public void lchGivesTheSameLabBack() {
        // Hue is in degrees: a 20, b -30 has hue 303.69 and chroma 36.06.
        LCH lch = new Lab(50, 20, -30, Illuminants.D50, Observer.TWO_DEGREE).toLCH();
        // atan2(-30, 20) is -56.31 degrees, so the hue is wrapped into 0 to 360 rather than left
        // negative.
        assertEquals(303.6901, lch.getHue(), 1e-4);
        assertLab(50, 20, -30, lch.toLAB(), 1e-9);
    }

    @Test
    public void singularMatrixHasNoInverse() {
        // The second row is twice the first, as in a fit over readings that all lie on one line.
        assertThrows(ArithmeticException.class, () -> MatrixUtils.invert(new double[][]{{1, 2}, {2, 4}}));
    }

    @Test
    public void illuminantsReadTheirNameAndToStringBack() {
        for (Illuminants illuminant : Illuminants.values()) {
            assertEquals(illuminant, Illuminants.fromString(illuminant.name()));
            assertEquals(illuminant, Illuminants.fromString(illuminant.toString()));
            // The lookup ignores case.
            assertEquals(illuminant, Illuminants.fromString(illuminant.name().toLowerCase()));
        }
        // An unknown name falls back to D50 rather than throwing.
        assertEquals(Illuminants.D50, Illuminants.fromString("unknown"));
        // A Lab written with toMap, as it goes over the bridge, reads back the same.
        Lab lab = new Lab(40, -5, 12, Illuminants.F7, Observer.TEN_DEGREE);
        LabColor read = LabColor.create(lab.toMap());
        // The tolerance is zero because the map carries the values unrounded.
        assertLab(40, -5, 12, read, 0);
        assertEquals(Illuminants.F7, read.getIlluminant());
        assertEquals(Observer.TEN_DEGREE, read.getObserverAngle());
    }
}
