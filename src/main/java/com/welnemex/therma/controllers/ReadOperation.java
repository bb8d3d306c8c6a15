/*
 * Requests a read of one characteristic, identified by its UUID string.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

public class ReadOperation extends CharacteristicOperation {

    public ReadOperation(BluetoothDevice bluetoothDevice, String characteristicUuid) {
        super(bluetoothDevice, characteristicUuid);
    }
}
