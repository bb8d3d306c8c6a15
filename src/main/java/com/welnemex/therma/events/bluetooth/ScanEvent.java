package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;

/**
 * A colour scan read from a ColorMuse: the sensor counts of its three channels.
 */
public class ScanEvent extends BluetoothBusEvent {

    private final int x;
    private final int y;
    private final int z;

    public ScanEvent(byte[] data, BluetoothDevice device) {
        super(device);
        // Like the rapid scan, the channels are unsigned 16-bit big-endian counts, in x, y, z
        // order.
        ByteBuffer buff = ByteBuffer.wrap(data);
        // getChar is unsigned, so bytes 01 02 give 258 and FF FF give 65535. Fewer than six bytes
        // throws BufferUnderflowException.
        x = buff.getChar();
        y = buff.getChar();
        z = buff.getChar();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
