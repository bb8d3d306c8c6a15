package com.welnemex.bluetooth;

/** Receives a battery reading of the instrument. */
public interface OnBatteryLevelCaptureListener {
    /**
     * @param percent charge left, 0 to 100
     * @param voltage battery voltage in volts
     */
    void onBatteryLevel(ColorInstrument sender, int percent, double voltage);
}
