/*
 * Carries the raw bytes a device sent for a probe field ice calibration, kept as received, without
 * a copy or parsing.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.bluetooth.BluetoothBusEvent;

public class ProbeFieldIceCalibrationEvent extends BluetoothBusEvent {

    private final byte[] data;

    public ProbeFieldIceCalibrationEvent(BluetoothDevice device, byte[] data) {
        super(device);
        this.data = data;
    }
}
