package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.BusEvent;

/**
 * An event for publication over the event bus
 */
public abstract class BluetoothBusEvent implements BusEvent {

    /**
     * The address octets are joined in reverse order without colons, for example
     * "AA:BB:CC:DD:EE:FF" becomes "FFEEDDCCBBAA".
     */
    public static String toSerial(BluetoothDevice device) {
        return reverse(device.getAddress().split(":"));
    }

    private static String reverse(String[] pieces) {
        StringBuilder sb = new StringBuilder();
        for (int i = pieces.length - 1; i >= 0; i--) {
            sb.append(pieces[i]);
        }
        return sb.toString();
    }

    private final BluetoothDevice device;

    protected BluetoothBusEvent(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    /**
     * Gives the deviceSerial of the device from which this
     * event was emitted
     */
    public String getSerial() {
        return toSerial(device);
    }
}
