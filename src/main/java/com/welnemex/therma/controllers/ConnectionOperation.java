/*
 * Requests a connection to a device.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class ConnectionOperation extends Operation {

    private final Context appContext;

    public ConnectionOperation(BluetoothDevice bluetoothDevice, Context context) {
        super(bluetoothDevice);
        // Keeps the application context rather than the one passed in, which may be an activity.
        this.appContext = context.getApplicationContext();
    }

    public Context getAppContext() {
        return appContext;
    }
}
