/*
 * Requests notifications from one characteristic of the device, named by the UUID the base class
 * parses.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

public class EnablesNotificationsOperation extends CharacteristicOperation {

    public EnablesNotificationsOperation(BluetoothDevice bluetoothDevice, String characteristicUuid) {
        super(bluetoothDevice, characteristicUuid);
    }
}
