/*
 * Splits a rapid-scan payload into six light and then six dark readings.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;

public class RapidScanEvent extends BluetoothBusEvent {

    private final int[] light = new int[6];
    private final int[] dark = new int[6];

    public RapidScanEvent(BluetoothDevice device, byte[] data) {
        super(device);
        // ByteBuffer.wrap starts big-endian and getChar yields 0 to 65535, so bytes {0x01, 0x02}
        // give 258; a payload under 24 bytes throws BufferUnderflowException.
        ByteBuffer buff = ByteBuffer.wrap(data);
        for (int i=0;i<light.length;i++) {
            light[i] = buff.getChar();
        }
        for (int i=0;i<dark.length;i++) {
            dark[i] = buff.getChar();
        }
    }

    public int[] getDark() {
        return dark;
    }

    public int[] getLight() {
        return light;
    }

}
