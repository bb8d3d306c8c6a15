/*
 * Names the two standard observer angles, parses several spellings and prints them as "10°" or
 * "2°".
 */
package com.welnemex.color;

public enum Observer {
    TWO_DEGREE,
    TEN_DEGREE;

    public static Observer fromString(String value) {
        // Any unrecognized string maps to TWO_DEGREE; a null value throws NullPointerException
        // from the string switch.
        switch (value) {
            case "10°":
            case "10deg":
            case "TEN_DEGREE":
                return TEN_DEGREE;
            case "2°":
            case "2deg":
            case "TWO_DEGREE":
            default:
                return TWO_DEGREE;
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case TEN_DEGREE:
                return "10°";
            case TWO_DEGREE:
            default:
                return "2°";
        }
    }
}
