/*
 * Stand-in for one instrument (a Bluetooth colour measuring device) in range of the phone, on
 * Robolectric's Bluetooth shadows. It advertises as its type (service UUID, and for the spectro
 * family manufacturer data 0x02FF), serves the GATT service of its type, answers reads, takes
 * writes, sends notifications, and sees what the phone does over the link. Its GATT events reach
 * the phone on an own thread, as a radio's would, never inside the phone's call.
 */
package stubs.instrument;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Instrument {

    static final String COLOR_MUSE_SERVICE = "26db67ab-fc40-420a-b080-2ce709bfb7d0";
    static final String COLOR_MUSE_2_SERVICE = "abf3c20a-1306-4221-82f1-d2b6706f86f1";

    static final String SPECTRAL_SCAN = "80db9d9a-6db9-43fa-ac23-c38062ef3c9e";
    static final String CALIBRATION_CORRECTION_FACTOR = "5357adb6-c11c-4c19-8bc0-a7c146003e5a";
    static final String SPECTRO_SCAN_COUNTS = "baf9126c-68d0-413a-884f-d1da34bee3fc";
    static final String COLOR_SCAN = "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2";
    static final String ERROR_NOTIFICATION = "8d6bfa01-c14e-4079-96f5-57a5b136fbdc";
    static final String CONNECTION_CONFIRM = "3a796671-b41b-4b54-a929-00f880c8833b";
    static final String FIRMWARE_VERSION = "591eddc9-0ebe-4512-af25-b83ce44d24de";
    static final String BUTTON = "4229bdb5-8b55-4c6f-9216-d71ab06f246a";
    static final String BATTERY = "4aecb80d-0f0a-45d4-a2da-4796f114b8d3";
    static final String STATUS_CHARGING = "9e60ce27-9f77-40f8-a916-2c0b5f606a68";
    static final String BATTERY_COEFF = "ba77c0ef-38d8-4a32-a66c-81009ced859d";

    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    /** GATT events travel from the instruments to the phone on this thread. */
    private static final ExecutorService AIR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "instrument radio");
        thread.setDaemon(true);
        return thread;
    });

    final int type;
    final BluetoothDevice device;
    final int rssi;
    private final BluetoothGattService service;
    private final Map<String, byte[]> values = new HashMap<>();

    long lifetimeScanCount;
    long lastCalibratedScanCount;

    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private boolean connected;
    private final Set<String> notifying = new HashSet<>();
    private boolean pending;
    /** The phone's requests, in the order they arrived. */
    final List<String> requests = new ArrayList<>();
    int overlapping;
    int connections;
    int disconnections;
    int confirms;
    int presses;
    int scans;

    /**
     * @param type    0 (ColorMuse gen-1) or 7 (ColorMuse 2, of the spectro family)
     * @param battery battery voltage in volts
     */
    Instrument(int type, String address, int rssi, double battery, boolean charging, boolean charged, int[] firmware) {
        this.type = type;
        this.rssi = rssi;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Map<String, Integer> characteristics = new LinkedHashMap<>();
        characteristics.put(CONNECTION_CONFIRM, WRITE);
        characteristics.put(FIRMWARE_VERSION, READ);
        characteristics.put(BATTERY, READ | NOTIFY);
        characteristics.put(STATUS_CHARGING, READ | NOTIFY);
        // Battery readings are raw counts of a 12-bit converter at 3.3 V behind a divider: the
        // ColorMuse divides by 2, the ColorMuse 2 tells its own factor.
        float divider = 2.0f;
        if (type == 0) {
            service = new BluetoothGattService(UUID.fromString(COLOR_MUSE_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristics.put(COLOR_SCAN, READ);
        } else if (type == 7) {
            service = new BluetoothGattService(UUID.fromString(COLOR_MUSE_2_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            divider = 3.364f;
            characteristics.put(BATTERY_COEFF, READ);
            characteristics.put(SPECTRAL_SCAN, READ | WRITE | NOTIFY);
            characteristics.put(CALIBRATION_CORRECTION_FACTOR, READ | WRITE);
            characteristics.put(SPECTRO_SCAN_COUNTS, READ);
            characteristics.put(ERROR_NOTIFICATION, NOTIFY);
            values.put(BATTERY_COEFF, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(divider).array());
            // the calibration made at the factory: a white reading of 0.7 on every channel
            float[] white = new float[32];
            Arrays.fill(white, 0.7f);
            values.put(CALIBRATION_CORRECTION_FACTOR, senseValues(white, -0.2f));
        } else {
            throw new IllegalArgumentException("no instrument of type " + type);
        }
        characteristics.put(BUTTON, NOTIFY);
        for (Map.Entry<String, Integer> entry : characteristics.entrySet()) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(entry.getKey()),
                    entry.getValue(), BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((entry.getValue() & NOTIFY) != 0) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
        }
        values.put(BATTERY, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) Math.round(battery * 1000 / divider * 4096 / 3300)).array());
        values.put(STATUS_CHARGING, new byte[]{(byte) (charged ? 1 : 0), (byte) (charging || charged ? 1 : 0)});
        values.put(FIRMWARE_VERSION, new byte[]{(byte) firmware[0], (byte) firmware[1]});

        // The shadow GATT answers a read only for a characteristic that holds a value.
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            characteristic.setValue(value(characteristic.getUuid().toString()));
        }
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
    }

    String serial() {
        String[] octets = device.getAddress().split(":");
        Collections.reverse(Arrays.asList(octets));
        return String.join("", octets);
    }

    synchronized boolean isConnected() {
        return connected;
    }

    synchronized List<String> notifying() {
        return new ArrayList<>(notifying);
    }

    /** The advertisement the instrument sends, as a phone's scanner receives it. */
    ScanResult advertisement() {
        ByteBuffer record = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06});
        record.put((byte) 17).put((byte) 0x07);
        record.putLong(service.getUuid().getLeastSignificantBits()).putLong(service.getUuid().getMostSignificantBits());
        if (type != 0) {
            // the spectro family tells its model in the second byte after the company id 0x02FF
            record.put((byte) 5).put((byte) 0xFF).putShort((short) 0x02FF).put((byte) 0).put((byte) type);
        }
        ScanRecord scanRecord = ScanRecord.parseFromBytes(Arrays.copyOf(record.array(), record.position()));
        return new ScanResult(device, scanRecord, rssi, System.nanoTime());
    }

    /** Comes into range: scanners running now and scans started later receive its advertisement. */
    void advertise(BluetoothLeScanner scanner) {
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
        ScanResult result = advertisement();
        shadowScanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowScanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            if (callback == null) {
                continue;
            }
            boolean matches = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters() == null ? Collections.<ScanFilter>emptyList() : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** The phone opened a GATT to this instrument: offer the service and accept the connection. */
    private synchronized void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        gatt = newGatt;
        phone = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link());
        shadowGatt.addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if ((characteristic.getProperties() & NOTIFY) != 0) {
                shadowGatt.allowCharacteristicNotification(characteristic);
            }
        }
        shadowGatt.setRssi(rssi);
        AIR.execute(newGatt::connect);
    }

    /** Sends the phone a notification of the characteristic, if the phone subscribed to it. */
    synchronized boolean notify(String uuid, byte[] value) {
        if (!connected || !notifying.contains(uuid)) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
        BluetoothGatt target = gatt;
        BluetoothGattCallback callback = phone;
        AIR.execute(() -> {
            characteristic.setValue(value);
            callback.onCharacteristicChanged(target, characteristic);
        });
        return true;
    }

    boolean pressButton() {
        presses++;
        return notify(BUTTON, new byte[]{1});
    }

    /**
     * Measures the sample under the aperture. This is the one place where readings are computed
     * from the sample: it gives the values the measurement leaves in the scan characteristics, by
     * characteristic uuid, and nothing while no sample lies under the instrument.
     */
    Map<String, byte[]> measure() {
        return Collections.emptyMap();
    }

    /** The value a read of the characteristic returns now; a read of the colour scan takes a scan. */
    private synchronized byte[] read(String uuid) {
        if (uuid.equals(COLOR_SCAN)) {
            scans++;
            values.put(COLOR_SCAN, measure().getOrDefault(COLOR_SCAN, new byte[6]));
        }
        return value(uuid);
    }

    private synchronized byte[] value(String uuid) {
        if (uuid.equals(SPECTRO_SCAN_COUNTS)) {
            return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt((int) lifetimeScanCount).putInt((int) lastCalibratedScanCount).array();
        }
        return values.getOrDefault(uuid, new byte[0]);
    }

    /** Carries out what the phone wrote; runs after the write was confirmed to the phone. */
    private synchronized void written(String uuid, byte[] value) {
        switch (uuid) {
            case CONNECTION_CONFIRM:
                confirms++;
                break;
            case SPECTRAL_SCAN:
                // any write starts a scan; its readings are notified, or an error when it fails
                scans++;
                lifetimeScanCount++;
                Map<String, byte[]> readings = measure();
                if (readings.isEmpty()) {
                    notify(ERROR_NOTIFICATION, new byte[]{1});
                } else {
                    values.putAll(readings);
                    notify(SPECTRAL_SCAN, readings.get(SPECTRAL_SCAN));
                }
                break;
            case CALIBRATION_CORRECTION_FACTOR:
                // a new calibration: the counter of scans since calibration starts again
                values.put(uuid, value);
                lastCalibratedScanCount = lifetimeScanCount;
                break;
            default:
                values.put(uuid, value);
        }
    }

    /** Sense values in the form the instrument stores them: unsigned 16-bit big-endian of (v + offset) · 65535. */
    static byte[] senseValues(float[] values, float offset) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2);
        for (float value : values) {
            buffer.putChar((char) Math.round((value + offset) * 65535.0));
        }
        return buffer.array();
    }

    /**
     * A request of the phone reached the instrument. The phone asks one thing at a time: a request
     * that arrives before the previous one was answered is counted as overlapping.
     */
    private synchronized void requested(String request) {
        if (pending) {
            overlapping++;
        }
        pending = true;
        requests.add(request);
    }

    /** Sends the phone the answer to its request. */
    private void answer(Runnable answer) {
        AIR.execute(() -> {
            synchronized (this) {
                pending = false;
            }
            answer.run();
        });
    }

    /**
     * The instrument's end of the link: what the phone's GATT does reaches the instrument here, and
     * the answers travel back over the air thread.
     */
    private class Link extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (Instrument.this) {
                if (newState == BluetoothProfile.STATE_CONNECTED && !connected) {
                    requested("connect");
                    connections++;
                    connected = true;
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && connected) {
                    disconnections++;
                    connected = false;
                    pending = false;
                    notifying.clear();
                }
            }
            BluetoothGattCallback callback = phone;
            answer(() -> callback.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            requested("discover services");
            BluetoothGattCallback callback = phone;
            answer(() -> callback.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            requested("mtu " + mtu);
            BluetoothGattCallback callback = phone;
            answer(() -> callback.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) {
            requested("connection priority");
            BluetoothGattCallback callback = phone;
            answer(() -> callback.onConnectionUpdated(g, interval, latency, timeout, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int signal, int status) {
            requested("rssi");
            BluetoothGattCallback callback = phone;
            answer(() -> callback.onReadRemoteRssi(g, signal, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            String uuid = characteristic.getUuid().toString();
            requested("read " + uuid);
            byte[] value = read(uuid);
            BluetoothGattCallback callback = phone;
            answer(() -> {
                characteristic.setValue(value);
                callback.onCharacteristicRead(g, characteristic, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            String uuid = characteristic.getUuid().toString();
            requested("write " + uuid);
            byte[] value = characteristic.getValue();
            BluetoothGattCallback callback = phone;
            answer(() -> {
                callback.onCharacteristicWrite(g, characteristic, status);
                written(uuid, value);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            String uuid = descriptor.getCharacteristic().getUuid().toString();
            requested("subscribe " + uuid);
            if (CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                synchronized (Instrument.this) {
                    if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                        notifying.remove(uuid);
                    } else {
                        notifying.add(uuid);
                    }
                }
            }
            BluetoothGattCallback callback = phone;
            answer(() -> callback.onDescriptorWrite(g, descriptor, status));
        }
    }
}
