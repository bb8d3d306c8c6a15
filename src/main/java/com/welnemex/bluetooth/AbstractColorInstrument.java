/*
 * Base for connected color instruments: the static factory picks a concrete subclass from a
 * numeric device type, and each instance wraps one BluetoothDevice plus the shared
 * BluetoothLeService. Construction starts a keep-alive loop and registers the instance on the
 * default EventBus. Reads are started through the service, and replies come back as bus events.
 * Each event is filtered by device address and handed to a single stored listener for its kind,
 * which is cleared after one callback. A disconnect event for the device unregisters the instance.
 * Calibration runs asynchronously in performCalibration and is reported through
 * notifyCalibrationResult.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.color.ColorScan;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.SignalStrengthReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.FirmwareReadEvent;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.VariableUtil;

import io.realm.Realm;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The common abstract class for devices to be inherited from.
 * To create an instance of this class from a connected peripheral,
 * call the {@link #create(BluetoothDevice, BluetoothLeService, int)} method.
 */
public abstract class AbstractColorInstrument implements ColorInstrument, BatchableInstrument {
    /**
     * Shared with subclasses; the read requests, the connection check and disconnect here all go
     * through this service.
     */
    protected final BluetoothLeService bleService;
    private final BluetoothDevice bluetoothDevice;
    /**
     * Last firmware event seen for this device; while it is null, getFirmwareText returns the
     * placeholder text.
     */
    private FirmwareReadEvent firmwareEvent;
    /**
     * Non-null while keep-alive is enabled; setKeepAlive uses it as its on/off flag.
     */
    private KeepAliveHandler keepAliveHandler;
    private OnButtonPressListener buttonListener;
    /**
     * Pending one-shot battery callback; it is cleared after it fires, and a new request made
     * before the reply overwrites it.
     */
    private OnBatteryLevelCaptureListener batteryListener;
    /**
     * Raw BiConsumer given this instance and the RSSI; it is one-shot like the battery and
     * charging listeners.
     */
    private BiConsumer signalStrengthListener;
    private OnChargingIndicationListener chargingListener;
    /**
     * Last reported voltage rounded to six decimals; -1 until the first BatteryVoltageReadEvent
     * for this device, and updated even when no battery listener is waiting.
     */
    protected float batteryVoltage = -1;
    private OnDisconnectListener disconnectListener;
    /**
     * Set by notifyCalibrationResult: true after a calibration that reported no exception, false
     * after one that did.
     */
    protected boolean calibrationOk;

    /**
     * Starting keep-alive and registering on the bus here means an instance receives events from
     * construction until a disconnect event for its device unregisters it.
     */
    AbstractColorInstrument(BluetoothDevice device, BluetoothLeService bleService) {
        this.bluetoothDevice = device;
        this.bleService = bleService;
        this.setKeepAlive(true);
        EventBus.getDefault().register(this);
    }

    /**
     * Maps a numeric device type to a concrete instrument; several types share the
     * SpectroDevice class. Unknown values throw.
     */
    public static AbstractColorInstrument create(
            BluetoothDevice device,
            BluetoothLeService bleService,
            int deviceType
    ) {
        // Each branch calls a subclass constructor, so the returned instance is already registered
        // on the event bus with keep-alive running.
        switch (deviceType) {
            case BlueGeckoController.Devices.COLOR_MUSE:
                return new CalibratedDevice(device, bleService);
            case BlueGeckoController.Devices.SPECTRO:
                return new ModelDevice(device, bleService);
            case BlueGeckoController.Devices.COLOR_MUSE_PRO:
                return new SpectroDeviceController(device, bleService);
            case BlueGeckoController.Devices.COLOR_MUSE_2:
            case BlueGeckoController.Devices.GEN_3:
            case BlueGeckoController.Devices.S45:
                return new SpectroDevice(device, bleService);
            case BlueGeckoController.Devices.RADIUS_2:
                return new LeDevice(device, bleService);
            case BlueGeckoController.Devices.COLOR_MUSE_1_V6:
                return new ScanCountDevice(device, bleService);
            default:
                throw new IllegalArgumentException("invalid variable device type");
        }
    }

    abstract void connect(String serial, DeviceConnectionListener listener, OnErrorListener errListener);

    /**
     * Static, so it holds no reference to the instrument: the device travels in the message
     * Bundle, the service in obj and the repeat interval in arg1.
     */
    private static class KeepAliveHandler extends Handler {

        public KeepAliveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The key is the standard BluetoothDevice.EXTRA_DEVICE string, matching what
            // setKeepAlive puts in the Bundle.
            BluetoothDevice device = msg.getData().getParcelable("android.bluetooth.device.extra.DEVICE");
            if (device == null) {
                Log.e("Variable-SDK", "ignoring keep alive. no bluetooth device");
                return;
            }

            BluetoothLeService deviceManager = (BluetoothLeService) msg.obj;

            // When the device is no longer connected the message is not reposted and the loop
            // ends; the handler field stays set, so setKeepAlive(true) starts no new loop until
            // setKeepAlive(false) has cleared it.
            if (deviceManager.isDeviceConnected(device)) {
                BlueGeckoController bleDevice = deviceManager.getBleDevice(device);
                if (bleDevice != null) {
                    bleDevice.sendConnectionConfirm();
                    bleDevice.requestRSSI();
                }

                // A copy is posted because the Looper recycles msg once handleMessage returns;
                // with arg1 = 90000 the next ping follows 90 seconds later.
                sendMessageDelayed(Message.obtain(msg), msg.arg1);
            }
        }
    }

    @Override
    public boolean canComputeVerificationScans() {
        // A three-scan calibration allows verification on its own; only otherwise is getModel
        // read, and that throws when no module is stored for this serial.
        if (getCalibrationScanCount() == 3) {
            return true;
        }

        return this.getModel().equals("17.0");
    }

    @Override
    public void disconnect() {
        // Goes through getPeripheral, so a null device fails here with the "peripheral is null"
        // message.
        this.bleService.disconnectDevice(this.getPeripheral());
    }

    @Override
    public String getBatch() {
        // The Realm is open only for the lookup and is closed by try-with-resources before the
        // value is returned; a serial with no stored ChromaModuleInfo throws NullPointerException.
        try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfig())) {
            ChromaModuleInfo chroma = realm.where(ChromaModuleInfo.class)
                    .equalTo("serialNumber", this.getSerial()).findFirst();
            return Objects.requireNonNull(chroma, "stored calibration data within getBatch is null").getBatch();
        }
    }

    @Override
    public String getFirmwareText(Context context) {
        return firmwareEvent == null ? "XX.XX" : firmwareEvent.getFirmwareText(context);
    }

    @Override
    public String getModel() {
        // Same lookup as getBatch; canComputeVerificationScans compares this model string.
        try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfig())) {
            ChromaModuleInfo chroma = realm.where(ChromaModuleInfo.class)
                    .equalTo("serialNumber", this.getSerial()).findFirst();
            return Objects.requireNonNull(chroma, "stored calibration data within getModel is null").getModel();
        }
    }

    @Override
    public BluetoothDevice getPeripheral() {
        return Objects.requireNonNull(this.bluetoothDevice, "peripheral is null");
    }

    @Override
    public String getSerial() {
        // This serial is the key for both stored ChromaModuleInfo lookups here.
        return VariableUtil.parseSerial(this.bluetoothDevice);
    }

    @Override
    public boolean isConnected() {
        return this.bleService.isDeviceConnected(this.bluetoothDevice);
    }

    /**
     * Only an RSSI read from this device completes the pending request. The listener is then
     * cleared, giving one callback per request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SignalStrengthReadEvent event) {
        // Events for other devices, and events that arrive with no request pending, are dropped.
        if (this.signalStrengthListener != null && event.getBluetoothDevice().getAddress().equals(this.bluetoothDevice.getAddress())) {
            ThreadMarshaller.dispatch(() -> {
                this.signalStrengthListener.accept(this, event.getRssi());
                this.signalStrengthListener = null;
            });
        }
    }

    @Override
    public void requestBattery(OnBatteryLevelCaptureListener callback) {
        // The listener is stored before the read starts so the reply finds it; a second call
        // before the reply replaces the first callback, which then never fires.
        this.batteryListener = callback;
        this.bleService.readCharacteristic(
                this.bluetoothDevice,
                "4aecb80d-0f0a-45d4-a2da-4796f114b8d3"
        );
    }

    @Override
    public void requestChargingIndication(OnChargingIndicationListener callback) {
        // Only the BatteryChargingIndicatorReadEvent handler uses this listener; it calls it once
        // and then clears it.
        this.chargingListener = callback;
        this.bleService.readCharacteristic(
                this.bluetoothDevice,
                "9e60ce27-9f77-40f8-a916-2c0b5f606a68");
    }

    @Override
    public void requestSignalStrength(BiConsumer<ColorInstrument, Integer> callback) {
        this.signalStrengthListener = callback;
        this.bleService.requestSignalStrength(bluetoothDevice);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent event) {
        // Only a STATE_DISCONNECTED change for this device's address is acted on; other states are
        // ignored.
        if (event.getBluetoothDevice().getAddress().equals(this.bluetoothDevice.getAddress())) {
            if (event.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                if (this.disconnectListener != null) {
                    ThreadMarshaller.dispatch(() -> this.disconnectListener.onDisconnect(this.bluetoothDevice));
                }

                // After this none of the handlers here run, so any pending battery, charging or
                // RSSI callback is never called.
                EventBus.getDefault().unregister(this);
            }
        }
    }

    @Override
    public void setButtonPressListener(OnButtonPressListener listener) {
        this.buttonListener = listener;
    }

    @Override
    public <T extends ColorScan> void setCalibrationScans(
            Collection<T> scans,
            OnCalibrationResultListener callback
    ) {
        // Fewer scans than getCalibrationScanCount() throw on the caller's thread; more are
        // accepted and passed on unchanged.
        if (scans.size() < getCalibrationScanCount()) {
            throw new RuntimeException(String.format("Invalid Calibration Scan Size. Must be %d, but got %d", getCalibrationScanCount(), scans.size()));
        }

        // supplyAsync without an executor runs performCalibration on the common ForkJoinPool; the
        // checked VariableException is wrapped so it can leave the lambda.
        CompletableFuture.supplyAsync(() -> {
            try {
                this.performCalibration(scans);
            } catch (VariableException e) {
                throw new RuntimeException(e);
            }
            return true;
        }).handle((result, throwable) -> {
            // the VariableException is wrapped in a RuntimeException inside a CompletionException;
            // any other failure is reported as a calibration failure
            Throwable cause = throwable != null ? throwable.getCause().getCause() : null;
            // null tells the callback the calibration succeeded. A thrown VariableException is
            // unwrapped from CompletionException, then from RuntimeException, and passed on as is.
            notifyCalibrationResult(callback, throwable == null ? null : cause instanceof VariableException
                    ? (VariableException) cause : new VariableException(VariableException.CALIBRATION_FAILURE, "calibration failed", throwable.getCause()));

            // handle needs a return value; the resulting future is not stored, so nothing waits on
            // it.
            return null;
        });
    }

    @Override
    public void setDisconnectListener(OnDisconnectListener disconnectListener) {
        this.disconnectListener = disconnectListener;
    }

    @Override
    public void setKeepAlive(boolean enable) {
        if (enable) {
            // Enabling again is a no-op while a handler exists.
            if (this.keepAliveHandler == null) {
                this.keepAliveHandler = new KeepAliveHandler(Looper.getMainLooper());
                // what = 1 lets setKeepAlive(false) remove the message. arg1 is 90000 ms and is
                // reused as the delay for every repeat. arg2 is not read by the handler.
                final Message msg = Message.obtain(this.keepAliveHandler, 1, (int) TimeUnit.SECONDS.toMillis(90), -1, this.bleService);
                msg.setData(new Bundle());
                msg.getData().putParcelable("android.bluetooth.device.extra.DEVICE", this.bluetoothDevice);
                // The first ping is also delayed by arg1 rather than sent at once.
                this.keepAliveHandler.sendMessageDelayed(msg, msg.arg1);
            }
        } else {
            if (this.keepAliveHandler != null) {
                // Removes the pending ping; clearing the field lets a later enable create a fresh
                // handler.
                this.keepAliveHandler.removeMessages(1);
                this.keepAliveHandler = null;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BatteryVoltageReadEvent event) {
        if (event.getDevice().getAddress().equals(this.bluetoothDevice.getAddress())) {
            // Rounds to six decimals: 3.71234567 becomes 3712345.67, rounds to 3712346, then to
            // 3.712346 as a float. The listener below still gets the unrounded voltage.
            this.batteryVoltage = Math.round(event.getVoltage() * 1000000.) / 1000000.F;
            if (this.batteryListener != null) {
                ThreadMarshaller.dispatch(() -> {

                    double voltage = event.getVoltage();
                    double percent = event.getPercent();
                    // The percent is rounded to the nearest int, so 87.5 is reported as 88.
                    this.batteryListener.onBatteryLevel(
                            this,
                            (int) Math.round(percent),
                            voltage);

                    // the listener is notified once per request
                    this.batteryListener = null;
                });
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ButtonPressedEvent event) {
        // filter out unrelated button press events
        if (!event.getBluetoothDevice().equals(this.bluetoothDevice)) {
            Log.d("Variable-SDK", "ignoring button press from different colorimeter");
            return;
        }

        // Button presses are not one-shot: the listener stays set until it is replaced.
        if (this.buttonListener != null) {
            ThreadMarshaller.dispatch(() -> this.buttonListener.onButtonPress(this));
        }
    }

    /**
     * No threadMode, so EventBus calls this on the posting thread rather than the main thread.
     */
    @Subscribe
    public void onEvent(FirmwareReadEvent event) {
        // filter out unrelated firmware read events
        if (!event.getBluetoothDevice().getAddress().equals(this.bluetoothDevice.getAddress())) {
            return;
        }

        this.firmwareEvent = event;
    }

    @Override
    public ScanCount getScanCounts() {
        // Always null here; a subclass can override this with real counts.
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BatteryChargingIndicatorReadEvent event) {
        if (event.getBluetoothDevice().getAddress().equals(this.bluetoothDevice.getAddress())) {
            if (this.chargingListener != null) {
                ThreadMarshaller.dispatch(() -> {
                    this.chargingListener.onChargeIndication(
                            this,
                            event.isChargingComplete(),
                            event.isCharging());
                    // the listener is notified once per request
                    this.chargingListener = null;
                });
            }
        }
    }

    /**
     * setCalibrationScans uses this as the minimum scan count, and canComputeVerificationScans
     * checks it against three.
     */
    @Override
    public abstract int getCalibrationScanCount();

    /**
     * Called off the main thread from setCalibrationScans; a thrown VariableException reaches the
     * callback unchanged.
     */
    protected abstract <T extends ColorScan> void performCalibration(Collection<T> scans) throws VariableException;

    @Override
    public abstract boolean isCalibrated();

    protected abstract boolean requiresCalibration();

    @Override
    public abstract void requestCalibration(final OnColorCaptureListener callback, final OnErrorListener errorCallback);

    @Override
    public abstract void requestColorScan(OnColorCaptureListener callback, OnErrorListener errorCallback);

    /**
     * calibrationOk is set before the callback is dispatched, so it is already updated when the
     * callback runs.
     */
    protected void notifyCalibrationResult(OnCalibrationResultListener callback, VariableException result) {
        this.calibrationOk = (result == null);
        ThreadMarshaller.dispatch(() -> {
            callback.onCalibrationResult(this, result);
        });
    }
}
