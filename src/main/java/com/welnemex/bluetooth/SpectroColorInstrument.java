package com.welnemex.bluetooth;

import com.welnemex.color.ColorScan;
import com.welnemex.error.OnErrorListener;

/** A spectro instrument, which can recompute a stored scan with its current calibration. */
public interface SpectroColorInstrument extends ColorInstrument {
    /**
     * Runs the stored scan through the instrument's processing again; the result arrives like a
     * new scan.
     */
    void recompute(ColorScan scan, OnColorCaptureListener onColorCaptureListener, OnErrorListener errorListener);
}
