/*
 * Asks for a new connection priority on a device's link; the value is stored as given, without
 * checks, and appended to toString.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

public class ConnectionPriorityChangeOperation extends Operation {

    private final int connectionPriority;

    public ConnectionPriorityChangeOperation(BluetoothDevice bluetoothDevice, int connectionPriority) {
        super(bluetoothDevice);
        this.connectionPriority = connectionPriority;
    }

    public int getConnectionPriority() {
        return connectionPriority;
    }

    @Override
    public String toString() {
        return super.toString() + " priority: " + connectionPriority;
    }
}
