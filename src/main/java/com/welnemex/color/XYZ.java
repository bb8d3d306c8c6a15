package com.welnemex.color;

import app.util.MatrixUtils;

/**
 * CIE XYZ tristimulus values on the 0 to 100 scale (Y of the reference white is 100).
 */
public class XYZ {

    /**
     * Bradford cone response matrix and its inverse, as ColorReading.adaptXyz uses them.
     */
    public static final double[][] BRADFORD = {{0.8951000, 0.2664000, -0.1614000}, {-0.7502000, 1.7135000, 0.0367000}, {0.0389000, -0.0685000, 1.0296000}};
    /**
     * The inverse of BRADFORD. bradford uses both as BRADFORD_INVERSE · gain · BRADFORD, so a
     * change to one needs the matching change to the other.
     */
    public static final double[][] BRADFORD_INVERSE = {{0.9869929, -0.1470543, 0.1599627}, {0.4323053, 0.5183603, 0.0492912}, {-0.0085287, 0.0400428, 0.9684867}};

    private final double x, y, z;
    private final Illuminants illuminant;
    private final Observer observer;

    public XYZ(double x, double y, double z, Illuminants illuminant, Observer observer) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.illuminant = illuminant;
        this.observer = observer;
    }

    public XYZ(double[] xyz, Illuminants illuminant, Observer observer) {
        this(xyz[0], xyz[1], xyz[2], illuminant, observer);
    }

    /**
     * Reference white of the illuminant for the observer, relative to Y = 1 (ASTM E308 values).
     * A new array is returned on every call, so callers may scale it in place.
     */
    public static double[] getWhitePointReference(Observer observer, Illuminants illuminant) {
        // Every observer other than TEN_DEGREE gets the 2° values.
        boolean tenDegree = observer == Observer.TEN_DEGREE;
        switch (illuminant) {
            case D65:
                return tenDegree ? new double[]{0.94811, 1.0, 1.07304} : new double[]{0.95047, 1.0, 1.08883};
            case F2:
                return tenDegree ? new double[]{1.03280, 1.0, 0.69026} : new double[]{0.99187, 1.0, 0.67395};
            case F7:
                return tenDegree ? new double[]{0.95792, 1.0, 1.07687} : new double[]{0.95044, 1.0, 1.08755};
            case F11:
                return tenDegree ? new double[]{1.03866, 1.0, 0.65627} : new double[]{1.00966, 1.0, 0.64370};
            case D50:
            // Any illuminant without its own case gets the D50 white.
            default:
                return tenDegree ? new double[]{0.96720, 1.0, 0.81427} : new double[]{0.96422, 1.0, 0.82521};
        }
    }

    /**
     * The XYZ to linear sRGB matrix for the illuminant, the inverse of the matrix RGB.toXYZ uses.
     * D65 and D50 have fixed matrices (the D50 one Bradford-adapted); for any other illuminant the
     * sRGB primaries are scaled to its reference white. A new array is returned on every call.
     */
    public static double[][] getConversionMatrix(Observer observer, Illuminants illuminant) {
        if (illuminant == Illuminants.D65) {
            return new double[][]{
                    {3.2404542, -1.5371385, -0.4985314},
                    {-0.9692660, 1.8760108, 0.0415560},
                    {0.0556434, -0.2040259, 1.0572252}
            };
        } else if (illuminant == Illuminants.D50) {
            return new double[][]{
                    {3.1338561, -1.6168667, -0.4906146},
                    {-0.9787684, 1.9161415, 0.0334540},
                    {0.0719453, -0.2289914, 1.4052427}
            };
        }
        // Columns are the XYZ of the red, green and blue primaries at Y = 1: x/y, 1, (1-x-y)/y.
        double[][] primaries = {
                {0.64 / 0.33, 0.30 / 0.60, 0.15 / 0.06},
                {1.0, 1.0, 1.0},
                {0.03 / 0.33, 0.10 / 0.60, 0.79 / 0.06}
        };
        // invert works on its argument, and primaries is read again below, so it is inverted on a
        // copy.
        double[][] inverse = MatrixUtils.copyMatrix(primaries);
        MatrixUtils.invert(inverse);
        // S = P⁻¹ · W, the amount of each primary that makes R = G = B = 1 add up to the reference
        // white.
        double[] scale = MatrixUtils.multiplyVector(inverse, getWhitePointReference(observer, illuminant));
        double[][] toXYZ = new double[3][3];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // M = P · diag(S): column j of the primaries is scaled by S[j], which gives the
                // RGB to XYZ matrix.
                toXYZ[row][column] = primaries[row][column] * scale[column];
            }
        }
        // Inverted in place, so the matrix returned takes XYZ to linear RGB.
        MatrixUtils.invert(toXYZ);
        return toXYZ;
    }

    /**
     * Adapts the first patchCount rows of D50 (2°) XYZ values to the given white point with the
     * Bradford transform.
     */
    public static double[][] d50XYZ2CustomIlluminant(double[][] rows, int patchCount, double[] whitePoint) {
        // The source white is always the 2° D50 white, whatever observer whitePoint belongs to.
        double[][] adaptation = bradford(getWhitePointReference(Observer.TWO_DEGREE, Illuminants.D50), whitePoint);
        double[][] adapted = new double[patchCount][];
        for (int i = 0; i < patchCount; i++) {
            // Only the first three columns of a row are used, and rows past patchCount are
            // dropped.
            adapted[i] = MatrixUtils.multiplyVector(adaptation, new double[]{rows[i][0], rows[i][1], rows[i][2]});
        }
        return adapted;
    }

    /**
     * Matrix taking XYZ under the source white to XYZ under the destination white.
     */
    private static double[][] bradford(double[] sourceWhite, double[] destinationWhite) {
        double[] source = MatrixUtils.multiplyVector(BRADFORD, sourceWhite);
        double[] destination = MatrixUtils.multiplyVector(BRADFORD, destinationWhite);
        double[][] gain = {
                {destination[0] / source[0], 0, 0},
                {0, destination[1] / source[1], 0},
                {0, 0, destination[2] / source[2]}
        };
        // Applied right to left: BRADFORD gives cone responses, the gain rescales each one by
        // destination over source, and BRADFORD_INVERSE goes back to XYZ.
        return MatrixUtils.multiplyMatrices(MatrixUtils.multiplyMatrices(BRADFORD_INVERSE, gain), BRADFORD);
    }

    public Lab toLab() {
        double[] white = getWhitePointReference(observer, illuminant);
        // x is on the 0 to 100 scale and the white is relative to Y = 1, hence the 100. For
        // example, x = 95.047 under D65 2° gives t = 1 and fx = 1.
        double fx = labFunction(x / (white[0] * 100));
        double fy = labFunction(y / (white[1] * 100));
        double fz = labFunction(z / (white[2] * 100));
        // The reference white itself gives fx = fy = fz = 1, so L = 100 and a = b = 0.
        return new Lab(116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz), illuminant, observer);
    }

    // CIE epsilon (216/24389) and kappa (24389/27), the constants Lab.toXYZ uses
    private static double labFunction(double t) {
        // Both branches give 6/29 at t = epsilon, so the curve is continuous where they meet.
        return t > 0.008856451679035631 ? Math.cbrt(t) : (903.2962962962963 * t + 16) / 116;
    }

    /**
     * The same colour under another illuminant, by Bradford chromatic adaptation between the two
     * reference whites of this observer.
     */
    public XYZ toXYZ(Illuminants target) {
        if (target == illuminant) {
            // Returns this same object when the illuminant already matches, and no adaptation is
            // done.
            return this;
        }
        // Only the illuminant changes; the observer is kept for both whites and for the result.
        double[][] adaptation = bradford(getWhitePointReference(observer, illuminant), getWhitePointReference(observer, target));
        return new XYZ(MatrixUtils.multiplyVector(adaptation, new double[]{x, y, z}), target, observer);
    }

    /**
     * Undoes RGB.toXYZ: the conversion matrix, then the sRGB transfer curve. Values are left
     * unclamped; RGB clamps when it gives bytes.
     */
    public RGB toRGB(RGB.ColorSpace profile) {
        // Divided by 100 because the matrix works on the Y = 1 scale.
        double[] linear = MatrixUtils.multiplyVector(getConversionMatrix(observer, illuminant), new double[]{x / 100, y / 100, z / 100});
        for (int i = 0; i < linear.length; i++) {
            // sRGB transfer curve. Negative values take the linear branch, so they stay negative.
            linear[i] = linear[i] <= 0.0031308 ? 12.92 * linear[i] : 1.055 * Math.pow(linear[i], 1 / 2.4) - 0.055;
        }
        return new RGB(linear, illuminant, observer, profile);
    }
}
