/*
 * Holds an RGB color as unclamped 0..1 channels plus the illuminant, observer and profile they
 * belong to. It converts to XYZ, and through XYZ to Lab, by linearizing the sRGB curve and
 * applying a per-illuminant matrix. Packed ints and hex strings clamp the channels; the color
 * filter uses them raw.
 */
package com.welnemex.color;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.MatrixUtils;

public class RGB implements Parcelable {

    public static final Creator<RGB> CREATOR = new Creator<RGB>() {
        @Override
        public RGB createFromParcel(Parcel source) {
            return new RGB(source);
        }

        @Override
        public RGB[] newArray(int size) {
            return new RGB[size];
        }
    };

    private final double red, green, blue;
    private final Illuminants illuminant;
    private final ColorSpace colorSpace;
    private final Observer observer;

    public RGB(double red, double green, double blue,
               Illuminants illuminant,
               Observer observer,
               ColorSpace profile) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.illuminant = illuminant;
        this.colorSpace = profile;
        this.observer = observer;
    }

    /**
     * Splits a packed Android color into channels divided by 255, so 0xFF8000 gives red 1.0, green
     * about 0.502 and blue 0; alpha is dropped.
     */
    public RGB(int color, Illuminants illuminant, Observer observer) {
        this.red = Color.red(color) / 255f;
        this.green = Color.green(color) / 255f;
        this.blue = Color.blue(color) / 255f;
        this.illuminant = illuminant;
        this.colorSpace = ColorSpace.sRGB;
        this.observer = observer;
    }

    public RGB(int color) {
        // Defaults to D50 and the 2° observer.
        this(color, Illuminants.D50, Observer.TWO_DEGREE);
    }

    public RGB(double[] raw, Illuminants illuminant, Observer observer, ColorSpace profile) {
        this(raw[0], raw[1], raw[2], illuminant, observer, profile);
    }

    private RGB(Parcel in) {
        this.red = in.readDouble();
        this.green = in.readDouble();
        this.blue = in.readDouble();
        this.illuminant = Illuminants.values()[in.readInt()];
        this.colorSpace = ColorSpace.values()[in.readInt()];
        this.observer = Observer.values()[in.readInt()];
    }

    private static int clampToByte(double value) {
        // Clamps to [0, 1] before scaling and rounding, so 1.2 gives 255, -0.1 gives 0 and 0.5
        // gives 128 after 127.5 is rounded.
        value = Math.max(0, Math.min(1, value));
        value = Math.round(value * 255);
        return (int) value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public enum ColorSpace {
        sRGB
    }

    public int getBlue() {
        return clampToByte(blue);
    }

    public int getColor() {
        // Color.rgb packs with alpha 255.
        return Color.rgb(clampToByte(red), clampToByte(green), clampToByte(blue));
    }

    public ColorFilter getColorFilter() {
        // A 4x5 row-major ColorMatrix that multiplies red, green and blue by the raw, unclamped
        // channel values and leaves alpha unchanged.
        float[] array = new float[]{
                (float) red, 0, 0, 0, 0,
                0, (float) green, 0, 0, 0,
                0, 0, (float) blue, 0, 0,
                0, 0, 0, 1, 0};
        ColorMatrix matrix = new ColorMatrix(array);
        return new ColorMatrixColorFilter(matrix);
    }

    public int getGreen() {
        return clampToByte(green);
    }

    public ColorSpace getRGBProfile() {
        return colorSpace;
    }

    public double getRawBlue() {
        return blue;
    }

    public double getRawGreen() {
        return green;
    }

    public double getRawRed() {
        return red;
    }

    public int getRed() {
        return clampToByte(red);
    }

    public Illuminants getSourceIlluminants() {
        return illuminant;
    }

    public String toHexString() {
        // The packed color always has alpha 0xFF, so Integer.toHexString gives eight digits and
        // substring(2) drops the alpha pair, e.g. pure red 0xFFFF0000 becomes "FF0000".
        return "#" + Integer.toHexString(getColor()).substring(2).toUpperCase();
    }

    public Lab toLAB() {
        return this.toXYZ().toLab();
    }

    @Override
    public String toString() {
        // Same digits as toHexString but in lowercase.
        return "#" + Integer.toHexString(getColor()).substring(2);
    }

    public XYZ toXYZ() {
        double[] converted = new double[]{getRawRed(), getRawGreen(), getRawBlue()};
        for (int index = 0; index < converted.length; index++) {
            // Removes the sRGB transfer curve: at or below 0.04045 the linear segment divides by
            // 12.92, above it the 2.4 power curve applies, e.g. 0.5 becomes about 0.214.
            if (converted[index] <= 0.04045) {
                converted[index] = converted[index] / 12.92;
            } else {
                converted[index] = Math.pow((converted[index] + 0.055) / 1.055, 2.4);
            }
        }
        double[][] toXYZ;
        boolean invert = false;
        // D65 and D50 use fixed linear-RGB-to-XYZ matrices; any other illuminant takes
        // XYZ.getConversionMatrix and inverts it before use.
        if (illuminant == Illuminants.D65) {
            toXYZ = new double[][]{
                    {0.4124564, 0.3575761, 0.1804375},
                    {0.2126729, 0.7151522, 0.0721750},
                    {0.0193339, 0.1191920, 0.9503041}
            };
        } else if (illuminant == Illuminants.D50) {
            toXYZ = new double[][]{
                    {0.4360747, 0.3850649, 0.1430804},
                    {0.2225045, 0.7168786, 0.0606169},
                    {0.0139322, 0.0971045, 0.7141733}
            };
        } else {
            toXYZ = XYZ.getConversionMatrix(observer, illuminant);
            invert = true;
        }

        if (invert) {
            // invert works on toXYZ in place and returns nothing.
            MatrixUtils.invert(toXYZ);
        }
        converted = MatrixUtils.multiplyVector(toXYZ, converted);

        for (int i = 0; i < converted.length; i++) {
            // Scales to the 0..100 XYZ range that Lab.toXYZ also produces.
            converted[i] *= 100;
        }

        return new XYZ(converted, illuminant, observer);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(red);
        dest.writeDouble(green);
        dest.writeDouble(blue);
        // colorSpace sits between illuminant and observer here and in the Parcel constructor; the
        // two orders must stay matched.
        dest.writeInt(illuminant.ordinal());
        dest.writeInt(colorSpace.ordinal());
        dest.writeInt(observer.ordinal());
    }
}
