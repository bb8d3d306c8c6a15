/*
 * Two DeviceFactory detectors that examine a BLE scan record and return a device type constant, or
 * null when the record does not match. General reads the manufacturer-specific data stored under
 * ID 0x02FF, maps its second byte to a type and wraps the same data in an AdvertisingPacket.
 * ColorMuse matches only by advertised service UUID and supplies no packet. Both report no match
 * as null rather than throwing.
 */
package com.welnemex.therma.controllers.detectors;

import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;

import com.welnemex.therma.AdvertisingPacket;
import com.welnemex.therma.controllers.BlueGeckoController.Devices;
import com.welnemex.therma.controllers.callbacks.DeviceFactory;

import java.util.HashMap;
import java.util.Map;

public class InternalDetectors {

    public static class General implements DeviceFactory.Detector {

        /**
         * Filled once per General instance; several codes share a type, so 0x01, 0x03 and 0x05 all
         * give SPECTRO, and 0x02 and 0x04 give COLOR_MUSE_PRO.
         */
        private final Map<Byte, Integer> deviceMap = new HashMap<>();

        public General() {
            deviceMap.put((byte) 0x04, Devices.COLOR_MUSE_PRO);
            deviceMap.put((byte) 0x02, Devices.COLOR_MUSE_PRO);
            deviceMap.put((byte) 0x10, Devices.THERMA_3);
            deviceMap.put((byte) 0x11, Devices.THERMA_3_LITE);
            deviceMap.put((byte) 0x05, Devices.SPECTRO);
            deviceMap.put((byte) 0x03, Devices.SPECTRO);
            deviceMap.put((byte) 0x01, Devices.SPECTRO);
            deviceMap.put((byte) 0x07, Devices.COLOR_MUSE_2);
            deviceMap.put((byte) 0x12, Devices.RADIUS_2);
            deviceMap.put((byte) 0x13, Devices.GEN_3);
            deviceMap.put((byte) 0x14, Devices.S45);
            deviceMap.put((byte) 0x15, Devices.COLOR_MUSE_1_V6);
        }

        @Override
        public Integer getDeviceType(ScanRecord sr) {
            // When the record has no data under this ID, null is returned before the array is
            // indexed.
            byte[] deviceTypeData = sr.getManufacturerSpecificData(0x02FF);
            if (deviceTypeData == null) {
                return null;
            }
            // Byte 1 is the code looked up: 0x11 gives THERMA_3_LITE, an unmapped code gives null
            // from the map, and data shorter than two bytes throws.
            return deviceMap.get(deviceTypeData[1]);
        }

        @Override
        public AdvertisingPacket getAdvertisingPacket(ScanRecord sr) {
            // Wraps the same manufacturer data used for the type, which may be null when the
            // record carries none.
            return new AdvertisingPacket(
                    sr.getManufacturerSpecificData(0x02FF)
            );
        }
    }

    private static Integer check(ScanRecord sr, String uuid, Integer result) {
        // Returns result only when the record advertises the given service UUID, otherwise null;
        // a record that lists no service UUIDs gives null from getServiceUuids.
        if (sr.getServiceUuids() != null && sr.getServiceUuids().contains(ParcelUuid.fromString(uuid))) {
            return result;
        }
        return null;
    }

    public static class ColorMuse implements DeviceFactory.Detector {

        @Override
        public Integer getDeviceType(ScanRecord sr) {
            // Matches solely on the service UUID, so a record without it gives null.
            return check(sr, "26db67ab-fc40-420a-b080-2ce709bfb7d0", Devices.COLOR_MUSE);
        }

        @Override
        public AdvertisingPacket getAdvertisingPacket(ScanRecord sr) {
            // This detector supplies no advertising packet.
            return null;
        }
    }
}
