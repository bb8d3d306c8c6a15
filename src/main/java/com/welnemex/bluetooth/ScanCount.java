/*
 * Pair of scan counters, the lifetime count and the count at the last calibration, mapped to JSON
 * by Gson through the snake_case names.
 */
package com.welnemex.bluetooth;

import com.google.gson.annotations.SerializedName;

public class ScanCount {

    public long getLastCalibrationScanCount() {
        return lastCalibrationScanCount;
    }

    public long getLifetimeScanCount() {
        return lifetimeScanCount;
    }

    /**
     * Only the lifetime count moves; the last-calibration count changes only through setScanCounts
     * or construction.
     */
    public void incrementLifetimeScanCount() {
        lifetimeScanCount++;
    }

    public void setScanCounts(long lifetime, long lastCalibration) {
        this.lifetimeScanCount = lifetime;
        this.lastCalibrationScanCount = lastCalibration;
    }

    @SerializedName("lifetime_scan_count")
    private long lifetimeScanCount;

    @SerializedName("last_calibrated_at_scan_count")
    private long lastCalibrationScanCount;

    public ScanCount(final long lifetime, final long lastCalibration) {
       this.lifetimeScanCount = lifetime;
       this.lastCalibrationScanCount = lastCalibration;
    }

    // no-arg constructor for deserialization
    private ScanCount() {
        this(0,0);
    }
}
