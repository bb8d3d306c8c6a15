/*
 * Bridges a Bluetooth LE color instrument to JavaScript as a React Native native module: bridge
 * methods either settle a Promise or emit named events through Utility.sendEvent and
 * Utility.sendErrorEvent. Connecting runs either through a plain LE scan that matches one address
 * (connectTo) or through a LowPowerSearchAndConnect task, and both end in onDeviceReady, which
 * wires button and disconnect callbacks and emits didPeripheralConnect. Two fields hold shared
 * state: discoveryCallback marks the one scan this module may run at a time and is shared by
 * discoverPeripherals and connectTo, and lowPowerSearchTask tracks a running low-power search.
 * Methods that act on an instrument first look up the connected peripheral and reject with code
 * "9900" when there is none.
 */
package com.welnemex;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WindowFocusChangeListener;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.welnemex.bluetooth.BatchableInstrument;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.bluetooth.DeviceConnectionListener;
import com.welnemex.bluetooth.OnButtonPressListener;
import com.welnemex.bluetooth.OnColorCaptureListener;
import com.welnemex.bluetooth.OnDisconnectListener;
import com.welnemex.bluetooth.ScanCount;
import com.welnemex.bluetooth.SpectroColorInstrument;
import com.welnemex.bluetooth.SpectroInfo;
import com.welnemex.bluetooth.VerificationCheckResult;
import com.welnemex.color.ColorScan;
import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.VariableException;
import com.welnemex.util.VariableUtil;
import com.welnemex.util.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Implements the instrument listener interfaces itself, so button presses, disconnects and
 * connection state changes from the SDK arrive here and are forwarded to JavaScript as events.
 */
public class ColorInstrumentModule extends ReactContextBaseJavaModule implements OnButtonPressListener, OnDisconnectListener, DeviceConnectionListener {
  /**
   * Package-private so other classes in this package can log under the same tag.
   */
  static final String SDK_TAG = "Variable-SDK";

  @Override
  public String getName() {
    // JavaScript looks this module up under this name, so changing it breaks the lookup on the JS
    // side.
    return "Colorimeter";
  }

  /**
   * Shared request code for the location settings screen and the Bluetooth enable dialog; the
   * enable listener ignores results with any other code.
   */
  private static final int ENABLE_REQUEST = 1000;


  public ColorInstrumentModule(ReactApplicationContext context) {
    super(context);
  }

  @Nullable
  private BluetoothAdapter getBluetoothAdapter() {
    // Null when the system has no Bluetooth service, which callers treat as a missing adapter.
    BluetoothManager systemService = (BluetoothManager) getReactApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
    return systemService != null ? systemService.getAdapter() : null;
  }

  private BluetoothManager getBluetoothManager() {
    return (BluetoothManager) getReactApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
  }

  /**
   * @return {@code null} if no connected {@link ColorInstrument} or {@link Variable} was not initialized.
   */
  @Nullable
  private ColorInstrument getConnectedColorimeter() {
    // A NullPointerException here means the SDK singleton or its connection manager is absent;
    // returning null makes callers report "not connected" rather than crash.
    try {
      return Variable.instance().getConnectionManager().getConnectedPeripheral();
    } catch (NullPointerException e) {
      Log.wtf(SDK_TAG, "do not ignore this error. caught null pointer. sdk is not initialized");
      return null;
    }
  }

  @ReactMethod
  public void requestLocationON(Promise locationServicesPromise) {
    // Without an activity the settings screen cannot be opened, so the promise resolves true
    // without checking the providers.
    Activity activity = getCurrentActivity();
    if (activity == null) {
      locationServicesPromise.resolve(true);
      return;
    }

    // The result of this activity is not read through onActivityResult; the focus listener below
    // detects the return from the settings screen instead.
    activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ENABLE_REQUEST);

    // The first focus change, when the settings screen takes focus, only records the state; the
    // next time the window gains focus the providers are checked, e.g. events false then true
    // resolve on the second one.
    getReactApplicationContext().addWindowFocusChangeListener(new WindowFocusChangeListener() {
      private Boolean previousFocusState = null;

      @Override
      public void onWindowFocusChange(boolean hasFocus) {
        ReactApplicationContext reactContext = getReactApplicationContext();
        Log.d(SDK_TAG, " window changed focus " + hasFocus);
        // previousFocusState is null only for the first event, so that event can never resolve the
        // promise.
        if (previousFocusState != null && hasFocus) {
          LocationManager lm = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);

          // Either the GPS or the network provider being on counts as enabled.
          boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
          locationServicesPromise.resolve(gpsEnabled);

          // Removing the listener after resolving keeps later focus changes from touching an
          // already settled promise.
          reactContext.removeWindowFocusChangeListener(this);
        }
        previousFocusState = hasFocus;
      }
    });
  }

  @ReactMethod
  public void enableBluetooth(Promise promise) {
    BluetoothAdapter adapter = getBluetoothAdapter();
    // A device without a Bluetooth adapter is rejected through rejectPromise with the
    // adapter-missing code.
    if (adapter == null) {
      Log.d(SDK_TAG, "No bluetooth support");
      rejectPromise(promise, VariableException.BLUETOOTH_ADAPTER_MISSING);
      return;
    }

    if (!adapter.isEnabled()) {
      if (getCurrentActivity() == null) {
        promise.reject("8000", "Current activity not available");
      } else {
        // The listener settles the promise from the enable dialog's result: RESULT_OK resolves
        // "enabled", anything else rejects with "8001".
        ActivityEventListener listener = new ActivityEventListener() {
          @Override
          public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent intent) {
            if (requestCode != ENABLE_REQUEST) {
              return;
            }

            if (resultCode == Activity.RESULT_OK) {
              promise.resolve("enabled");
            } else {
              promise.reject("8001", "User refused to enable");
            }

            // Removed after the first matching result, so each enableBluetooth call works with its
            // own listener.
            getReactApplicationContext().removeActivityEventListener(this);
          }

          @Override
          public void onNewIntent(Intent intent) {
          }
        };
        // Registered before the dialog is started so its result cannot arrive with no listener in
        // place.
        getReactApplicationContext().addActivityEventListener(listener);

        // From API 31 on, BLUETOOTH_CONNECT must be granted before the enable request is sent. On
        // that path only the permission is requested, so the enable prompt is not shown from this
        // call: the listener is removed and the promise rejected, and the caller asks again.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && getReactApplicationContext().checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(
            getCurrentActivity(),
            new String[]{Manifest.permission.BLUETOOTH_CONNECT},
            500
          );
          getReactApplicationContext().removeActivityEventListener(listener);
          rejectPromise(promise, VariableException.MISSING_ANDROID_PERMISSION);
        } else
          getCurrentActivity().startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_REQUEST);
      }
    } else {
      // An adapter that is already on resolves at once without showing any dialog.
      promise.resolve("enabled");
    }
  }

  @ReactMethod
  public void setBleScanFilteringEnabled(boolean enabled) {
    // A static setter on ConnectionManager, so the setting is not tied to this module instance.
    ConnectionManager.setBleScanFilteringEnabled(enabled);
  }

  /**
   * Non-null while a scan started here is running; discoverPeripherals refuses to start while it
   * is set, and stopDiscovery and the connect callback clear it.
   */
  @Nullable
  private ScanCallback discoveryCallback;

  @ReactMethod
  public void discoverPeripherals(ReadableMap args) {
    // Reads the static SDK instance on VariableColorModule; when it is null an error event with
    // code 10 is sent instead of throwing.
    if (VariableColorModule.variable == null) {
      Utility.sendErrorEvent(getReactApplicationContext(), new VariableException(10, "sdk-not-initialized"));
      return;
    }

    // Makes this module the reconnection listener, so state changes and ready events from
    // reconnects reach the handlers below.
    Variable.instance().getConnectionManager().setOnReconnectionListener(this);

    // The low-power path hands off to LowPowerSearchAndConnect and returns before the adapter
    // checks and the plain scan; requireNonNull throws if the map or its peripheral_id is missing.
    if (args.hasKey("low_power_scan")) {
      String address = Objects.requireNonNull(args.getMap("low_power_scan")).getString("peripheral_id");
      if (lowPowerSearchTask != null) {
        // A repeated request for the address already being searched is ignored, while a different
        // address cancels the running task first.
        if (lowPowerSearchTask.getBluetoothAddress().equals(address)) {
          Log.d(SDK_TAG, "ignoring new lower power search requests as it is for a device already being searched for");
          return;
        }
        lowPowerSearchTask.cancel();
      }
      lowPowerSearchTask = LowPowerSearchAndConnect.start(this, Objects.requireNonNull(address));
      return;
    }

    BluetoothAdapter adapter = getBluetoothAdapter();
    if (adapter == null) {
      Utility.sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_ADAPTER_MISSING);
      return;
    }
    if (!adapter.isEnabled()) {
      Utility.sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_DISABLED);
      return;
    }
    // A second discovery while one runs is reported with error 8996 instead of restarting the
    // scan.
    if (discoveryCallback != null) {
      Utility.sendErrorEvent(getReactApplicationContext(), new VariableException(8996, "discovery-already-in-progress"));
      return;
    }

    // Only the presence of "devices" is checked; without it no scan starts and no event is sent.
    ReadableArray nameArray = args.getArray("devices");
    if (nameArray != null) {
      discoveryCallback = new ScanCallback() {
        // Collects the distinct devices seen during this scan, so each event carries the full list
        // found so far, not only the newest device.
        List<BluetoothDevice> devices = new ArrayList<>();

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
          super.onScanResult(callbackType, result);

          Variable instance = VariableColorModule.variable;
          if (instance == null) {
            Log.d(SDK_TAG, "ignoring onScan sdk not initialized");
            return;
          }

          ConnectionManager manager = instance.getConnectionManager();
          // Results the LE service does not accept as a new device are dropped without an event.
          if (!manager.getBluetoothLEService().newBluetoothDevice(result)) return;
          // Further advertisements from a device already listed produce no new event.
          if (devices.contains(result.getDevice())) return;
          devices.add(result.getDevice());

          // The list is re-sorted by signal strength on every accepted result before the event is
          // built.
          manager.getBluetoothLEService().sortBySignalStrength(devices);

          WritableArray dev = Arguments.createArray();
          for (BluetoothDevice device : devices) {
            WritableMap peripheral = JSONUtility.convert(manager, device);
            // A device that cannot be converted is left out of this event but stays in the list
            // and is tried again on the next event.
            if (peripheral == null) {
              Log.d(SDK_TAG, "discovery ignored" + result.getDevice().getAddress());
              continue;
            }
            dev.pushMap(peripheral);
          }
          WritableMap arg = Arguments.createMap();
          arg.putArray("devices", dev);

          Utility.sendEvent(getReactApplicationContext(), "didDiscoverPeripheral", arg);
        }

        @Override
        public void onScanFailed(int errorCode) {
          super.onScanFailed(errorCode);
          // Scan failures surface as a discovery error event carrying the platform error code.
          Utility.sendErrorEvent(getReactApplicationContext(), new BluetoothDiscoveryException(errorCode));
        }
      };
      // A null filter list reports every advertiser, so all filtering happens in the callback;
      // balanced mode with few, aggressively matched advertisements trades speed against power
      // use.
      ScanSettings.Builder b = new ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
        .setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);


      // If the scan permission is missing, the error event is sent and discoveryCallback is
      // cleared, since no scan started; a later call can discover once it is granted.
      if (checkSelfBleScanPermission()) {
        adapter.getBluetoothLeScanner().startScan(null, b.build(), discoveryCallback);
      } else {
        discoveryCallback = null;
      }
    }
  }

  /**
   * Below API 31 this always returns true; from API 31 on it needs BLUETOOTH_SCAN, and on false it
   * has already sent the missing-permission error event, so callers send none of their own.
   */
  private boolean checkSelfBleScanPermission() {
    boolean hasPermission = true;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
      && ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
      hasPermission = false;
    }
    if (!hasPermission)
      Utility.sendErrorEvent(getReactApplicationContext(), VariableException.MISSING_ANDROID_PERMISSION);
    return hasPermission;
  }


  @ReactMethod
  public void stopDiscovery() {
    // Returns quietly when the SDK is uninitialized or no scan is running, which lets haltConnect
    // and connectTo call it whatever the state.
    if (VariableColorModule.variable == null)
      return;
    if (discoveryCallback == null)
      return;

    BluetoothAdapter adapter = getBluetoothAdapter();
    if (adapter == null) {
      Utility.sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_ADAPTER_MISSING);
      return;
    }
    if (!adapter.isEnabled()) {
      Utility.sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_DISABLED);
      return;
    }

    // Stopping a scan needs the same permission as starting one; the callback is cleared only
    // after stopScan has been called.
    if (checkSelfBleScanPermission()) {
      adapter.getBluetoothLeScanner().stopScan(discoveryCallback);
      discoveryCallback = null;
    }
  }

  /**
   * Set while a low-power search runs; cleared by connectTo, haltConnect and onDeviceReady.
   */
  @Nullable
  private LowPowerSearchAndConnect lowPowerSearchTask;

  /**
   * Scans for the given address and connects on the first matching result; failures are sent as
   * error events rather than returned.
   */
  @ReactMethod
  public void connectTo(String peripheralID, boolean autoConnect) {
    if (VariableColorModule.variable == null) {
      Utility.sendErrorEvent(getReactApplicationContext(), new VariableException(10, "sdk-not-initialized"));
      return;
    }
    Variable.instance().getConnectionManager().setOnReconnectionListener(this);

    if (lowPowerSearchTask != null) {
      // A direct connect to the address the low-power task is already connecting to is ignored;
      // any other address cancels that task.
      if (peripheralID.equals(lowPowerSearchTask.getBluetoothAddress())) {
        Log.d(SDK_TAG, "ignoring direct connect request. [reason: bluetooth address provided is already being connected to from low_power_search_and_connect call]");
        return;
      }
      lowPowerSearchTask.cancel();
      lowPowerSearchTask = null;
    }

    BluetoothAdapter adapter = getBluetoothAdapter();
    if (adapter == null) {
      Utility.sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_ADAPTER_MISSING);
      return;
    }
    if (!adapter.isEnabled()) {
      Utility.sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_DISABLED);
      return;
    }


    // A running discovery is stopped so discoveryCallback can hold this connect scan instead.
    if (discoveryCallback != null) {
      stopDiscovery();
    }

    discoveryCallback = new ScanCallback() {
      @Override
      public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        Variable instance = VariableColorModule.variable;
        if (instance == null) {
          Log.d(SDK_TAG, "ignoring onScan sdk not initialized");
          return;
        }

        BluetoothDevice device = result.getDevice();
        // Results from other addresses are logged and skipped, and the scan keeps running until
        // the expected address appears.
        if (!device.getAddress().equals(peripheralID)) {
          Log.d(SDK_TAG, "com.welnemex.therma [ColorInstrumentModule.onScanResult] found peripheral, but did not match expected address" + device.getAddress() + " but expected" + peripheralID);
          return;
        }

        Log.d(SDK_TAG, "onScanResult now connecting to device " + peripheralID);

        if (checkSelfBleScanPermission()) {
          // The scan stops on the first match before connecting, and discoveryCallback is
          // cleared so a later discovery can scan.
          adapter.getBluetoothLeScanner().stopScan(this);
          // Cleared only if the field still points at this callback, so a scan started by a later
          // call keeps its own callback.
          if (discoveryCallback == this) {
            discoveryCallback = null;
          }
        }

        // As on the low-power path, the result is registered with the LE service, which only
        // connects devices it knows.
        instance.getConnectionManager().getBluetoothLEService().newBluetoothDevice(result);

        // The connection reports back through a wrapper that delegates to this module's own
        // handlers; connect errors become error events.
        Variable.instance().getConnectionManager().connect(result.getDevice(), new DeviceConnectionListener() {
          @Override
          public void onStateChange(int previousState, int currentState, Object data) {
            ColorInstrumentModule.this.onStateChange(previousState, currentState, data);
          }

          @Override
          public void onDeviceReady(ColorInstrument device) {
            ColorInstrumentModule.this.onDeviceReady(device);

          }
        }, (e) -> Utility.sendErrorEvent(getReactApplicationContext(), e));
      }

      @Override
      public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        Utility.sendErrorEvent(getReactApplicationContext(), new BluetoothDiscoveryException(errorCode));
      }
    };
    ScanSettings.Builder b = new ScanSettings.Builder()
      .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
      .setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
      .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);

    // If the permission is missing, no scan runs and the slot is freed so a later call can start
    // one.
    if (checkSelfBleScanPermission()) {
      adapter.getBluetoothLeScanner().startScan(null, b.build(), discoveryCallback);
    } else {
      discoveryCallback = null;
    }
  }

  @ReactMethod
  public void haltConnect() {
    // Stops the plain scan, cancels a low-power search and stops a multi-connect; each step does
    // nothing when its activity is not running.
    stopDiscovery();
    if (lowPowerSearchTask != null) {
      lowPowerSearchTask.cancel();
      lowPowerSearchTask = null;
    }
    if (VariableColorModule.variable != null) {
      VariableColorModule.variable.getConnectionManager().multiConnectStop();
    }
  }

  @ReactMethod
  public void disconnect(Promise promise) {
    ColorInstrument peripheral = getConnectedColorimeter();
    if (peripheral == null) {
      promise.reject("9900", "not connected");
      return;
    }
    // The listener set here clears both device listeners and then resolves null once the device
    // reports the disconnect.
    peripheral.setDisconnectListener(device -> {
      peripheral.setDisconnectListener(null);
      peripheral.setButtonPressListener(null);
      promise.resolve(null);
    });
    peripheral.disconnect();
  }

  @ReactMethod
  public void isConnected(Callback callback) {
    // Invokes the callback with a single boolean.
    callback.invoke(getConnectedColorimeter() != null);
  }

  @ReactMethod
  public void getDeviceInfo(Promise promise) {
    final ColorInstrument device = getConnectedColorimeter();
    if (device == null) {
      promise.reject("9900", "not connected");
      return;
    }
    getDeviceInfo(promise, device);
  }

  /**
   * Fills the static fields at once, then asks for battery and charging state in turn; the map is
   * delivered only inside the innermost callback, so the promise or event waits on both replies.
   */
  private void getDeviceInfo(@Nullable Promise promise, ColorInstrument device) {
    WritableMap args = Arguments.createMap();
    args.putString("serial", device.getSerial());
    args.putString("peripheral_id", device.getPeripheral().getAddress());
    // replace removes every "v", e.g. "v1.2" becomes "1.2".
    args.putString("firmware_version", device.getFirmwareText(getReactApplicationContext()).replace("v", ""));
    args.putString("model", device.getModel());

    // Description, version and name are parsed from the serial string, not read from the device.
    Version info = SpectroInfo.parseAnnVersion(device.getSerial());

    WritableMap map = Arguments.createMap();
    map.putString("descr", info.getDescription());
    map.putString("version", info.getVersion());
    map.putString("name", info.getName());

    args.putMap("device_info", map);

    // The batch field appears only for instruments that implement BatchableInstrument.
    if (device instanceof BatchableInstrument) {
      String batch = ((BatchableInstrument) device).getBatch();
      args.putString("batch", batch);
    }
    // Scan counts are optional and are written as doubles because the bridge map has no long type.
    if (device.getScanCounts() != null) {
      ScanCount scanCount = device.getScanCounts();
      args.putDouble("scan_count", scanCount.getLifetimeScanCount());
      args.putDouble("last_cal_scan_count", scanCount.getLastCalibrationScanCount());
    }
    device.requestBattery((sender, batteryLevelPercent, batteryLevelVoltage) -> {
      args.putInt("battery_level", batteryLevelPercent);
      args.putDouble("battery_voltage", batteryLevelVoltage);
      device.requestChargingIndication((s, isCharged, isCharging) -> {
        args.putBoolean("is_charged", isCharged);
        args.putBoolean("is_charging", isCharging);

        // without a promise the info is sent as the connect event
        if (promise != null)
          promise.resolve(args);
        else
          Utility.sendEvent(getReactApplicationContext(), "didPeripheralConnect", args);
      });
    });
  }

  @ReactMethod
  public void setKeepAlive(boolean keepAlive) {
    // Does nothing when no instrument is connected.
    if (getConnectedColorimeter() != null)
      getConnectedColorimeter().setKeepAlive(keepAlive);
  }

  @ReactMethod
  public void computeVerificationScans(ReadableArray scans, Promise promise) {
    if (getConnectedColorimeter() == null) {
      promise.reject("9900", "not_connected");
      return;
    }

    // Each JS map is flattened to plain Java maps, serialized with Gson and parsed by
    // ColorScan.create; an empty array passes an empty list.
    List<ColorScan> converted = new ArrayList<>();

    Gson g = new Gson();
    for (int i = 0; i < scans.size(); i++) {
      ReadableMap scan = scans.getMap(i);
      Map<String, Object> deconstructed = JSONUtility.recursivelyDeconstructReadableMap(scan);
      converted.add(ColorScan.create(g.toJson(deconstructed)));
    }
    // Runs synchronously, and each result is converted back to a bridge map in the order the
    // collection yields them.
    Collection<VerificationCheckResult<ColorScan>> results = getConnectedColorimeter().computeVerificationScans(converted);
    WritableArray result = Arguments.createArray();
    for (VerificationCheckResult r : results) {
      result.pushMap(JSONUtility.convert(r.toMap()));
    }

    promise.resolve(result);
  }

  @ReactMethod
  public void setCalibration(ReadableArray array, Promise promise) {
    if (getConnectedColorimeter() == null) {
      promise.reject("9900", "not_connected");
      return;
    }

    // Scans are converted the same way as for verification before being sent as calibration scans.
    List<ColorScan> converted = new ArrayList<>();

    Gson g = new Gson();
    for (int i = 0; i < array.size(); i++) {
      ReadableMap scan = array.getMap(i);
      Map<String, Object> deconstructed = JSONUtility.recursivelyDeconstructReadableMap(scan);
      converted.add(ColorScan.create(g.toJson(deconstructed)));
    }

    // The completion callback rejects on a non-null error and otherwise resolves null.
    getConnectedColorimeter().setCalibrationScans(converted, (s, e) -> {
      if (e != null) {
        rejectPromise(promise, e);
        return;
      }
      promise.resolve(null);
    });
  }

  @ReactMethod
  public void recompute(ReadableMap map, Promise promise) {
    if (getConnectedColorimeter() == null) {
      promise.reject("9900", "not_connected");
      return;
    }
    // only the spectro family recomputes a scan
    if (!(getConnectedColorimeter() instanceof SpectroColorInstrument)) {
      rejectPromise(promise, VariableException.INCOMPATIBLE_MODE);
      return;
    }
    Gson g = new Gson();
    // The scan map goes through the same Gson round trip into a ColorScan before being recomputed.
    String json = g.toJson(JSONUtility.recursivelyDeconstructReadableMap(map));

    ((SpectroColorInstrument) getConnectedColorimeter()).recompute(ColorScan.create(json), new OnColorCaptureListener() {
      @Override
      public void onColorCapture(ColorInstrument sender, ColorScan s) {
        WritableMap args = JSONUtility.convert(s.toMap());
        promise.resolve(args);
      }

      @Override
      public void onSpectrumCapture(ColorInstrument sender, ColorScan s) {
        WritableMap args = JSONUtility.convert(s.toMap());
        promise.resolve(args);
      }
    }, (e) -> {
      rejectPromise(promise, e);
    });
  }

  @ReactMethod
  public void requestColorScan(ReadableMap args, Promise promise) {
    if (getConnectedColorimeter() == null) {
      promise.reject("9900", "not_connected");
      return;
    }

    // Color and spectrum captures are resolved the same way, so the caller gets the map of
    // whatever kind of scan the device returns.
    OnColorCaptureListener listener = new OnColorCaptureListener() {
      @Override
      public void onColorCapture(ColorInstrument sender, ColorScan s) {
        WritableMap args = JSONUtility.convert(s.toMap());
        promise.resolve(args);
      }

      @Override
      public void onSpectrumCapture(ColorInstrument sender, ColorScan s) {
        WritableMap args = JSONUtility.convert(s.toMap());
        promise.resolve(args);
      }
    };

    // Scan errors reject through rejectPromise, which substitutes a default when the message is
    // null.
    getConnectedColorimeter().requestColorScan(listener, (e) -> {
      rejectPromise(promise, e);
    });
  }

  @ReactMethod
  public void requestCalibrationScan(Promise promise) {
    if (getConnectedColorimeter() == null) {
      promise.reject("9900", "not_connected");
      return;
    }

    getConnectedColorimeter().requestCalibration(new OnColorCaptureListener() {

      @Override
      public void onColorCapture(ColorInstrument sender, ColorScan s) {
        WritableMap args = JSONUtility.convert(s.toMap());
        promise.resolve(args);
      }

      @Override
      public void onSpectrumCapture(ColorInstrument sender, ColorScan s) {
        WritableMap args = JSONUtility.convert(s.toMap());
        promise.resolve(args);
      }
    }, (e) -> {
      // Rejects directly with the error's code and message, without the null-message default that
      // rejectPromise supplies.
      promise.reject(String.valueOf(e.getCode()), e.getMessage());
    });
  }

  @ReactMethod
  public void checkIsCalibrated(Promise promise) {
    if (getConnectedColorimeter() == null) {
      promise.reject("9900", "not_connected");
      return;
    }

    Log.d(SDK_TAG, "isCalibrated " + getConnectedColorimeter().isCalibrated());
    // The calibration flag is read from the instrument again here rather than reusing the logged
    // value.
    promise.resolve(getConnectedColorimeter().isCalibrated());
  }

  @Override
  public void onDeviceReady(ColorInstrument device) {
    // Called on every finished connect, plain, low-power or reconnect; it ends the low-power
    // search, wires button and disconnect callbacks, and emits didPeripheralConnect through
    // getDeviceInfo with no promise.
    lowPowerSearchTask = null;
    device.setButtonPressListener(this);
    device.setDisconnectListener(this);
    getDeviceInfo(null, device);
  }

  @Override
  public void onStateChange(int previousState, int currentState, Object data) {
    // state 5 repeats with a progress percentage; only every 10% is forwarded
    if (previousState == currentState && currentState == 5 && ((int) data) % 10 != 0) {
      Log.d(SDK_TAG, "skipping " + data + "% ");
      return;
    }
    WritableMap map = Arguments.createMap();
    map.putInt("previous_state", previousState);
    map.putInt("current_state", currentState);
    // A repeated state 2 carries the count of discovered devices in data.
    if (previousState == 2 && currentState == 2) {
      map.putInt("discoveredCount", (int) data);
    }
    if (previousState == currentState && currentState == 5) {
      map.putInt("calibrationFetchProgress", (int) data);
    }

    // Each state change that passes the filter becomes one connectionDidChangeState event.
    Utility.sendEvent(getReactApplicationContext(), "connectionDidChangeState", map);
  }

  /**
   * Empty because React Native's NativeEventEmitter calls addListener and removeListeners on
   * native modules; events are sent whatever the listener count.
   */
  @ReactMethod
  public void addListener(String eventName) {
  }

  @ReactMethod
  public void removeListeners(Integer count) {
  }

  @Override
  public void onButtonPress(ColorInstrument sender) {
    // The button event carries the serial and the firmware text with its "v" kept, unlike
    // getDeviceInfo.
    Log.d(SDK_TAG, "onButtonPress inside java");
    WritableMap map = Arguments.createMap();

    map.putString("serial", sender.getSerial());
    map.putString("firmware_version", sender.getFirmwareText(getReactApplicationContext()));

    Utility.sendEvent(getReactApplicationContext(), "didPressButton", map);
  }

  @Override
  public void onDisconnect(BluetoothDevice device) {
    // The disconnect event carries the address and a serial parsed from the BluetoothDevice
    // itself, since the instrument may no longer be available.
    final WritableMap args = Arguments.createMap();
    args.putString("peripheral_id", device.getAddress());
    args.putString("serial", VariableUtil.parseSerial(device));
    Utility.sendEvent(getReactApplicationContext(), "didPeripheralDisconnect", args);
  }

  /**
   * Sends the numeric code as a string and replaces a null message with "no error message" so
   * JavaScript always gets text.
   */
  private static void rejectPromise(Promise promise, VariableException e) {
    String message = e.getMessage();
    if (message == null)
      message = "no error message";

    promise.reject(String.valueOf(e.getCode()), message);
  }
}
