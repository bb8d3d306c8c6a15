/*
 * Carries a device serial, either taken from the device object through BlueRadUtil or built from
 * six raw bytes, and returns it in place of the base class's address-derived serial.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.util.BlueRadUtil;

public class SerialReadEvent extends BluetoothBusEvent {

    private final String serial;

    public SerialReadEvent(BluetoothDevice device) {
        super(device);
        this.serial = BlueRadUtil.parseSerial(device);
    }

    public SerialReadEvent(byte[] data, BluetoothDevice device) {
        super(device);
        this.serial = translateSerialFromBytes(data, 0);
    }

    @Override
    public String getSerial() {
        return this.serial;
    }

    private String translateSerialFromBytes(byte[] data, int offset) {
        // Each of six bytes from offset becomes two uppercase hex digits, so {0x00, 0x1A, 0xFF,
        // ...} starts 001AFF; fewer than six bytes past offset throws.
        return String.format("%02X", data[offset]) +
                String.format("%02X", data[offset + 1]) +
                String.format("%02X", data[offset + 2]) +
                String.format("%02X", data[offset + 3]) +
                String.format("%02X", data[offset + 4]) +
                String.format("%02X", data[offset + 5]);
    }
}
