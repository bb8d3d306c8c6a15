package com.welnemex.therma.util;

import app.util.MatrixUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Codecs for characteristic values. Sense values travel as unsigned 16-bit big-endian fractions
 * of 65535, the form SpectroDeviceController writes calibrations in.
 */
public class ByteUtilities {

    public static byte[] charToByteArrayBE(char value) {
        // For example, 0x1234 gives {0x12, 0x34}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Each value becomes two bytes, big-endian; only its low 16 bits are kept.
     */
    public static byte[] unsignedIntsToByteArrayBE(int[] values) {
        ByteBuffer buff = ByteBuffer.allocate(values.length * 2);
        for (int value : values) {
            // For example, 70000 (0x11170) is sent as 0x1170, which is 4464.
            buff.putChar((char) value);
        }
        return buff.array();
    }

    public static int[] unsignedByteArrayToIntBE(byte[] data, int offset, int count) {
        // Reading starts at offset. offset plus 2 * count must lie within data, or wrap throws
        // IndexOutOfBoundsException.
        ByteBuffer buff = ByteBuffer.wrap(data, offset, count * 2);
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = buff.getChar();
        }
        return values;
    }

    public static char byteArrayToCharBE(byte[] data) {
        return ByteBuffer.wrap(data).getChar();
    }

    public static char byteArrayToCharLE(byte[] data) {
        // For example, {0x34, 0x12} gives 0x1234.
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getChar();
    }

    public static Float byteArrayToFloatLE(byte[] data) {
        // Fewer than four bytes throws BufferUnderflowException; the result is boxed to Float.
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /**
     * Unsigned little-endian value of the bytes from offset on, four at most.
     */
    public static int byteArrayToIntLE(byte[] data, int offset) {
        int value = 0;
        // Built from the last byte down, so bytes 34 12 give 0x1234 (4660). With fewer than four
        // bytes left, only those are read; an offset at or past the end gives 0.
        for (int i = Math.min(data.length - offset, 4) - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * @return count sense values, each two bytes read from offset on
     */
    public static float[] byteArrayToSpectralSense(byte[] data, int offset, int count) {
        int[] raw = unsignedByteArrayToIntBE(data, offset, count);
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            // For example, 32768 gives about 0.50001, and 65535 gives 1.0.
            values[i] = raw[i] / 65535f;
        }
        return values;
    }

    /**
     * Ambient sense values share the encoding of the spectral sense values.
     */
    public static float[] byteArrayToAmbientSense(byte[] data, int offset, int count) {
        return byteArrayToSpectralSense(data, offset, count);
    }

    public static double[] floatArrayToDoubleArray(float[] values) {
        return MatrixUtils.toDoubleArray(values);
    }
}
