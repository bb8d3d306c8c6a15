/*
 * Requests service discovery on the device, and carries only the device.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

public class DiscoveryOperation extends Operation {

    public DiscoveryOperation(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
    }
}
