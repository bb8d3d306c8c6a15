package com.welnemex.bluetooth.spectro;

/**
 * One sample of a spectral curve: a wavelength in nm and the intensity measured there.
 */
public class SpectralPoint {

    /**
     * Both fields are final, so a point never changes after construction.
     */
    private final int wavelength;
    private final float intensity;

    public SpectralPoint(int wavelength, float intensity) {
        this.wavelength = wavelength;
        this.intensity = intensity;
    }

    public int getWavelength() {
        return wavelength;
    }

    public float getIntensity() {
        return intensity;
    }
}
