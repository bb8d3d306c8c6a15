/*
 * Adds the target characteristic's UUID, parsed once, to an operation.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * An operation on one characteristic of the device's service.
 */
abstract class CharacteristicOperation extends Operation {

    private final UUID characteristicUUID;

    CharacteristicOperation(BluetoothDevice bluetoothDevice, String characteristicUuid) {
        super(bluetoothDevice);
        // UUID.fromString throws IllegalArgumentException for a malformed string, so a bad UUID
        // fails when the operation is built, not when it runs.
        this.characteristicUUID = UUID.fromString(characteristicUuid);
    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    @Override
    public String toString() {
        return super.toString() + " uuid: " + characteristicUUID;
    }
}
