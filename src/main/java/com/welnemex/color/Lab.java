/*
 * Represents a CIELAB color tied to an illuminant and observer, and links the other color classes.
 * It converts to LCH by polar math, to XYZ by the CIE inverse formulas, and to sRGB through XYZ.
 * Changing the illuminant goes Lab to XYZ, adapts in XYZ, then returns to Lab. Averaging and delta
 * comparison take any LabColor, so mixed color types can be combined.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Lab implements Parcelable, LabColor {

    public static final Creator<Lab> CREATOR = new Creator<Lab>() {
        @Override
        public Lab createFromParcel(Parcel source) {
            return new Lab(source);
        }

        @Override
        public Lab[] newArray(int size) {
            return new Lab[size];
        }
    };

    private final double lightness, aAxis, bAxis;
    private final Illuminants illuminant;
    private final Observer observer;

    public Lab(double lightness, double aAxis, double bAxis, Illuminants illuminant, Observer observer) {
        this.lightness = lightness;
        this.aAxis = aAxis;
        this.bAxis = bAxis;
        this.illuminant = illuminant;
        this.observer = observer;
    }

    public Lab(double lightness, double aAxis, double bAxis, Illuminants illuminant) {
        this(lightness, aAxis, bAxis, illuminant, Observer.TWO_DEGREE);
    }

    public Lab(double[] data, Illuminants illuminant, Observer observer) {
        // Takes L, a and b from the first three entries; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        this(data[0], data[1], data[2], illuminant, observer);
    }

    /**
     * Accepts three JSON shapes. The first has d50L, d50a and d50b keys, with optional illuminant
     * and observer that default to D50 and 2°. The second wraps one of these shapes in a "lab"
     * member, which is parsed recursively. Otherwise the L, a, b, illuminant and observer keys are
     * all required, the shape toMap writes.
     */
    public Lab(JsonObject json) {
        if (json.has("d50L")) {
            this.lightness = json.get("d50L").getAsDouble();
            this.aAxis = json.get("d50a").getAsDouble();
            this.bAxis = json.get("d50b").getAsDouble();
            if (json.has("illuminant")) {
                this.illuminant = Illuminants.fromString(json.get("illuminant").getAsString());
            } else {
                this.illuminant = Illuminants.D50;
            }
            if(json.has("observer")) {
                this.observer = Observer.fromString(json.get("observer").getAsString());
            } else {
                this.observer = Observer.TWO_DEGREE;
            }
        } else if (json.has("lab")) {
            Lab newLab = new Lab(json.getAsJsonObject("lab"));
            this.lightness = newLab.lightness;
            this.aAxis = newLab.aAxis;
            this.bAxis = newLab.bAxis;
            this.illuminant = newLab.illuminant;
            this.observer = newLab.observer;
        } else {
            this.lightness = json.get("L").getAsDouble();
            this.aAxis = json.get("a").getAsDouble();
            this.bAxis = json.get("b").getAsDouble();
            this.illuminant = Illuminants.fromString(json.get("illuminant").getAsString());
            this.observer = Observer.fromString(json.get("observer").getAsString());
        }
    }

    protected Lab(Parcel in) {
        this.lightness = in.readDouble();
        this.aAxis = in.readDouble();
        this.bAxis = in.readDouble();
        this.illuminant = Illuminants.values()[in.readInt()];
        this.observer = Observer.values()[in.readInt()];
    }

    public static LabColor average(List<LabColor> data) {
        // The first sample's illuminant and observer become the result's, so the list must not be
        // empty; List.get(0) throws on an empty list.
        Illuminants newIlluminant = data.get(0).getIlluminant();
        Observer newObserver = data.get(0).getObserverAngle();
        double l = 0, a = 0, b = 0;
        for (LabColor sample : data) {
            // Each sample is adapted to the first sample's illuminant before summing, so the mean
            // is taken in one white point; e.g. L values 40 and 60 give 50.
            LabColor newColor = sample.toLab(newIlluminant);
            l += newColor.getL();
            a += newColor.getA();
            b += newColor.getB();
        }

        l = l / data.size();
        a = a / data.size();
        b = b / data.size();
        return new Lab(l, a, b, newIlluminant, newObserver);
    }

    public Lab average(LabColor other) {
        // Adapts other into this color's illuminant when they differ; the result keeps this
        // color's illuminant and observer.
        if (other.getIlluminant() != this.getIlluminant()) {
            other = other.toLab(this.illuminant);
        }
        return new Lab((other.getL() + lightness) / 2,
                (other.getA() + aAxis) / 2, (other.getB() + bAxis) / 2,
                illuminant, observer);
    }

    @Override
    public double compare(ColorDelta.Types t, LabColor other) {
        // The CMC cases pass weights 2:1 or 1:1, the 1994 cases pass 1 or 2 as the first argument,
        // and any other type falls through to delta2000.
        switch (t) {
            case DeltaCMC_2_1:
                return ColorDelta.deltaCMC(2, 1, this, other);
            case DeltaCMC_1_1:
                return ColorDelta.deltaCMC(1, 1, this, other);
            case DeltaE_1976:
                return ColorDelta.delta1976(this, other);
            case DeltaE_1994_Textiles:
                return ColorDelta.delta1994(1, this, other);
            case Delta_1994_GraphicArts:
                return ColorDelta.delta1994(2, this, other);
            default:
                return ColorDelta.delta2000(this, other);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public double getA() {
        return aAxis;
    }

    @Override
    public double getB() {
        return bAxis;
    }

    @Override
    public Illuminants getIlluminant() {
        return illuminant;
    }

    @Override
    public double getL() {
        return lightness;
    }

    @Override
    public Observer getObserverAngle() {
        return observer;
    }

    public double[] toArray() {
        return new double[]{lightness, aAxis, bAxis};
    }

    @Override
    public int toColor() {
        return this.toRGB(RGB.ColorSpace.sRGB).getColor();
    }

    @Override
    public String toHex() {
        return this.toRGB(RGB.ColorSpace.sRGB).toHexString();
    }

    public LCH toLCH() {
        // Chroma is the length of the (a, b) vector and hue its angle; for a = 0, b = -5 this
        // gives chroma 5 and -90°, which the wrap below turns into 270°.
        double cab = Math.sqrt(aAxis * aAxis + bAxis * bAxis);
        double rad = Math.atan2(bAxis, aAxis);
        double angle = cab > 0 ? rad / Math.PI * 180 : 360 - (Math.abs(rad) / Math.PI * 180);

        // Brings the angle into [0, 360), so -90 becomes 270 and a computed 360 becomes 0.
        if (angle < 0)
            angle += 360;
        else if (angle >= 360)
            angle -= 360;

        return new LCH(lightness, cab, angle, illuminant, observer);
    }

    @Override
    public LabColor toLab(Illuminants targetIlluminant) {
        // Returns this same object when no adaptation is needed.
        if (illuminant == targetIlluminant) {
            return this;
        } else {
            return this.toXYZ().toXYZ(targetIlluminant).toLab();
        }
    }

    @Override
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps the keys in insertion order; observer is written by name, which
        // Observer.fromString reads back.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("L", lightness);
        map.put("a", aAxis);
        map.put("b", bAxis);
        map.put("observer", observer.name());
        map.put("illuminant", illuminant.toString());
        return map;
    }

    public RGB toRGB(RGB.ColorSpace profile) {
        return this.toXYZ().toRGB(profile);
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "L:%.5f a:%.5f b:%.5f (%s %s)", lightness, aAxis, bAxis, illuminant.toString(), observer.toString());
    }

    public XYZ toXYZ() {
        // Inverts the Lab companding: fy comes from L, and fx and fz are offset from it by a/500
        // and b/200; e.g. L = 50, a = b = 0 gives all three ≈ 0.569.
        double y = (this.lightness + 16.0) / 116.0;
        double x = this.aAxis / 500.0 + y;
        double z = y - this.bAxis / 200.0;

        double rx, ry, rz;

        // The white point is scaled by 100 so the XYZ comes out on the same 0..100 scale that
        // RGB.toXYZ and SpectralCurve produce.
        double[] rawWhite = XYZ.getWhitePointReference(observer, illuminant);
        for (int i = 0; i < rawWhite.length; i++) {
            rawWhite[i] *= 100;
        }

        // CIE epsilon (216/24389) and kappa (24389/27)
        rx = Math.pow(x, 3) > 0.008856451679035631 ? Math.pow(x, 3) : (116.0 * x - 16.0) / 903.2962962962963;
        // Y uses L directly: above L = 8 it cubes fy, below it takes L / kappa; continuing the
        // example, 0.569 cubed is about 0.184, so Y is 18.4% of the white's Y.
        ry = this.lightness > 8.0 ? Math.pow((this.lightness + 16.0) / 116.0, 3) : this.lightness / 903.2962962962963;
        rz = Math.pow(z, 3) > 0.008856451679035631 ? Math.pow(z, 3) : (116.0 * z - 16.0) / 903.2962962962963;

        double X = rx * rawWhite[0];
        double Y = ry * rawWhite[1];
        double Z = rz * rawWhite[2];
        return new XYZ(X, Y, Z, illuminant, observer);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lightness);
        dest.writeDouble(aAxis);
        dest.writeDouble(bAxis);
        dest.writeInt(illuminant.ordinal());
        dest.writeInt(observer.ordinal());
    }
}
