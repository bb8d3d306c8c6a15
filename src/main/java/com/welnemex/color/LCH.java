/*
 * Holds a color as lightness, chroma and hue in degrees, together with the illuminant and observer
 * it belongs to. toLAB turns it back into Cartesian Lab. Instances are immutable and travel
 * between Android components as Parcels, whose field order is fixed by writeToParcel and the
 * private Parcel constructor.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.util.Locale;

public class LCH implements Parcelable {

    public static final Creator<LCH> CREATOR = new Creator<LCH>() {
        @Override
        public LCH createFromParcel(Parcel source) {
            return new LCH(source);
        }

        @Override
        public LCH[] newArray(int size) {
            return new LCH[size];
        }
    };
    private final Illuminants illuminant;
    private final Observer observer;
    private final double lightness, chroma, hue;

    public LCH(double lightness, double chroma, double hue, Illuminants illuminant, Observer observer) {
        this.lightness = lightness;
        this.chroma = chroma;
        this.hue = hue;
        this.illuminant = illuminant;
        this.observer = observer;
    }

    public double getChroma() {
        return chroma;
    }

    public double getHue() {
        return hue;
    }

    public double getLightness() {
        return lightness;
    }

    public Lab toLAB() {
        // Hue is in degrees, as Lab.toLCH stores it, so it is turned into radians for cos and sin.
        return new Lab(lightness, chroma * Math.cos(Math.toRadians(hue)), chroma * Math.sin(Math.toRadians(hue)), illuminant, observer);
    }

    public String toShortString() {
        // The "#.##" pattern prints at most two decimals and drops trailing zeros, so 50.0 becomes
        // "50" and 12.5 stays "12.5"; separators follow the default locale.
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(lightness) + ", " + df.format(chroma) + ", " + df.format(hue);
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "L: %.2f, c:%.2f, h:%.2f", lightness, chroma, hue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lightness);
        dest.writeDouble(chroma);
        dest.writeDouble(hue);
        // Enums are stored by ordinal, so reordering the constants of Illuminants or Observer
        // changes what older parcels decode to; this order of writes must match the reads in the
        // Parcel constructor.
        dest.writeInt(illuminant.ordinal());
        dest.writeInt(observer.ordinal());
    }

    private LCH(Parcel in) {
        lightness = in.readDouble();
        chroma = in.readDouble();
        hue = in.readDouble();
        illuminant = Illuminants.values()[in.readInt()];
        observer = Observer.values()[in.readInt()];
    }
}
