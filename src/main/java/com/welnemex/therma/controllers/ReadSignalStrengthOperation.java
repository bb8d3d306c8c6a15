/*
 * Requests the RSSI of the device's link, and carries only the device.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

public class ReadSignalStrengthOperation extends Operation {

    public ReadSignalStrengthOperation(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
    }
}
