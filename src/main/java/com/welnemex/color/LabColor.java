package com.welnemex.color;

import com.google.gson.Gson;

import java.util.Map;

/**
 * A CIELAB colour under a given illuminant and observer.
 */
public interface LabColor {

    double getL();

    double getA();

    double getB();

    Illuminants getIlluminant();

    Observer getObserverAngle();

    LabColor toLab(Illuminants illuminant);

    double compare(ColorDelta.Types type, LabColor other);

    int toColor();

    String toHex();

    /**
     * Same keys as Lab.toMap: L, a, b, observer (name) and illuminant.
     */
    default Map<String, Object> toMap() {
        // Rebuilt as a Lab, so every implementation writes the same keys as Lab.toMap.
        return new Lab(getL(), getA(), getB(), getIlluminant(), getObserverAngle()).toMap();
    }

    /**
     * Takes the layouts the Lab JSON constructor reads, e.g. L, a, b, illuminant and observer as
     * sent over the bridge.
     */
    static LabColor create(Map<String, ?> map) {
        // The map goes through a Gson tree into Lab's JSON constructor; a null map becomes
        // JsonNull, and getAsJsonObject then throws.
        return new Lab(new Gson().toJsonTree(map).getAsJsonObject());
    }
}
