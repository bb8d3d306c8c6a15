/*
 * Computes colour differences by the 1976, 1994, CMC and 2000 formulas with static methods and no
 * state. Each formula has a LabColor form that converts the sample before the call and a form on
 * six raw coordinates that does the arithmetic. The raw forms convert nothing, so their
 * coordinates must already share one illuminant.
 */
package com.welnemex.color;

/**
 * Colour difference formulas. The LabColor forms first bring the second colour to the first
 * colour's illuminant; the first colour is the reference where a formula is not symmetric.
 */
public final class ColorDelta {

    /**
     * Names the formula variants; nothing in this class switches on them.
     */
    public enum Types {
        DeltaE_1976,
        Delta_1994_GraphicArts,
        DeltaE_1994_Textiles,
        DeltaCMC_1_1,
        DeltaCMC_2_1,
        DeltaE2000
    }

    /**
     * No instances: every member is static.
     */
    private ColorDelta() {
    }

    public static double delta1976(LabColor reference, LabColor sample) {
        // Only the sample is converted, to the reference's illuminant, so swapping the arguments
        // can change the result when the two illuminants differ.
        LabColor other = sample.toLab(reference.getIlluminant());
        return delta1976(reference.getL(), reference.getA(), reference.getB(), other.getL(), other.getA(), other.getB());
    }

    public static double delta1976(double l1, double a1, double b1, double l2, double a2, double b2) {
        double dL = l1 - l2;
        double da = a1 - a2;
        double db = b1 - b2;
        // Plain Euclidean distance, e.g. (50,10,10) against (52,13,4) gives dL -2, da -3, db 6, so
        // sqrt(4+9+36) = 7.
        return Math.sqrt(dL * dL + da * da + db * db);
    }

    /**
     * @param application 1 for textiles (kL 2, K1 0.048, K2 0.014), otherwise graphic arts (kL 1,
     *                    K1 0.045, K2 0.015)
     */
    public static double delta1994(int application, LabColor reference, LabColor sample) {
        LabColor other = sample.toLab(reference.getIlluminant());
        return delta1994(application, reference.getL(), reference.getA(), reference.getB(), other.getL(), other.getA(), other.getB());
    }

    public static double delta1994(int application, double l1, double a1, double b1, double l2, double a2, double b2) {
        // Any application other than 1, including 0 or 2, takes the graphic arts weights.
        boolean textiles = application == 1;
        double kL = textiles ? 2.0 : 1.0;
        double k1 = textiles ? 0.048 : 0.045;
        double k2 = textiles ? 0.014 : 0.015;

        double c1 = Math.hypot(a1, b1);
        double c2 = Math.hypot(a2, b2);
        double dL = l1 - l2;
        double dC = c1 - c2;
        double da = a1 - a2;
        double db = b1 - b2;
        // Rounding can make the squared hue difference slightly negative for equal hues.
        double dH2 = Math.max(0, da * da + db * db - dC * dC);

        // The weights use only the reference chroma c1, so the result is not symmetric; e.g. c1 =
        // 20 under graphic arts gives sC 1.9 and sH 1.3.
        double sC = 1 + k1 * c1;
        double sH = 1 + k2 * c1;
        return Math.sqrt(Math.pow(dL / kL, 2) + Math.pow(dC / sC, 2) + dH2 / (sH * sH));
    }

    /**
     * CMC(l:c), e.g. 2:1 for acceptability and 1:1 for perceptibility.
     */
    public static double deltaCMC(double lightness, double chroma, LabColor reference, LabColor sample) {
        LabColor other = sample.toLab(reference.getIlluminant());
        return deltaCMC(lightness, chroma, reference.getL(), reference.getA(), reference.getB(), other.getL(), other.getA(), other.getB());
    }

    public static double deltaCMC(double lightness, double chroma, double l1, double a1, double b1, double l2, double a2, double b2) {
        double c1 = Math.hypot(a1, b1);
        double c2 = Math.hypot(a2, b2);
        double dL = l1 - l2;
        double dC = c1 - c2;
        double da = a1 - a2;
        double db = b1 - b2;
        double dH2 = Math.max(0, da * da + db * db - dC * dC);

        // atan2 gives -180 to 180 degrees, and the shift brings the reference hue into 0 to 360
        // for the range test below.
        double h1 = Math.toDegrees(Math.atan2(b1, a1));
        if (h1 < 0) {
            h1 += 360;
        }
        // Hues from 164 to 345 inclusive take the first branch, e.g. h1 = 200 gives 0.56 + 0.2·cos
        // 368° ≈ 0.758.
        double t = h1 >= 164 && h1 <= 345
                ? 0.56 + Math.abs(0.2 * Math.cos(Math.toRadians(h1 + 168)))
                : 0.36 + Math.abs(0.4 * Math.cos(Math.toRadians(h1 + 35)));
        double c14 = Math.pow(c1, 4);
        // f is 0 for a neutral reference (c1 = 0), making sH equal sC.
        double f = Math.sqrt(c14 / (c14 + 1900));
        // Below L 16 the lightness weight is the constant 0.511.
        double sL = l1 < 16 ? 0.511 : 0.040975 * l1 / (1 + 0.01765 * l1);
        double sC = 0.0638 * c1 / (1 + 0.0131 * c1) + 0.638;
        double sH = sC * (f * t + 1 - f);
        // A lightness or chroma factor of 0 divides by zero, giving infinity or NaN.
        return Math.sqrt(Math.pow(dL / (lightness * sL), 2) + Math.pow(dC / (chroma * sC), 2) + dH2 / (sH * sH));
    }

    public static double delta2000(LabColor reference, LabColor sample) {
        LabColor other = sample.toLab(reference.getIlluminant());
        return delta2000(reference.getL(), reference.getA(), reference.getB(), other.getL(), other.getA(), other.getB());
    }

    /**
     * CIEDE2000 with kL = kC = kH = 1, as given by Sharma, Wu and Dalal (2005).
     */
    public static double delta2000(double l1, double a1, double b1, double l2, double a2, double b2) {
        double c1 = Math.hypot(a1, b1);
        double c2 = Math.hypot(a2, b2);
        // Both chromas 0 give cMean7 0 and so g 0.5, its largest value.
        double cMean7 = Math.pow((c1 + c2) / 2, 7);
        double g = 0.5 * (1 - Math.sqrt(cMean7 / (cMean7 + Math.pow(25, 7))));
        double a1p = (1 + g) * a1;
        double a2p = (1 + g) * a2;
        double c1p = Math.hypot(a1p, b1);
        double c2p = Math.hypot(a2p, b2);
        double h1p = hueAngle(b1, a1p);
        double h2p = hueAngle(b2, a2p);

        // Differences run second minus first; only squares and the product cTerm·hTerm use them,
        // and both factors flip sign together, so the order does not change the result.
        double dLp = l2 - l1;
        double dCp = c2p - c1p;
        double dhp;
        if (c1p * c2p == 0) {
            dhp = 0;
        } else if (Math.abs(h2p - h1p) <= 180) {
            dhp = h2p - h1p;
        } else if (h2p - h1p > 180) {
            dhp = h2p - h1p - 360;
        } else {
            dhp = h2p - h1p + 360;
        }
        double dHp = 2 * Math.sqrt(c1p * c2p) * Math.sin(Math.toRadians(dhp / 2));

        double lMean = (l1 + l2) / 2;
        double cMeanP = (c1p + c2p) / 2;
        double hMeanP;
        if (c1p * c2p == 0) {
            // hueAngle gives 0 for a zero-chroma colour, so this sum is just the other colour's
            // hue.
            hMeanP = h1p + h2p;
        } else if (Math.abs(h1p - h2p) <= 180) {
            hMeanP = (h1p + h2p) / 2;
        } else if (h1p + h2p < 360) {
            // Averages along the shorter arc, e.g. 350 and 10: the gap exceeds 180 and the sum 360
            // is not below 360, so (360 − 360)/2 = 0.
            hMeanP = (h1p + h2p + 360) / 2;
        } else {
            hMeanP = (h1p + h2p - 360) / 2;
        }

        double t = 1 - 0.17 * Math.cos(Math.toRadians(hMeanP - 30))
                + 0.24 * Math.cos(Math.toRadians(2 * hMeanP))
                + 0.32 * Math.cos(Math.toRadians(3 * hMeanP + 6))
                - 0.20 * Math.cos(Math.toRadians(4 * hMeanP - 63));
        // The rotation term is largest (30 degrees) at a mean hue of 275 and fades within a few
        // multiples of 25 on either side.
        double dTheta = 30 * Math.exp(-Math.pow((hMeanP - 275) / 25, 2));
        double cMeanP7 = Math.pow(cMeanP, 7);
        double rC = 2 * Math.sqrt(cMeanP7 / (cMeanP7 + Math.pow(25, 7)));
        double lMean50 = Math.pow(lMean - 50, 2);
        double sL = 1 + 0.015 * lMean50 / Math.sqrt(20 + lMean50);
        double sC = 1 + 0.045 * cMeanP;
        double sH = 1 + 0.015 * cMeanP * t;
        double rT = -Math.sin(Math.toRadians(2 * dTheta)) * rC;

        double lTerm = dLp / sL;
        double cTerm = dCp / sC;
        double hTerm = dHp / sH;
        return Math.sqrt(lTerm * lTerm + cTerm * cTerm + hTerm * hTerm + rT * cTerm * hTerm);
    }

    /**
     * Returns degrees in 0 to 360; a zero-chroma colour gets hue 0, which the hue-mean step above
     * relies on.
     */
    private static double hueAngle(double b, double aPrime) {
        if (b == 0 && aPrime == 0) {
            return 0;
        }
        double h = Math.toDegrees(Math.atan2(b, aPrime));
        return h < 0 ? h + 360 : h;
    }
}
