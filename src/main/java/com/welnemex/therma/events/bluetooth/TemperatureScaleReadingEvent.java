/*
 * Carries the raw bytes of a temperature scale reading, held as passed without parsing.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

public class TemperatureScaleReadingEvent extends BluetoothBusEvent {

    private final byte[] data;

    public TemperatureScaleReadingEvent(BluetoothDevice device, byte[] data) {
        super(device);
        this.data = data;
    }
}
