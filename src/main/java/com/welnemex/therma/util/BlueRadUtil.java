/*
 * Static helpers for Android Bluetooth LE work: they build a serial string from a device's MAC
 * address, act on one characteristic of a connected BluetoothGatt, turn an advertising scan record
 * into service UUID strings, and clear the GATT cache. Each GATT helper first finds the service by
 * UUID and then the characteristic by UUID, and gives up with false or null if the gatt, service
 * or characteristic is missing. The read, write and descriptor helpers only start an operation on
 * the stack, and its result comes back through the app's BluetoothGattCallback. The class keeps no
 * state beyond its constants.
 */
package com.welnemex.therma.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;
import android.util.Log;

import com.welnemex.therma.controllers.BluetoothLeService;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BlueRadUtil {

    private static final String TAG = "com.welnemex.therma";

    public static final int GATT_ERROR_REMOTE_DISCONNECTION = 0x0013;
    public static final int GATT_ERROR_OUT_OF_RANGE = 0x0008;

    /**
     * Parse serial from mac address
     *
     * @param device device
     * @return serial number
     */
    public static String parseSerial(BluetoothDevice device) {
        // A colon-separated address such as "AA:BB:CC:DD:EE:FF" splits into six octet strings.
        String[] byteAddress = device.getAddress().split(":");
        String[] reverseAdd = new String[byteAddress.length];
        int index = 0;
        // The octets are copied in reverse order and joined with no separator, so
        // "AA:BB:CC:DD:EE:FF" becomes "FFEEDDCCBBAA".
        for (int i = byteAddress.length - 1; i >= 0; i--) {
            reverseAdd[index] = byteAddress[i];
            ++index;
        }
        StringBuilder serial = new StringBuilder();
        for (String aReverseAdd : reverseAdd) {
            serial.append(aReverseAdd);
        }
        return serial.toString();
    }


    /**
     * Read data from device.
     *
     * @param gatt      the GATT instance
     * @param serviceId service uuid
     * @param charId    characteristic uuid
     * @return true if success
     */
    public static boolean read(BluetoothGatt gatt, UUID serviceId, UUID charId) {
        if (gatt == null) {
            return false;
        }

        BluetoothGattService service = gatt.getService(serviceId);
        if (service == null) {
            Log.w(TAG, "Service not found uuid: " + serviceId);
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charId);
        if (characteristic == null) {
            Log.w(TAG, "Characteristic not found uuid: " + charId);
            return false;
        }
        // True only means the stack accepted the request; the value arrives later in
        // onCharacteristicRead and can then be fetched with getValue.
        boolean success = gatt.readCharacteristic(characteristic);
        Log.d(TAG, "read: " + success + " uuid: " + charId);
        return success;
    }

    public static boolean writeData(BluetoothGatt gatt, UUID serviceId, UUID charId, byte[] write) {
        if (gatt == null) {
            return false;
        }
        BluetoothGattService service = gatt.getService(serviceId);
        if (service == null) {
            Log.w(TAG, " (write) Service not found uuid: " + serviceId);
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charId);
        if (characteristic == null) {
            return false;
        }
        // writeCharacteristic sends the value stored on the characteristic object, so it must be
        // set before the call.
        characteristic.setValue(write);
        // A write the stack refuses gives false, as no write callback will follow it.
        boolean success = gatt.writeCharacteristic(characteristic);
        // Writes without response get no callback, so the calling thread blocks for 15 ms after
        // each one, which spaces out back-to-back writes.
        if (characteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
            SystemClock.sleep(15);
        }
        return success;
    }

    public static boolean setCharacteristicIndication(BluetoothGatt gatt, UUID serviceId, UUID charId) {
        if (gatt == null) {
            return false;
        }
        BluetoothGattService service = gatt.getService(serviceId);
        if (service == null) {
            Log.w(TAG, "Service not found uuid: " + serviceId);
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charId);
        if (characteristic == null) {
            Log.w(TAG, "Characteristic not found uuid: " + charId);
            return false;
        }
        // Enabling notification locally only routes incoming updates to the callback; the
        // peripheral starts sending only after the client configuration descriptor is written
        // below.
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            Log.w(TAG, "setCharacteristic failed for uuid " + charId);
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                BluetoothLeService.Descriptors.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
        if (descriptor == null) {
            return false;
        }
        int properties = characteristic.getProperties();
        // A characteristic that offers both indicate and notify gets indications.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE)
                == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        // As with reads, true means the descriptor write was queued, and the outcome is reported
        // in onDescriptorWrite.
        boolean success = gatt.writeDescriptor(descriptor);
        if (!success) {
            Log.d(TAG, "failed to write descriptor for char_uuid: " + charId);
        }
        return success;
    }

    public static byte[] getValue(BluetoothGatt gatt, UUID serviceId, UUID charId) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(serviceId);
        if (service == null) {
            return null;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charId);
        if (characteristic == null) {
            return null;
        }
        // No radio traffic happens here; this is the last value the stack stored from a read or
        // notification, and it may be null if none has arrived yet.
        return characteristic.getValue();
    }

    /**
     * The record is a run of AD structures, each a length byte, then a type byte, then length
     * minus one data bytes. Only service UUID lists add to the result. A null array throws from
     * Arrays.copyOf.
     */
    public static List<String> parseScanRecord(byte[] advertisedData) {
        byte[] scanRecordCopy = Arrays.copyOf(advertisedData, advertisedData.length);
        int index = 0;
        List<String> uuids = new ArrayList<>();
        // Parsing stops once fewer than three bytes remain, the least that a length, a type and
        // one data byte need.
        while (index < scanRecordCopy.length - 2) {
            int length = scanRecordCopy[index++] & 0xff;
            //Zero value indicates that we are done with the record now
            if (length == 0) break;
            //Stop if the record claims more bytes than the scan record holds
            if (length > scanRecordCopy.length - index) break;

            // The type is widened without sign, so 0xFF matches its case.
            int type = scanRecordCopy[index++] & 0xff;

            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                {
                    // The length still counts the type byte, so each pass takes one little-endian
                    // pair while more than two remain. For bytes 03 03 0D 18, length is 3, one
                    // UUID is read, 0x0D | 0x18 << 8 = 0x180D, and the result is
                    // "0000180d-0000-1000-8000-00805f9b34fb".
                    while (length > 2) {
                        int uuid16 = scanRecordCopy[index++] & 0xff;
                        uuid16 |= (scanRecordCopy[index++] & 0xff) << 8;
                        length -= 2;
                        uuids.add(
                                String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16));
                    }
                    break;
                }
                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (length > 16) {
                        try {
                            // Wrap the advertised bits and order them.
                            ByteBuffer buffer = ByteBuffer.wrap(scanRecordCopy, index, 16).order(
                                    ByteOrder.LITTLE_ENDIAN);
                            // In little-endian order the first eight bytes are the low half of the
                            // UUID.
                            long leastSignificantBits = buffer.getLong();
                            long mostSignificantBits = buffer.getLong();
                            uuids.add(new UUID(mostSignificantBits, leastSignificantBits).toString());
                        } catch (IndexOutOfBoundsException e) {
                            Log.e(TAG, e.toString());
                        } finally {
                            // Move the offset to read the next uuid.
                            index += 16;
                            length -= 16;
                        }
                    }
                    break;
                // Manufacturer data is only logged, at most 32 bytes of it, and adds nothing to
                // the returned list.
                case 0xFF:
                    StringBuilder advData = new StringBuilder();
                    Log.d(TAG, "Manufacturer Specific Data size:" + length +
                            " bytes");
                    int maxMSD = 32;
                    while (length > 1) {
                        if (maxMSD-- > 0) {
                            byte mfgDataByte = scanRecordCopy[index];
                            // Appending a byte writes its signed decimal value with no separator,
                            // so bytes 0x4C 0x00 log as "760".
                            advData.append(mfgDataByte);
                            ++index;
                        } else {
                            break;
                        }
                        --length;
                    }
                    Log.d(TAG, "Manufacturer Specific Data saved." + advData.toString());
                    break;
                // Index already sits past the type byte, so the length minus one data bytes are
                // skipped. A flags record with length 2 moves index forward by 1.
                default:
                    //Move the pointer to the beginning of the next record of AD data
                    index += --length;
                    break;
            }
        }
        // The list may be empty, and for a malformed record it holds only the UUIDs parsed before
        // the stop.
        return uuids;
    }

    public static Boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // BluetoothGatt.refresh() is hidden, so it is called via reflection
            // getMethod throws rather than returning null when the method is absent, so that case
            // lands in the catch block.
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                // invoke returns the boxed result, so null, false and true are handled as three
                // separate outcomes.
                Boolean refreshed = (Boolean) refreshMethod.invoke(gatt);
                if (refreshed == null) {
                    Log.w(TAG, "cache may be cleared addr:" + gatt.getDevice().getAddress());
                    return null;
                } else if (!refreshed) {
                    Log.w(TAG, "cache did not cleared addr:" + gatt.getDevice().getAddress());
                    return refreshed;
                }
                // Only true reaches this point, since the null and false cases have already
                // returned.
                if (refreshed)
                    Log.w(TAG, "cache cleared addr:" + gatt.getDevice().getAddress());
                return refreshed;
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        // False is returned both when reflection throws and when the call itself fails, so callers
        // cannot tell these cases apart.
        return false;
    }

    public static boolean hasIndicateOrNotification(BluetoothGattCharacteristic characteristic) {
        final int properties = characteristic.getProperties();
        // True when the characteristic supports at least one of notify or indicate.
        return (((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                || ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE)
                == BluetoothGattCharacteristic.PROPERTY_INDICATE));
    }
}
