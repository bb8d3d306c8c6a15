package com.welnemex.therma.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

/**
 * Opens GATT connections over the LE transport, so dual-mode devices are not reached over
 * classic Bluetooth.
 */
public class BleConnectionCompat {

    private final Context context;

    public BleConnectionCompat(Context context) {
        this.context = context;
    }

    public BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
        // The transport argument needs API level 23; this four-argument connectGatt does not exist
        // below it.
        return device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
    }
}
