/*
 * Reports the signal strength read for a device, holding the RSSI value exactly as it was passed
 * in.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.bluetooth.BluetoothBusEvent;

public class SignalStrengthReadEvent extends BluetoothBusEvent {

    private final int rssi;

    public SignalStrengthReadEvent(BluetoothDevice device, int rssi) {
        super(device);
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }
}
