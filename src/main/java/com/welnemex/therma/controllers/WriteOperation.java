/*
 * Requests a write of the given bytes to one characteristic.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

public class WriteOperation extends CharacteristicOperation {

    /**
     * The array is kept as passed, not copied.
     */
    private final byte[] bytes;

    public WriteOperation(BluetoothDevice bluetoothDevice, String characteristicUuid, byte[] bytes) {
        super(bluetoothDevice, characteristicUuid);
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
