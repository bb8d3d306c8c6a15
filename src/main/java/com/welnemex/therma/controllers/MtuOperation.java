/*
 * Requests a new MTU size for the device's link; the requested size is stored without checks and
 * appended to toString.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

public class MtuOperation extends Operation {

    private final int requestedSize;

    public MtuOperation(BluetoothDevice bluetoothDevice, int requestedSize) {
        super(bluetoothDevice);
        this.requestedSize = requestedSize;
    }

    public int getRequestedSize() {
        return requestedSize;
    }

    @Override
    public String toString() {
        return super.toString() + " mtu: " + requestedSize;
    }
}
