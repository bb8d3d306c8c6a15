/*
 * Reports whether a device's OLED display is on or off.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

public class OledStatusEvent extends BluetoothBusEvent {

    private final boolean on;

    public OledStatusEvent(BluetoothDevice device, boolean on) {
        super(device);
        this.on = on;
    }
}
