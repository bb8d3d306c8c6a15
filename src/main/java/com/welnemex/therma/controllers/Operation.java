package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * One Bluetooth request for the {@link OperationManager} queue; the {@link BlueGeckoController}
 * of its device performs it.
 */
public abstract class Operation {

    private final BluetoothDevice bluetoothDevice;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    Operation(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    @Override
    public String toString() {
        // Subclasses append their own fields after the device address.
        return getClass().getSimpleName() + " addr: " + bluetoothDevice.getAddress();
    }
}
