package com.welnemex.bluetooth;

import com.welnemex.color.ColorScan;

/** Receives the scans an instrument takes. */
public interface OnColorCaptureListener {
    /** A scan without a spectral curve was taken. */
    void onColorCapture(ColorInstrument sender, ColorScan scan);

    /** A scan with a spectral curve was taken. */
    void onSpectrumCapture(ColorInstrument sender, ColorScan scan);
}
