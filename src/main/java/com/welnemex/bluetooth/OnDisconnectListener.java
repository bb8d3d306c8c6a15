package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

/** Fired when the instrument disconnects. */
public interface OnDisconnectListener {
    /**
     * Receives the platform BluetoothDevice rather than a ColorInstrument sender.
     */
    void onDisconnect(BluetoothDevice device);
}
