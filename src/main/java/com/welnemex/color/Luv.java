/*
 * Holds a CIE L*u*v* color with its illuminant and observer and converts it to XYZ by the CIE
 * inverse formulas, using the reference white's u′ and v′ chromaticity. Value equality covers all
 * five fields, and Parcels carry it between components.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class Luv implements Parcelable {
    public static final Creator<Luv> CREATOR = new Creator<Luv>() {
        @Override
        public Luv createFromParcel(Parcel source) {
            return new Luv(source);
        }

        @Override
        public Luv[] newArray(int size) {
            return new Luv[size];
        }
    };
    private final Illuminants illuminant;
    private final Observer observer;
    private final double lightness, uValue, vValue;

    /**
     * Unlike the other color classes, this constructor takes the observer before the illuminant.
     */
    public Luv(double lightness, double uValue, double vValue, Observer observer, Illuminants illuminant) {
        this.lightness = lightness;
        this.uValue = uValue;
        this.vValue = vValue;
        this.observer = observer;
        this.illuminant = illuminant;
    }

    private Luv(Parcel in) {
        this.lightness = in.readDouble();
        this.uValue = in.readDouble();
        this.vValue = in.readDouble();
        this.illuminant = Illuminants.values()[in.readInt()];
        this.observer = Observer.values()[in.readInt()];
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Luv)) return false;
        Luv other = (Luv) o;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, matching
        // Double.hashCode, so equal objects hash alike.
        return Double.compare(other.lightness, lightness) == 0 &&
                Double.compare(other.uValue, uValue) == 0 &&
                Double.compare(other.vValue, vValue) == 0 &&
                other.illuminant == illuminant &&
                other.observer == observer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public double getL() {
        return lightness;
    }

    public double getU() {
        return uValue;
    }

    public double getV() {
        return vValue;
    }

    @Override
    public int hashCode() {
        // Sums the field hashes and scales by 43; the sum ignores field order, which is allowed
        // since only equal objects must share a code.
        int code = ((Double) lightness).hashCode();
        code += ((Double) uValue).hashCode();
        code += ((Double) vValue).hashCode();
        code += illuminant.hashCode();
        code += observer.hashCode();
        return code * 43;
    }

    public double[] toArray() {
        return new double[]{lightness, uValue, vValue};
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "Luv: %.2f, %.2f, %.2f", lightness, uValue, vValue);
    }

    public XYZ toXYZ() {
        double[] refWhite = XYZ.getWhitePointReference(observer, illuminant);
        // nu and nv are the white point's u′ = 4X/(X + 15Y + 3Z) and v′ = 9Y/(X + 15Y + 3Z).
        double nDenom = refWhite[0] + refWhite[1] * 15 + refWhite[2] * 3;
        double nu = (4 * refWhite[0]) / nDenom;
        double nv = (9 * refWhite[1]) / nDenom;
        // CIE kappa is 24389/27; kappa * epsilon is 8
        double Y = lightness > 8.0 ? Math.pow((lightness + 16.0) / 116.0, 3) : lightness / 903.2962962962963;

        // a, b, c and d describe two lines in X whose crossing gives X; Z then follows from Z =
        // X·a + b.
        double a = (1.0 / 3.0) * (((52 * lightness) / (uValue + 13 * lightness * nu)) - 1);
        double b = -5 * Y;
        double c = -1.0 / 3.0;
        double d = Y * (((39 * lightness) / (vValue + 13 * lightness * nv)) - 5);

        double X = (d - b) / (a - c);
        double Z = X * a + b;

        // Y is relative to a white of 1, so the result is scaled by 100 to the 0..100 XYZ range.
        return new XYZ(100.0 * X, 100.0 * Y, 100.0 * Z, illuminant, observer);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lightness);
        dest.writeDouble(uValue);
        dest.writeDouble(vValue);
        dest.writeInt(illuminant.ordinal());
        // The Parcel constructor reads illuminant before observer, matching this write order.
        dest.writeInt(observer.ordinal());
    }
}
