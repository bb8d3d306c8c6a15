/*
 * Runs as an Android bound service that keeps track of BLE measuring devices. A registered
 * detector matches each scan result to a device type. Each recognized BluetoothDevice then gets a
 * BlueGeckoController, built around the first registered GATT callback for that type, and stored
 * in a concurrent map. Callers bind through LocalBinder, start a filtered scan, pass each
 * ScanResult to newBluetoothDevice, then use connect, read, write and refreshDevice; all of these
 * look up the controller and do nothing for an unknown device. onCreate registers the callbacks
 * and detectors before handing the service to OperationManager. A system receiver disconnects
 * every mapped device when the adapter turns off.
 */
package com.welnemex.therma.controllers;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.welnemex.therma.controllers.BlueGeckoController.Devices;
import com.welnemex.therma.controllers.callbacks.BluetoothGattCallback;
import com.welnemex.therma.controllers.callbacks.ColorMuseGattCallback;
import com.welnemex.therma.controllers.callbacks.DeviceFactory;
import com.welnemex.therma.controllers.callbacks.SpectroGattCallback;
import com.welnemex.therma.controllers.callbacks.ThermaGattCallback;
import com.welnemex.therma.controllers.detectors.InternalDetectors;
import com.welnemex.therma.events.bluetooth.SerialReadEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.greenrobot.eventbus.EventBus;

public class BluetoothLeService extends Service {
    /**
     * Standard Bluetooth descriptor that a client writes to turn notifications or indications on
     * for a characteristic.
     */
    public interface Descriptors {
        UUID  CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR = UUID
                .fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Primary service UUIDs, one per device family, kept as strings so they can feed
     * ParcelUuid.fromString for scan filters and the GATT callbacks built in onCreate.
     */
    public interface GattServices {
        String THERMA_3        = "e931c127-df73-48c0-acc6-e598fc4450d3";
        String GEN_3           = "146df071-5264-47e9-a436-60ab5faa21d3";
        String RADIUS_2        = "13f1e628-4c7c-4563-a472-cfe1ef13eed8";
        /**
         * Same value as RADIUS_2, so the single RADIUS_2 scan filter also reports devices
         * advertising this service.
         */
        String COLOR_MUSE_1_V6 = "13f1e628-4c7c-4563-a472-cfe1ef13eed8";
        String S45             = "fdd2d66d-9bb4-4ed2-81c3-d1382529dc8a";
        String COLOR_MUSE_PRO  = "ff5b4221-2321-4edc-8946-d53d1fc684e5";
        String COLOR_MUSE_2    = "abf3c20a-1306-4221-82f1-d2b6706f86f1";
        String COLOR_MUSE      = "26db67ab-fc40-420a-b080-2ce709bfb7d0";
        String SPECTRO         = "89504ca4-c879-446f-a10e-f6c2da131d41";
    }

    /**
     * Characteristic UUIDs as strings; controller methods such as has and read take these strings
     * directly.
     */
    public interface Characteristics {
        String ERROR_NOTIFICATION          = "8d6bfa01-c14e-4079-96f5-57a5b136fbdc";
        String TEMPERATURE_PROBE           = "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6";
        String OLED_CONTROL                = "d48193b1-911e-4b27-90d4-395b28244fdf";

        String CALIBRATION_UV_VALUES       = "96b46f89-d953-48b6-9864-0d14c087dd8b";
        String UV_SCAN                     = "2857946e-162b-4e95-a332-2a3995cbc829";

        String CALIBRATION_GLOSS_VALUE     = "5357adb6-c11c-4c19-8bc0-a7c146003e5b";
        String GLOSS                       = "8acb159a-c4f2-484b-ad36-98cf214bf196";

        String CALIBRATION_CORRECTION_FACTOR = "5357adb6-c11c-4c19-8bc0-a7c146003e5a";
        String PREVIOUS_READING            = "7f8fbd65-f026-404f-a786-895b630edfb1";
        String SPECTRAL_SCAN               = "80db9d9a-6db9-43fa-ac23-c38062ef3c9e";
        String RAPID_SCAN                  = "cabdef65-e4a0-45b1-b27f-bfa291cfd03b";
        String COLOR_SCAN                  = "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2";
        String EMISSIVE_SPECTRAL_SCAN      = "ec4ca502-982a-4fc2-82ec-033e37ab4fe9";
        String SPECTRO_SCAN_COUNTS         = "baf9126c-68d0-413a-884f-d1da34bee3fc";
        String CONNECTION_CONFIRM          = "3a796671-b41b-4b54-a929-00f880c8833b";

        String TEMPERATURE_SCALE           = "9e744af0-747a-4539-b65f-e6b9aae53394";
        String FIRMWARE_VERSION            = "591eddc9-0ebe-4512-af25-b83ce44d24de";
        String MICRUIM_OS                  = "69183525-7ee4-4ae7-bbf1-8b27d238e881";
        String BUTTON                      = "4229bdb5-8b55-4c6f-9216-d71ab06f246a";
        String BUTTON_THERMA               = "48b34b0a-081f-46e7-b973-979908e0f681";
        String SERIAL                      = "06bee248-ac7e-439a-aa35-07a6a500750a";
        String BATTERY                     = "4aecb80d-0f0a-45d4-a2da-4796f114b8d3";
        String STATUS_CHARGING             = "9e60ce27-9f77-40f8-a916-2c0b5f606a68";
        String BATTERY_COEFF               = "ba77c0ef-38d8-4a32-a66c-81009ced859d";

        @Deprecated
        String OTA_DATA                    = "984227f3-34fc-4045-a5d0-2c581f81a153";
        @Deprecated
        String OTA_CONTROL                 = "f7bf3564-fb6d-4e53-88a4-5e37e0326063";
        @Deprecated
        String OTA1                        = "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0";
        @Deprecated
        String OTA2                        = "a8a52e81-5c93-4f8f-b18f-96bba3387bab";

        String TEMPERATURE                 = "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7";

        String PROBE_ICE_CALIBRATION       = "f3bb0f83-bba9-4cbe-9b81-5e4ce61832bf";
        String STREAM_REQUEST              = "d11e1160-6b54-4e92-ae41-d5686dff1514";
    }

    /**
     * Whether the CompanionDeviceManager API is to be used.
     *
     * @param context Context
     * @return <code>true</code> if <code>CompanionDeviceManager</code> is to be used, <code>false</code> otherwise.
     */
    public static boolean useCompanionDeviceAPI(Context context) {
        // CompanionDeviceManager exists only from API 26 (O). The feature flag must also be
        // present, so both checks must pass.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP);
    }

    /**
     * Check if the device has Bluetooth LE hardware.
     *
     * @param context Context
     * @return <code>true</code> if Bluetooth LE hardware exists else <code>false</code>.
     */
    public static boolean hasBluetoothHardware(Context context) {
        // Three checks in order: the BLE feature flag, then the system BluetoothManager, then its
        // adapter; any one failing means no usable hardware.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // no bluetooth
            return false;
        }

        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager == null) {
            // no bluetooth hardware
            return false;
        }

        BluetoothAdapter adapter = btManager.getAdapter();
        return adapter != null;
    }

    /**
     * Set once in onCreate and used by the scan methods; isBluetoothEnabled queries the system
     * service itself instead.
     */
    private BluetoothAdapter mBluetoothAdapter;

    // Binder so we can bind to the service from the UI.
    // Or else we have no access to the service from the UI.
    private final IBinder mBinder = new LocalBinder();

    // == local binder =======================================================================

    public class LocalBinder extends Binder {
        /**
         * Gives a caller bound in the same process direct access to this service instance.
         */
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    public boolean isBluetoothEnabled() {
        // Looks up the manager on each call, so it reports the current adapter state even if
        // mBluetoothAdapter was never set.
        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager == null) {
            // no bluetooth hardware
            return false;
        }

        BluetoothAdapter adapter = btManager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    // == define detectors and callbacks ======================================================

    @Override
    public void onCreate() {
        super.onCreate();

        // Hook into system services
        mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();

        try {
            // Registration failures are only logged, so the service still starts without automatic
            // disconnection on adapter shutdown.
            registerReceiver(mBtStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        } catch (Exception e) {
            Log.w("com.welnemex.therma", "Failed to register BT state receiver", e);
        }

        // Register all the known bluetooth callbacks
        registerGattCallbacks(new SpectroGattCallback(this, Devices.COLOR_MUSE_PRO, GattServices.COLOR_MUSE_PRO));
        // THERMA_3 and THERMA_3_LITE share one service UUID but are distinct device types, so each
        // needs its own callback for getCallback to find.
        registerGattCallbacks(new ThermaGattCallback(this, Devices.THERMA_3, GattServices.THERMA_3));
        registerGattCallbacks(new ThermaGattCallback(this, Devices.THERMA_3_LITE, GattServices.THERMA_3));
        registerGattCallbacks(new SpectroGattCallback(this, Devices.SPECTRO, GattServices.SPECTRO));
        registerGattCallbacks(new SpectroGattCallback(this, Devices.COLOR_MUSE_2, GattServices.COLOR_MUSE_2));
        registerGattCallbacks(new SpectroGattCallback(this, Devices.RADIUS_2, GattServices.RADIUS_2));
        registerGattCallbacks(new SpectroGattCallback(this, Devices.GEN_3, GattServices.GEN_3));
        registerGattCallbacks(new SpectroGattCallback(this, Devices.S45, GattServices.S45));
        registerGattCallbacks(new ColorMuseGattCallback(this, Devices.COLOR_MUSE, GattServices.COLOR_MUSE));
        registerGattCallbacks(new SpectroGattCallback(this, Devices.COLOR_MUSE_1_V6, GattServices.COLOR_MUSE_1_V6));

        // Register all the known detectors
        registerDetector(new InternalDetectors.ColorMuse());
        // General is added after ColorMuse, so newBluetoothDevice only falls back to it when
        // ColorMuse yields no type for a scan record.
        registerDetector(new InternalDetectors.General());

        // Service is created. Set the static accessor.
        OperationManager.setService(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            unregisterReceiver(mBtStateReceiver);
        } catch (Exception e) {
            Log.w("com.welnemex.therma", "Failed to unregister BT state receiver", e);
        }
        // Runs after the receiver is removed, so no adapter-state event can reach OperationManager
        // after it has shut down.
        OperationManager.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final BroadcastReceiver mBtStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent != null && intent.getAction() != null &&
                    BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra defaults to STATE_OFF, which handleBluetoothAdapterState treats
                // like a real shutdown and disconnects every device.
                int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                handleBluetoothAdapterState(adapterState);
            }
        }
    };

    void handleBluetoothAdapterState(int adapterState){
        if (adapterState == BluetoothAdapter.STATE_TURNING_OFF
                || adapterState == BluetoothAdapter.STATE_OFF) {
            // Snapshot of the keys, taken once and reused by both loops, so the operation check
            // sees exactly the devices that were disconnected.
            final List<BluetoothDevice> devices = new ArrayList<>(deviceMap.keySet());
            for (BluetoothDevice device : devices) {
                try {
                    // Each disconnect is wrapped separately, so one failing controller does not
                    // stop the others from being disconnected.
                    requireBle(device).disconnect(device);
                } catch (Exception e) {
                    Log.w("com.welnemex.therma", "Error disconnecting device " + device, e);
                }
            }

            // Only the running operation is completed, and only when its device was in the map;
            // operations on other devices are left alone.
            Operation runningOperation =  OperationManager.getCurrentOperation();
            if (runningOperation != null) {
                for (BluetoothDevice device : devices) {
                    if (runningOperation.getBluetoothDevice().equals(device)) {
                        OperationManager.operationComplete();

                        break;
                    }
                }
            }
        }
    }

    // == public interface ====================================================================

    private final List<DeviceFactory.Detector> mDetectors = new LinkedList<>();
    private final List<BluetoothGattCallback> mGattCallbacks = new LinkedList<>();
    /**
     * Keyed by BluetoothDevice, one controller per device; computeIfAbsent is used on insert so a
     * concurrent add never replaces an existing controller.
     */
    private final ConcurrentMap<BluetoothDevice, BlueGeckoController> deviceMap = new ConcurrentHashMap<>();

    public int getConnectedCount() {
        int count = 0;

        for (final BluetoothDevice device : deviceMap.keySet()) {
            // The entry can be removed between keySet and get on a concurrent map, hence the null
            // check before isConnected.
            BlueGeckoController controller = deviceMap.get(device);
            if (controller != null && controller.isConnected()) {
                count++;
            }
        }

        return count;
    }

    public List<BluetoothDevice> getConnectedDevices() {
        final List<BluetoothDevice> connectedDevices = new ArrayList<>();

        for (Map.Entry<BluetoothDevice, BlueGeckoController> entry : deviceMap.entrySet()) {
            BlueGeckoController controller = entry.getValue();
            if (controller != null && controller.isConnected()) {
                connectedDevices.add(entry.getKey());
            }
        }
        return connectedDevices;
    }

    public boolean isDeviceConnected(BluetoothDevice device) {
        BlueGeckoController controller = deviceMap.get(device);
        return controller != null && controller.isConnected();
    }

    public void connectDevice(BluetoothDevice device) {
        BlueGeckoController controller = deviceMap.get(device);
        if (controller != null) {
            controller.connect(this, device);
        }
    }

    public void disconnectDevice(BluetoothDevice device) {
        BlueGeckoController controller = deviceMap.get(device);
        if (controller != null) {
            controller.disconnect(device);
        }
    }

    /**
     * Sort a list of bluetooth devices by signal strength, strongest first.
     * @param devices list of devices
     * @throws IllegalArgumentException if a device has no controller
     */
    public void sortBySignalStrength(List<BluetoothDevice> devices) {
        // Each comparison looks up both controllers again, so every device in the list must
        // already be in deviceMap or the sort throws.
        Collections.sort(devices, (b1, b2) -> {
            BlueGeckoController ble1 = getBleDevice(b1);
            BlueGeckoController ble2 = getBleDevice(b2);

            if (ble1 == null || ble2 == null) {
                throw new IllegalArgumentException("unknown bluetooth device...");
            } else {
                // Arguments are swapped for descending order. Example: b1 at -40 and b2 at -70
                // gives compare(-70, -40) < 0, so b1 (stronger) sorts first.
                return Integer.compare(ble2.getRssiStrength(), ble1.getRssiStrength());
            }
        });
    }

    /**
     * An existing controller, its callback and its RSSI are kept. If getCallback throws for an
     * unregistered type, the exception propagates and no entry is added.
     */
    public void putBluetoothDevice(BluetoothDevice device, int deviceType) {
        // If the value does not already exist, create it.
        deviceMap.computeIfAbsent(device, key -> new BlueGeckoController(getCallback(deviceType)));
    }

    /**
     * Create a BLE device. To create a new paired device, call <code>connectDevice</code> after this call succeeds.
     *
     * @param result BLE Scanning ScanResult
     * @return <code>true</code> if the device is already known or has been added to the device map.
     */
    public boolean newBluetoothDevice(ScanResult result) {
        // A result without a scan record throws NullPointerException instead of returning false.
        ScanRecord scanRecord = Objects.requireNonNull(result.getScanRecord(), "ScanResult has no scan record");
        // Checked before the map lookup, so even an already known device returns false when this
        // advertisement carries no service UUIDs.
        if (scanRecord.getServiceUuids() == null) {
            return false;
        }

        BluetoothDevice device = result.getDevice();

        BlueGeckoController existing = deviceMap.get(device);
        if (existing != null) {
            // A known device only gets its RSSI refreshed; its detector, callback and advertising
            // packet stay as first created.
            existing.setRssiStrength(result.getRssi());
            return true;
        }

        // The name is read only with connect permission, since getName requires it from Android 12
        // on; otherwise an empty string is logged.
        Log.d("com.welnemex.therma", "bluetooth_device: "
                + ((checkSelfBleConnectPermission()) ? device.getName() : "") + " address: " + device.getAddress());

        // Detectors are tried in registration order and the first non-null device type wins; a
        // null type means that detector does not recognize the record.
        for (DeviceFactory.Detector detector : mDetectors) {
            Integer deviceType = detector.getDeviceType(scanRecord);
            if (deviceType != null) {
                deviceMap.computeIfAbsent(device,
                        key -> new BlueGeckoController(getCallback(deviceType), detector.getAdvertisingPacket(scanRecord),
                                result.getRssi()));

                return true;
            }
        }
        Log.d("com.welnemex.therma", "unrecognized device from scan record");
        return false;
    }

    public static List<ScanFilter> getDeviceScanFilters() {
        // THERMA_3 is not in this list, so these filters alone do not report devices advertising
        // only that service.
        String[] knownServiceIds = {
                GattServices.COLOR_MUSE,
                GattServices.COLOR_MUSE_PRO,
                GattServices.COLOR_MUSE_2,
                GattServices.GEN_3,
                GattServices.S45,
                GattServices.SPECTRO,
                GattServices.RADIUS_2,
        };

        List<ScanFilter> filterList = new ArrayList<>(knownServiceIds.length);

        // The platform reports a result matching any one filter in the list, so one filter per
        // UUID widens the scan rather than narrowing it.
        for (String knownServiceId : knownServiceIds) {
            final ScanFilter scanFilter = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(knownServiceId))
                    .build();
            filterList.add(scanFilter);
        }

        return filterList;
    }

    public boolean startLeScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        // The adapter must be present and enabled before getBluetoothLeScanner is called; a false
        // return tells the caller that no scan started.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        } else if (checkSelfBleScanPermission()) {
            // Before Android 12 checkSelfBleScanPermission is always true, so this branch is taken
            // whenever the adapter is on.
            mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, callback);
            return true;
        } else {
            Log.e("com.welnemex.therma", "missing BLUETOOTH_SCAN permission");
            return false;
        }
    }

    public void startLeScan(List<ScanFilter> filters, ScanCallback callback) {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return;
        }

        // Balanced power, a few advertisements per filter, aggressive matching; these settings
        // apply only through this overload.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build();

        // The boolean result is dropped, so callers of this overload cannot tell whether scanning
        // started.
        startLeScan(filters, settings, callback);
    }

    public void stopLeScan(ScanCallback callback) {
        // getBluetoothLeScanner is queried twice; stopping is skipped when the first call yields
        // no scanner.
        if (mBluetoothAdapter.getBluetoothLeScanner() == null) return;
        mBluetoothAdapter.getBluetoothLeScanner().stopScan(callback);
    }

    public boolean checkSelfBleConnectPermission() {
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only from API 31 (S), so
        // older releases are treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkSelfBleScanPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
    }

    public String getDeviceName(BluetoothDevice device) {
        // Returns the placeholder without connect permission; otherwise whatever getName gives
        // back, which may be null.
        return (checkSelfBleConnectPermission()) ? device.getName() : "UNKNOWN";
    }

    /**
     * gets the bluetooth controller for a bluetooth device.
     * @param device BluetoothDevice
     * @return null if there is no controller present for device
     */
    public BlueGeckoController getBleDevice(BluetoothDevice device) {
        return deviceMap.get(device);
    }

    /**
     * gets the bluetooth controller for a bluetooth device.
     * @param device BluetoothDevice
     * @throws NullPointerException if there is no controller present for device
     */
    public BlueGeckoController requireBle(BluetoothDevice device) {
        BlueGeckoController controller = deviceMap.get(device);
        // Used where a missing controller should fail fast, as in handleBluetoothAdapterState,
        // where the catch logs it per device.
        Objects.requireNonNull(controller, "Bluetooth device missing from map");
        return controller;
    }

    public void requestSignalStrength(BluetoothDevice device) {
        BlueGeckoController controller = deviceMap.get(device);
        if (controller == null) {
            return;
        }
        controller.requestRSSI();
    }

    public void refreshDevice(BluetoothDevice device) {
        BlueGeckoController controller = deviceMap.get(device);
        if (controller == null) {
            return;
        }
        // Reads are only queued for connected devices; an unconnected known device is skipped
        // entirely.
        if (!isDeviceConnected(device)) {
            return;
        }
        // Each read is issued only if the controller reports that characteristic, so devices
        // lacking it get no read request for it.
        if (hasCharacteristic(device, Characteristics.BATTERY_COEFF)) {
            controller.read(Characteristics.BATTERY_COEFF);
        }
        if (hasCharacteristic(device, Characteristics.FIRMWARE_VERSION)) {
            controller.read(Characteristics.FIRMWARE_VERSION);
        }
        if (hasCharacteristic(device, Characteristics.BATTERY)) {
            controller.read(Characteristics.BATTERY);
        }
        if (hasCharacteristic(device, Characteristics.STATUS_CHARGING)) {
            controller.read(Characteristics.STATUS_CHARGING);
        }
        // The serial number is not read here; a SerialReadEvent is posted on the default EventBus
        // for subscribers to handle.
        if(hasCharacteristic(device, Characteristics.SERIAL)){
            EventBus.getDefault().post(new SerialReadEvent(device));
        }
        // Connection confirm and RSSI are sent on every refresh, whatever characteristics the
        // device has.
        controller.sendConnectionConfirm();
        controller.requestRSSI();
        if (hasCharacteristic(device, Characteristics.SPECTRO_SCAN_COUNTS)) {
            controller.read(Characteristics.SPECTRO_SCAN_COUNTS);
        }
    }

    public boolean hasCharacteristic(BluetoothDevice device, String characteristicId) {
        BlueGeckoController controller = deviceMap.get(device);
        if (controller != null) {
            return controller.has(characteristicId);
        } else {
            return false;
        }
    }

    public void readCharacteristic(BluetoothDevice device, final String uuid) {
        BlueGeckoController controller = deviceMap.get(device);
        if (controller != null) {
            controller.read(uuid);
        }
    }

    public void writeCharacteristic(BluetoothDevice device, String characteristicId, String value) {
        BlueGeckoController controller = deviceMap.get(device);
        if (controller != null) {
            // Encoded as US-ASCII; Java replaces each unmappable character with '?', so a
            // non-ASCII string is written with one byte per character.
            byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
            controller.write(characteristicId, bytes, 0, bytes.length);
        }
    }

    public void writeCharacteristic(BluetoothDevice device, String characteristicId, byte[] data) {
        BlueGeckoController controller = deviceMap.get(device);
        if (controller != null) {
            // The whole array is written from offset 0; a null array throws before write is
            // called.
            controller.write(characteristicId, data, 0, data.length);
        }
    }

    public void unregisterGattCallbacks(BluetoothGattCallback callback) {
        mGattCallbacks.remove(callback);
    }

    /**
     * Callbacks stay in insertion order, and getCallback returns the first whose type matches, so
     * an earlier callback shadows a later one of the same type.
     */
    public void registerGattCallbacks(BluetoothGattCallback callback) {
        mGattCallbacks.add(callback);
    }

    public void unregister(DeviceFactory.Detector detector) {
        mDetectors.remove(detector);
    }

    public void registerDetector(DeviceFactory.Detector detector) {
        mDetectors.add(detector);
    }

    /**
     * Returns the live list rather than a copy, so caller changes affect detection in
     * newBluetoothDevice.
     */
    public List<DeviceFactory.Detector> getDetectors() {
        return mDetectors;
    }

    public List<BluetoothGattCallback> getCallbacks() {
        return mGattCallbacks;
    }

    /**
     * Called whenever a controller is created, so the device type's callback must be registered
     * before that device is added to the map.
     */
    private BluetoothGattCallback getCallback(Integer deviceType) {
        for (BluetoothGattCallback cb : mGattCallbacks) {
            // Get the first callback that matches the type.
            if (cb.getDeviceType() == deviceType) {
                return cb;
            }
        }

        // Thrown for a type with no registered callback; inside computeIfAbsent this leaves the
        // map unchanged.
        throw new RuntimeException("Device not supported (missing creator). Did you forget to register the device type in the DeviceFactory.");
    }
}
