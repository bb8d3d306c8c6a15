/*
 * Requests that the device's connection be closed, and carries only the device.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

public class DisconnectionOperation extends Operation {

    public DisconnectionOperation(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
    }
}
