/*
 * Checks how advertisements become device types. The General detector reads a model code from
 * manufacturer data under company id 0x02FF, and the ColorMuse detector accepts only the gen-1
 * service UUID. A 16-bit service UUID must parse as unsigned, and the service stores a device only
 * for a recognised advertisement, later updating just its signal strength. advertisement builds
 * raw records byte by byte, so each case controls which AD structures exist.
 */
package com.welnemex.therma.controllers.detectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.util.BlueRadUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class InternalDetectorsTest {

    private static final String COLOR_MUSE = "26db67ab-fc40-420a-b080-2ce709bfb7d0";
    private static final String COLOR_MUSE_2 = "abf3c20a-1306-4221-82f1-d2b6706f86f1";

    /** An advertisement with the service UUID and, when code is not null, manufacturer data 0x02FF {0, code}. */
    private static ScanRecord advertisement(String service, Integer code) {
        // 31 bytes is the legacy advertising payload limit; little-endian gives the on-air order
        // of UUIDs and the company id.
        ByteBuffer record = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06});
        if (service != null) {
            UUID uuid = UUID.fromString(service);
            // Length 17 covers type 0x07 plus 16 UUID bytes, least significant half first.
            record.put((byte) 17).put((byte) 0x07).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        }
        if (code != null) {
            // Length 5 covers type 0xFF, the company id as bytes FF 02, a zero byte and the code.
            record.put((byte) 5).put((byte) 0xFF).putShort((short) 0x02FF).put((byte) 0).put(code.byteValue());
        }
        // Trims to the bytes written (3 + 18 + 6 = 27 with both parts), so no trailing zeros reach
        // the parser.
        return ScanRecord.parseFromBytes(Arrays.copyOf(record.array(), record.position()));
    }

    @Test
    public void detectorsMapTheAdvertisementToTheDeviceType() {
        InternalDetectors.General general = new InternalDetectors.General();
        // Code and expected type: 0x01, 0x03 and 0x05 give 2; 0x02 and 0x04 give 3; 0x07 and 0x10
        // to 0x15 give their own value.
        int[][] codes = {{0x01, 2}, {0x03, 2}, {0x05, 2}, {0x02, 3}, {0x04, 3}, {0x07, 7}, {0x10, 16}, {0x11, 17},
                {0x12, 18}, {0x13, 19}, {0x14, 20}, {0x15, 21}};
        for (int[] code : codes) {
            assertEquals("code " + code[0], Integer.valueOf(code[1]), general.getDeviceType(advertisement(COLOR_MUSE_2, code[0])));
        }
        // An unmapped code and absent manufacturer data both give no type.
        assertNull(general.getDeviceType(advertisement(COLOR_MUSE_2, 0x09)));
        assertNull(general.getDeviceType(advertisement(COLOR_MUSE, null)));

        InternalDetectors.ColorMuse colorMuse = new InternalDetectors.ColorMuse();
        assertEquals(Integer.valueOf(0), colorMuse.getDeviceType(advertisement(COLOR_MUSE, null)));
        assertNull(colorMuse.getDeviceType(advertisement(COLOR_MUSE_2, 0x07)));
        assertNull(colorMuse.getDeviceType(advertisement(null, 0x07)));
    }

    @Test
    public void sixteenBitServiceUuidsAreReadUnsigned() {
        // A 16-bit UUID list (type 0x03) holding 59 FE, read little-endian as 0xFE59; its high
        // byte is negative as a Java byte.
        byte[] record = {2, 0x01, 0x06, 3, 0x03, 0x59, (byte) 0xFE};
        assertEquals(List.of("0000fe59-0000-1000-8000-00805f9b34fb"), BlueRadUtil.parseScanRecord(record));
    }

    @Test
    public void onlyRecognisedAdvertisementsBecomeKnownDevices() {
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        ScanResult muse2 = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:B7"), advertisement(COLOR_MUSE_2, 0x07), -40, 0);
        assertTrue(service.newBluetoothDevice(muse2));
        assertEquals(7, service.getBleDevice(muse2.getDevice()).getDeviceType());
        ScanResult muse = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:B0"), advertisement(COLOR_MUSE, null), -40, 0);
        assertTrue(service.newBluetoothDevice(muse));
        assertEquals(0, service.getBleDevice(muse.getDevice()).getDeviceType());

        // a device already known keeps its type; only its signal strength is updated
        ScanResult again = new ScanResult(muse2.getDevice(), advertisement(COLOR_MUSE, null), -80, 0);
        // Still true for a known device, though this advertisement alone would mean a gen-1
        // ColorMuse.
        assertTrue(service.newBluetoothDevice(again));
        assertEquals(7, service.getBleDevice(muse2.getDevice()).getDeviceType());
        assertEquals(-80, service.getBleDevice(muse2.getDevice()).getRssiStrength());

        ScanResult unknownCode = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:B9"), advertisement(COLOR_MUSE_2, 0x09), -40, 0);
        // An unrecognised code or a missing service UUID gives false, and no device is stored.
        assertFalse(service.newBluetoothDevice(unknownCode));
        ScanResult noService = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:BA"), advertisement(null, 0x07), -40, 0);
        assertFalse(service.newBluetoothDevice(noService));
        assertNull(service.getBleDevice(noService.getDevice()));
    }
}
