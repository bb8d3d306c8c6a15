package com.welnemex.color;

import java.util.Locale;

/**
 * CIE standard illuminants. The order is persisted by ordinal in parcels, so new constants go at
 * the end.
 */
public enum Illuminants {
    D50,
    D65,
    F2,
    F7,
    F11;

    /**
     * Accepts the constant name in any case, which is also what toString returns; any other value
     * becomes D50, the illuminant colours are stored under by default. A null value throws.
     */
    public static Illuminants fromString(String value) {
        // Locale.ROOT keeps the case mapping the same on every device locale; "f11" gives F11, and
        // "A" gives D50.
        switch (value.toUpperCase(Locale.ROOT)) {
            case "D65":
                return D65;
            case "F2":
                return F2;
            case "F7":
                return F7;
            case "F11":
                return F11;
            case "D50":
            default:
                return D50;
        }
    }
}
