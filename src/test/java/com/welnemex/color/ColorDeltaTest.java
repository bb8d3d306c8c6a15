package com.welnemex.color;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorDeltaTest {

    private static Lab lab(double l, double a, double b) {
        // All colours share D50 and the two-degree observer, so no adaptation enters these values.
        return new Lab(l, a, b, Illuminants.D50, Observer.TWO_DEGREE);
    }

    private static double compare(ColorDelta.Types type, double[] pair) {
        return lab(pair[0], pair[1], pair[2]).compare(type, lab(pair[3], pair[4], pair[5]));
    }

    @Test
    public void deltaE2000MatchesSharmaReferencePairs() {
        // Pairs 1, 7, 14, 15, 17, 25 and 34 of Sharma, Wu and Dalal (2005), with their published
        // differences; 14 and 15 sit either side of the mean hue wrap-around.
        double[][] pairs = {
                {50, 2.6772, -79.7751, 50, 0, -82.7485, 2.0425},
                {50, 0, 0, 50, -1, 2, 2.3669},
                {50, 2.49, -0.001, 50, -2.49, 0.001, 7.1792},
                {50, 2.49, -0.001, 50, -2.49, 0.0011, 7.2195},
                {50, 2.5, 0, 73, 25, -18, 27.1492},
                {60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387, 1.2644},
                {2.0776, 0.0795, -1.135, 0.9033, -0.0636, -0.5514, 0.9082},
        };
        for (double[] pair : pairs) {
            assertEquals(pair[6], compare(ColorDelta.Types.DeltaE2000, pair), 1e-4);
            // DeltaE 2000 is symmetric, so the reversed pair must give the same value.
            double[] swapped = {pair[3], pair[4], pair[5], pair[0], pair[1], pair[2]};
            assertEquals(pair[6], compare(ColorDelta.Types.DeltaE2000, swapped), 1e-4);
        }
    }

    @Test
    public void cmcAnd1976MatchReferenceValues() {
        // CMC values as Little CMS 2 (cmsCMCdeltaE) gives them, the first colour the reference.
        double[][] pairs = {
                {50, 2.6772, -79.7751, 50, 0, -82.7485, 4.0011, 1.7387, 1.7387},
                {50, 2.5, 0, 73, 25, -18, 36.8680, 42.1088, 37.9233},
                {2.0776, 0.0795, -1.135, 0.9033, -0.0636, -0.5514, 1.3191, 2.4493, 1.4278},
                {35.0831, -44.1164, 3.7933, 35.0232, -40.0716, 1.5901, 4.6063, 2.0258, 2.0250},
        };
        // These pairs are not swapped: CMC weights by the first colour, so the order matters.
        for (double[] pair : pairs) {
            assertEquals(pair[6], compare(ColorDelta.Types.DeltaE_1976, pair), 1e-4);
            // Pair one has no lightness difference, so 1:1 and 2:1 both give 1.7387.
            assertEquals(pair[7], compare(ColorDelta.Types.DeltaCMC_1_1, pair), 1e-4);
            assertEquals(pair[8], compare(ColorDelta.Types.DeltaCMC_2_1, pair), 1e-4);
        }
    }

    @Test
    public void cie1994WeightsFollowTheApplication() {
        // Lightness alone: kL is 1 for graphic arts and 2 for textiles.
        double[] lightness = {50, 10, 10, 54, 10, 10};
        // The pair differs by 4 in L only, so the result is 4 / kL.
        assertEquals(4.0, compare(ColorDelta.Types.Delta_1994_GraphicArts, lightness), 1e-9);
        assertEquals(2.0, compare(ColorDelta.Types.DeltaE_1994_Textiles, lightness), 1e-9);
        // Chroma alone, from C 20 to 18: divided by 1 + K1 * C of the reference.
        double[] chroma = {50, 20, 0, 50, 18, 0};
        assertEquals(2 / (1 + 0.045 * 20), compare(ColorDelta.Types.Delta_1994_GraphicArts, chroma), 1e-9);
        assertEquals(2 / (1 + 0.048 * 20), compare(ColorDelta.Types.DeltaE_1994_Textiles, chroma), 1e-9);
        // Hue alone: a quarter turn at C 10 gives a hue difference of 10 * sqrt(2).
        double[] hue = {50, 10, 0, 50, 0, 10};
        assertEquals(Math.sqrt(200) / (1 + 0.015 * 10), compare(ColorDelta.Types.Delta_1994_GraphicArts, hue), 1e-9);
        assertEquals(Math.sqrt(200) / (1 + 0.014 * 10), compare(ColorDelta.Types.DeltaE_1994_Textiles, hue), 1e-9);
    }

    @Test
    public void secondColourIsComparedUnderTheFirstColoursIlluminant() {
        Lab d50 = lab(60, 25, -15);
        // This is the same colour adapted to D65, so its stored L, a and b differ from d50's.
        LabColor d65 = d50.toLab(Illuminants.D65);
        for (ColorDelta.Types type : ColorDelta.Types.values()) {
            // A type that compared without adapting the second colour would land far from zero.
            assertEquals(type.name(), 0, d50.compare(type, d65), 1e-4);
        }
    }
}
