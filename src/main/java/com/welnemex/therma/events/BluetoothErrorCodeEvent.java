package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.bluetooth.BluetoothBusEvent;

/**
 * An error the device notified on its error characteristic. The first byte is the error code;
 * 0 reports no error.
 */
public class BluetoothErrorCodeEvent extends BluetoothBusEvent {

    private final int errorCode;

    public BluetoothErrorCodeEvent(BluetoothDevice device, byte[] payload) {
        super(device);
        // The mask reads the byte unsigned, so 0xFF gives 255, not -1. A null or empty payload
        // counts as no error.
        this.errorCode = payload == null || payload.length == 0 ? 0 : payload[0] & 0xFF;
    }

    /**
     * The device notifies errors only for the measurement it was asked to take, so every non-zero
     * code means the scan failed.
     */
    public boolean isScanError() {
        return errorCode != 0;
    }
}
