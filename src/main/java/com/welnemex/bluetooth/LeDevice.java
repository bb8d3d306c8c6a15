/*
 * Adds nothing to ScanCountDevice except a public constructor that passes the device and service
 * straight through.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BluetoothLeService;

public class LeDevice extends ScanCountDevice {
    public LeDevice(BluetoothDevice bleDevice, BluetoothLeService bleService) {
        super(bleDevice, bleService);
    }
}
