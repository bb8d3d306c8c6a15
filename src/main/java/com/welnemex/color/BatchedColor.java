package com.welnemex.color;

/**
 * A colour measured or converted for one batch (measurement condition) of one device model,
 * held either as a Lab colour or as a spectral curve.
 */
public interface BatchedColor {

    String getBatch();

    String getModelID();

    LabColor getLabColor();

    /**
     * Either may be null; BatchColor, for example, always returns a null curve.
     */
    SpectralCurve getSpectralCurve();

    /**
     * @return the colour under the illuminant and observer, or null when it cannot be given for
     * that observer
     */
    LabColor toLab(Illuminants illuminant, Observer observer);
}
