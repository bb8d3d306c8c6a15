package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The scan counters of a spectro: scans taken over its lifetime, then the lifetime count at its
 * last calibration, each an unsigned 32-bit little-endian number.
 */
public class SpectroScanCountEvent extends BluetoothBusEvent {

    private final long lifetimeScanCount;
    private final long lastCalibratedScanCount;

    public SpectroScanCountEvent(BluetoothDevice device, byte[] data) {
        super(device);
        ByteBuffer buff = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The mask keeps the count unsigned: bytes FF FF FF FF give 4294967295, not -1. Fewer than
        // eight bytes throws BufferUnderflowException.
        lifetimeScanCount = buff.getInt() & 0xFFFFFFFFL;
        lastCalibratedScanCount = buff.getInt() & 0xFFFFFFFFL;
    }

    public long getLifetimeScanCount() {
        return lifetimeScanCount;
    }

    public long getLastCalibratedScanCount() {
        return lastCalibratedScanCount;
    }
}
