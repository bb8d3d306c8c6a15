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

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

import stubs.server.StubServer;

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
    static final String GLOSS = "8acb159a-c4f2-484b-ad36-98cf214bf196";
    static final String UV_SCAN = "2857946e-162b-4e95-a332-2a3995cbc829";
    static final String CALIBRATION_GLOSS_VALUE = "5357adb6-c11c-4c19-8bc0-a7c146003e5b";
    static final String CALIBRATION_UV_VALUES = "96b46f89-d953-48b6-9864-0d14c087dd8b";

    /** The ColorMuse's colour sensor: counts = SENSOR · XYZ (D50, 2°, on 0..100) + DARK. */
    private static final double[][] SENSOR = {{80, 15, 5}, {20, 90, 10}, {2, 10, 95}};
    private static final double[] DARK = {50, 60, 70};
    /** The ColorMuse 2's ambient channels, the same in every scan. */
    private static final float[] AMBIENT = {0.30f, 0.28f, 0.26f, 0.24f};

    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    /** A link's connection interval: the time from a request of the phone to its answer. */
    private static final long CONNECTION_INTERVAL_MILLIS = 20;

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

    /** The sample under the aperture, null when none. */
    private Sample sample;

    long lifetimeScanCount;
    long lastCalibratedScanCount;

    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private boolean connected;
    private boolean switchedOff;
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
            characteristics.put(GLOSS, READ);
            characteristics.put(UV_SCAN, WRITE | NOTIFY);
            characteristics.put(CALIBRATION_CORRECTION_FACTOR, READ | WRITE);
            characteristics.put(CALIBRATION_GLOSS_VALUE, READ | WRITE);
            characteristics.put(CALIBRATION_UV_VALUES, READ | WRITE);
            characteristics.put(SPECTRO_SCAN_COUNTS, READ);
            characteristics.put(ERROR_NOTIFICATION, NOTIFY);
            values.put(BATTERY_COEFF, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(divider).array());
            // the calibration made at the factory: its scan of the white tile
            Sample white = tile("white");
            if (white != null) {
                float[] whiteSense = new float[32];
                for (int i = 0; i < whiteSense.length; i++) {
                    whiteSense[i] = white.reflectance[i] * gain(i);
                }
                ByteBuffer calibration = ByteBuffer.allocate(72).put(senseValues(whiteSense, -0.2f)).put(senseValues(AMBIENT, -0.2f));
                values.put(CALIBRATION_CORRECTION_FACTOR, calibration.array());
                values.put(CALIBRATION_GLOSS_VALUE, ByteBuffer.allocate(2).putChar(rawGloss(white.gloss)).array());
                values.put(CALIBRATION_UV_VALUES, uvCounts(white.uv));
            }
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
        if (switchedOff) {
            return;
        }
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

    /**
     * Is switched off: it ends the link from its side (the phone sees status 19, the peer ended
     * it) and accepts no connection after.
     */
    synchronized void switchOff() {
        switchedOff = true;
        if (!connected) {
            return;
        }
        linkEnded();
        BluetoothGatt target = gatt;
        BluetoothGattCallback callback = phone;
        AIR.execute(() -> {
            // the phone's GATT learns of the end without reporting it to this end
            ShadowBluetoothGatt shadowGatt = Shadow.extract(target);
            BluetoothGattCallback link = shadowGatt.getGattCallback();
            shadowGatt.setGattCallback(null);
            target.disconnect();
            shadowGatt.setGattCallback(link);
            callback.onConnectionStateChange(target, 19, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    /** The link ended, from either side: nothing is pending or subscribed any more. */
    private synchronized void linkEnded() {
        disconnections++;
        connected = false;
        pending = false;
        notifying.clear();
    }

    boolean pressButton() {
        presses++;
        return notify(BUTTON, new byte[]{1});
    }

    /**
     * A sample to measure. The ColorMuse sees its Lab (D50, 2°), the ColorMuse 2 its reflectance
     * (32 values, 400..710 nm), gloss (0..1) and UV counts (8, zeros when not given).
     */
    static class Sample {
        double[] lab;
        float[] reflectance;
        float gloss;
        int[] uv;
    }

    /** Lays the sample under the aperture; null takes it away. */
    synchronized void sample(Sample sample) {
        this.sample = sample;
    }

    /**
     * A calibration tile of the ColorMuse 2, as the model package for its serial on the stub server
     * describes it: the reflectance is the first output space's verification data of the tile, the
     * gloss that of the gloss space ("<tile>_gloss", in hundredths). Null when
     * the server holds no model package for the serial.
     */
    Sample tile(String name) {
        File info = new File(StubServer.DATA, "spectro_one/model_packages_v2/zips/tflite/" + serial() + "/info_v2.json");
        if (!info.exists()) {
            return null;
        }
        JsonArray spaces;
        try {
            spaces = JsonParser.parseString(new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("output_spaces");
        } catch (IOException e) {
            throw new IllegalArgumentException("no tiles for " + serial(), e);
        }
        Sample tile = new Sample();
        JsonArray reflectance = spaces.get(0).getAsJsonObject().getAsJsonObject("verification_data").getAsJsonArray(name);
        if (reflectance == null) {
            throw new IllegalArgumentException("no tile " + name);
        }
        tile.reflectance = new Gson().fromJson(reflectance, float[].class);
        String key = name + "_gloss";
        for (JsonElement space : spaces) {
            JsonObject additional = space.getAsJsonObject().getAsJsonObject("additional_info");
            if (additional != null && additional.has(key)) {
                tile.gloss = additional.get(key).getAsFloat() / 100;
            }
        }
        return tile;
    }

    /**
     * Measures the sample under the aperture. This is the one place where readings are computed
     * from the sample: it gives the values the measurement leaves in the scan characteristics, by
     * characteristic uuid, and nothing while no sample lies under the instrument.
     */
    synchronized Map<String, byte[]> measure() {
        Map<String, byte[]> readings = new HashMap<>();
        if (sample == null) {
            return readings;
        }
        if (type == 0 && sample.lab != null) {
            // Lab (D50, 2°) to XYZ on 0..100, seen by the three sensor channels
            double[] lab = sample.lab;
            double fy = (lab[0] + 16) / 116;
            double[] f = {fy + lab[1] / 500, fy, fy - lab[2] / 200};
            double[] white = {96.422, 100, 82.521};
            double[] xyz = new double[3];
            for (int i = 0; i < 3; i++) {
                double cube = f[i] * f[i] * f[i];
                xyz[i] = white[i] * (cube > 216.0 / 24389 ? cube : (116 * f[i] - 16) * 27 / 24389);
            }
            ByteBuffer counts = ByteBuffer.allocate(6);
            for (int i = 0; i < 3; i++) {
                counts.putChar((char) Math.round(SENSOR[i][0] * xyz[0] + SENSOR[i][1] * xyz[1] + SENSOR[i][2] * xyz[2] + DARK[i]));
            }
            readings.put(COLOR_SCAN, counts.array());
        } else if (type == 7 && sample.reflectance != null) {
            float[] sense = new float[32];
            for (int i = 0; i < sense.length; i++) {
                sense[i] = sample.reflectance[i] * gain(i);
            }
            readings.put(SPECTRAL_SCAN, ByteBuffer.allocate(72).put(senseValues(sense, 0)).put(senseValues(AMBIENT, 0)).array());
            readings.put(GLOSS, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putChar(rawGloss(sample.gloss)).array());
            readings.put(UV_SCAN, uvCounts(sample.uv));
        }
        return readings;
    }

    /** The ColorMuse 2's sensitivity of channel i (400 + 10 i nm). */
    private static float gain(int channel) {
        return 0.9f + 0.004f * channel;
    }

    /** The gloss sensor's count for a gloss of 0..1. */
    private static char rawGloss(float gloss) {
        return (char) Math.round(100 + 2000 * gloss);
    }

    private static byte[] uvCounts(int[] uv) {
        ByteBuffer counts = ByteBuffer.allocate(16);
        for (int i = 0; i < 8; i++) {
            counts.putChar((char) (uv == null ? 0 : uv[i]));
        }
        return counts.array();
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
            case UV_SCAN:
                // the UV part of the scan, measured with the rest
                notify(UV_SCAN, values.getOrDefault(UV_SCAN, new byte[16]));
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
            // the answer comes with the next connection event of the link
            try {
                // This delay stays at 20 ms even after the "connection priority" request is
                // answered. On a real link, requesting a connection priority changes the
                // connection interval.
                Thread.sleep(CONNECTION_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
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
                    linkEnded();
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
