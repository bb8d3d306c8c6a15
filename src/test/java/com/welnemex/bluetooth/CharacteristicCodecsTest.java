/*
 * Checks that the characteristic values the instrument event classes decode match what
 * SpectroDeviceController writes, and what ByteBuffer and ByteUtilities produce in stated byte
 * orders. Calibrations are written with writeRawColor and read back through
 * CalibrationSenseValueEvent for types 7 and 21. Hand-built arrays then pin down the decoding of
 * scans, battery voltage, scan counts and colour scans.
 */
package com.welnemex.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.callbacks.CalibrationSenseValueEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.ScanEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.therma.util.ByteUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** The characteristic values the instruments send, decoded as the controller encodes them. */
@RunWith(RobolectricTestRunner.class)
public class CharacteristicCodecsTest {

    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:C7");

    /**
     * Returns count values spaced by step from the value from. For example, ramp(3, 0.25, 0.03)
     * gives 0.25, 0.28 and 0.31.
     */
    private static double[] ramp(int count, double from, double step) {
        double[] values = new double[count];
        for (int i = 0; i < count; i++) {
            values[i] = from + i * step;
        }
        return values;
    }

    @Test
    public void aCalibrationWrittenToTheInstrumentReadsBackTheSame() throws Exception {
        // Used only to encode values, so no Bluetooth service is passed.
        SpectroDeviceController controller = new SpectroDeviceController(device, null);
        double[] white = ramp(32, 0.25, 0.03);
        double[] ambient = {0.3, 0.4, 0.5, 0.6};
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        controller.writeRawColor(stream, white);
        // Taken before the ambient values are appended, so it holds only the sense values.
        byte[] senseOnly = stream.toByteArray();
        controller.writeRawColor(stream, ambient);
        byte[] gloss = ByteUtilities.charToByteArrayBE((char) 812);

        // The gloss value comes in its own array, as a big-endian 16-bit 812.
        CalibrationSenseValueEvent read = new CalibrationSenseValueEvent(device, 7, stream.toByteArray(), gloss);
        // The tolerance allows the float values read back to differ slightly from the doubles that
        // were written.
        assertArrayEquals(toFloats(white), read.getSenseValues(), 1e-4f);
        assertArrayEquals(toFloats(ambient), read.getAmbientSenseValues(), 1e-4f);
        assertEquals(812f, read.getRawGlossValue(), 0f);
        // Without ambient bytes, or with the stream cut to 66 bytes, no ambient values are
        // returned.
        assertNull(new CalibrationSenseValueEvent(device, 7, senseOnly).getAmbientSenseValues());
        assertNull(new CalibrationSenseValueEvent(device, 7, Arrays.copyOf(senseOnly, 66)).getAmbientSenseValues());

        // type 21 has 40 sense values, and its ambient values follow them
        stream.reset();
        controller.writeRawColor(stream, ramp(40, 0.3, 0.01));
        // Type 21 reads 40 sense values where type 7 reads 32.
        assertEquals(40, new CalibrationSenseValueEvent(device, 21, stream.toByteArray()).getSenseValues().length);
        controller.writeRawColor(stream, ambient);
        assertArrayEquals(toFloats(ambient), new CalibrationSenseValueEvent(device, 21, stream.toByteArray()).getAmbientSenseValues(), 1e-4f);
    }

    @Test
    public void scanValuesDecodeToTheirReadings() {
        int[] uv = {0, 513, 65535};
        // The 32 type-7 sense values are big-endian unsigned 16-bit fractions of 65535 in the
        // first 64 bytes, so 65535 at offset 0 reads as 1. The ambient values follow, and 32768 at
        // offset 64 is the first of them.
        byte[] sense = ByteBuffer.allocate(72).putChar(0, (char) 65535).putChar(64, (char) 32768).array();
        // The gloss bytes 0x2C, 0x01 read little-endian as 0x012C, which is 300.
        SpectralScanEvent scan = new SpectralScanEvent(device, 7, ByteUtilities.unsignedIntsToByteArrayBE(uv), sense, new byte[]{0x2C, 0x01});
        assertEquals(32, scan.getSenseValues().length);
        assertEquals(1f, scan.getSenseValues()[0], 0f);
        assertEquals(32768 / 65535f, scan.requireAmbientSenseValues()[0], 0f);
        assertArrayEquals(uv, scan.getUvSenseValues());
        assertEquals(300f, scan.getRawGlossValue(), 0f);
        // For type 21 the ambient values start at offset 80, just after the 40 two-byte sense
        // values.
        byte[] sense21 = ByteBuffer.allocate(88).putChar(80, (char) 32768).array();
        assertEquals(32768 / 65535f, new SpectralScanEvent(device, 21, sense21).requireAmbientSenseValues()[0], 0f);

        // 2048 counts of the 3.3 V converter behind a divider of 2, or of the divider the instrument tells
        byte[] reading = {0x00, 0x08};
        // The bytes {0x00, 0x08} read little-endian as 2048. With the default divider of 2 that
        // gives 3.3 V, so 2048 counts stand for 1.65 V at the converter.
        assertEquals(3.3, new BatteryVoltageReadEvent(reading, device, null, 0, 1, 0x20).getVoltage(), 1e-6);
        float divider = ByteUtilities.byteArrayToFloatLE(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(3f).array());
        // With a divider of 3, taken from the little-endian float, the same 1.65 V becomes 4.95 V.
        assertEquals(4.95, new BatteryVoltageReadEvent(reading, device, divider, 7, 1, 0x20).getVoltage(), 1e-6);

        // Two little-endian ints. The lifetime count is read unsigned, so -2 comes out as 2^32 − 2
        // = 4294967294.
        byte[] counts = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(-2).putInt(40).array();
        SpectroScanCountEvent scanCounts = new SpectroScanCountEvent(device, counts);
        assertEquals(4294967294L, scanCounts.getLifetimeScanCount());
        assertEquals(40, scanCounts.getLastCalibratedScanCount());

        // Three big-endian 16-bit values: 0x0100 is 256, 0xFFFF is 65535 and 0x0005 is 5.
        ScanEvent colorScan = new ScanEvent(new byte[]{0x01, 0x00, (byte) 0xFF, (byte) 0xFF, 0x00, 0x05}, device);
        assertEquals(256, colorScan.getX());
        assertEquals(65535, colorScan.getY());
        assertEquals(5, colorScan.getZ());
    }

    /**
     * Narrows each double to a float, so the arrays can be compared with the float version of
     * assertArrayEquals.
     */
    private static float[] toFloats(double[] values) {
        float[] floats = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            floats[i] = (float) values[i];
        }
        return floats;
    }
}
