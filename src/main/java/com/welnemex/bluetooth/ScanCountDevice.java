/*
 * Device counted as calibrated only while few scans have passed since its last calibration,
 * fetching the scan counters over BLE while they are unknown.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BluetoothLeService;

class ScanCountDevice extends ModelDevice {
    ScanCountDevice(BluetoothDevice bluetoothDevice, BluetoothLeService controller) {
        super(bluetoothDevice, controller);
    }

    @Override
    public boolean isCalibrated() {
        if (scanCount == null) {
            // This only requests the read and reports false until scanCount is set.
            bleService.requireBle(getPeripheral()).read("baf9126c-68d0-413a-884f-d1da34bee3fc");
            return false;
        }

        // Devices that require calibration also need calibrationOk before the scan-count check is
        // reached.
        if (!calibrationOk && requiresCalibration()) {
            return false;
        }

        long scans = scanCount.getLifetimeScanCount() - scanCount.getLastCalibrationScanCount();

        // Example: lifetime 1200 and last calibration 1150 gives 50, still calibrated; 1149 gives
        // 51 and fails.
        return scans <= 50;
    }


    @Override
    protected boolean requiresCalibration() {
        return true;
    }
}
