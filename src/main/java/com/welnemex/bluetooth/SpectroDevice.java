/*
 * Calibration state here is just the calibrationOk flag, ignoring the scan-count limit its parent
 * applies; scan type follows the model-based rule.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BluetoothLeService;

public class SpectroDevice extends ScanCountDevice {
    SpectroDevice(final BluetoothDevice bluetoothDevice, BluetoothLeService controller) {
        super(bluetoothDevice, controller);
    }

    @Override
    protected SpectroScan.ScanType getScanType() {
        return super.getScanType();
    }

    @Override
    public boolean isCalibrated() {
        return calibrationOk;
    }

    @Override
    protected boolean requiresCalibration() {
        return true;
    }
}
