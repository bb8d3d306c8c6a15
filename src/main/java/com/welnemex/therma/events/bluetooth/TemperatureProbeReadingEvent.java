/*
 * Carries the raw bytes of a probe temperature reading, not copied, with the fromButton flag set
 * by the sender.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

public class TemperatureProbeReadingEvent extends BluetoothBusEvent {

    private final byte[] data;
    private final boolean fromButton;

    public TemperatureProbeReadingEvent(byte[] data, BluetoothDevice device, boolean fromButton) {
        super(device);
        this.data = data;
        this.fromButton = fromButton;
    }
}
