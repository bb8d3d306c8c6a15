/*
 * Bound Android service that discovers instruments over Bluetooth LE and manages the connection to
 * one instrument at a time. On creation it subscribes to the EventBus and binds to
 * BluetoothLeService, whose reference arrives later through serviceConnection; discovery and
 * connection calls need that reference before they run. A connection started by the user is handed
 * to a DirectConnectIMPL task kept in connectionAttempt. Connection-state events that arrive while
 * no such task is pending build or reuse connectedInstrument and report through the reconnection
 * listener. Binding requires an API key in the intent, and that key is stored for the remote API.
 */
package com.welnemex.bluetooth;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.util.CancelableTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Aids in connection, reconnection, auto reconnect etc.
 */
public class ConnectionManager extends Service {
    /**
     * Intent extra that onBind requires; its value becomes the auth token for the remote API.
     */
    public static final String EXTRA_API_KEY = "com.welnemex.intent.extras.api_key";
    /**
     * Volatile, so a change made on one thread is seen by the next scan started on another thread.
     */
    public static volatile boolean ENABLE_BLE_SCAN_FILTERING = true;
    /**
     * Set to false to allow Bluetooth LE devices not produced by variable to connect to this device.
     */
    public static void setBleScanFilteringEnabled(boolean bleScanFilteringEnabled) {
        ENABLE_BLE_SCAN_FILTERING = bleScanFilteringEnabled;
    }
    @Nullable
    private DeviceConnectionListener reconnectionListener;
    /**
     * The pending user-started connection. It is non-null only from connect until the task's ready
     * or error callback, or until multiConnectStop; while it is set, onEvent ignores state events.
     */
    @Nullable
    private CancelableTask connectionAttempt;
    /**
     * The last instrument handed out. DirectConnectIMPL also sets it when the device is ready, and
     * getConnectedPeripheral clears it once the instrument reports it is disconnected.
     */
    @Nullable ColorInstrument connectedInstrument;
    /**
     * Null until onServiceConnected runs, some time after the bind in onCreate.
     */
    BluetoothLeService bluetoothLeService;
    private final IBinder binder = new ServiceBinder();

    public ConnectionManager(){

    }

    /**
     * Binder returned to clients so they can reach this manager and its Bluetooth service within
     * the same process.
     */
    public class ServiceBinder extends Binder {
        public BluetoothLeService getService(){
            return bluetoothLeService;
        }

        public ConnectionManager getConnectionManager(){
            return ConnectionManager.this;
        }

    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only because BluetoothLeService is bound in the same process and
            // hands back its LocalBinder.
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding without the key throws, so a client can only get the binder after supplying a
        // token.
        if(intent.hasExtra(EXTRA_API_KEY)){
            ChromaApi.AuthConfig.authToken = intent.getStringExtra(EXTRA_API_KEY);
        }else{
            throw new RuntimeException("Service must be bound with the EXTRA_API_KEY in the calling intent");
        }
        return binder;
    }

    public ScanCallback discoverBluetoothDevices(OnDiscoveryListener discoveryListener, OnErrorListener errorListener){
        // Uses a default timeout of 4000 milliseconds.
        return discoverBluetoothDevices(discoveryListener, errorListener, TimeUnit.SECONDS.toMillis(4));
    }

    public ScanCallback discoverBluetoothDevices(OnDiscoveryListener discoveryListener, OnErrorListener errorListener, long timeoutMillis){
        // Collects each accepted device once; the whole list is reported after the timeout, not
        // one result at a time.
        List<BluetoothDevice> discoveredDevices = new ArrayList<>();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                // Only devices the service accepts as new are kept, and the contains check stops
                // duplicates when the same device advertises repeatedly.
                if(bluetoothLeService.newBluetoothDevice(result) && !discoveredDevices.contains(result.getDevice())) {
                    discoveredDevices.add(result.getDevice());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // Removing the pending timeout means a failed scan reports only through
                // errorListener and never calls onDiscoveryComplete.
                mainHandler.removeCallbacksAndMessages(null);
                errorListener.onError(new BluetoothDiscoveryException(errorCode));
            }
        };

        List<ScanFilter> filters = null;

        // With filtering turned off, null filters are passed to startLeScan, so the scan is not
        // limited to the service's device filters.
        if(ENABLE_BLE_SCAN_FILTERING){
            filters = BluetoothLeService.getDeviceScanFilters();
        }

        bluetoothLeService.startLeScan(filters, scanCallback);
        mainHandler.postDelayed(() -> {
            Log.d("Variable-SDK", "scan finished");
            // Before Android 12 (S) the BLUETOOTH_SCAN runtime permission does not exist, so the
            // check is skipped there. On newer versions without the permission, the scan is
            // stopped and an empty list is reported.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                bluetoothLeService.stopLeScan(scanCallback);
                // The collected list is sorted in place by signal strength just before it is
                // reported.
                bluetoothLeService.sortBySignalStrength(discoveredDevices);

                // Report back discovered devices.
                discoveryListener.onDiscoveryComplete(discoveredDevices);
            }else{
                bluetoothLeService.stopLeScan(scanCallback);
                discoveryListener.onDiscoveryComplete(Collections.emptyList());
            }
        }, timeoutMillis);

        // The callback is returned so callers hold the same object the scan was started with.
        return scanCallback;
    }

    public BluetoothLeService getBluetoothLEService() {
        return bluetoothLeService;
    }

    public @Nullable
    ColorInstrument getConnectedPeripheral() {
        // Drops a stale reference, so callers do not get an instrument that already reports itself
        // disconnected.
        if (connectedInstrument != null && !connectedInstrument.isConnected()) {
            connectedInstrument = null;
        }
        return connectedInstrument;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering lets onEvent receive connection-state events for automatic reconnection.
        EventBus.getDefault().register(ConnectionManager.this);
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds and unregisters so this service stops receiving events once it is destroyed.
        unbindService(serviceConnection);
        EventBus.getDefault().unregister(ConnectionManager.this);
    }

    public void connect(BluetoothDevice bluetoothDevice, DeviceConnectionListener connectionListener, OnErrorListener onErrorListener) {
        // Only one direct connection attempt runs at a time. A new call cancels the previous
        // attempt, which disconnects its device if it had not completed.
        if (connectionAttempt != null) {
            connectionAttempt.cancel();
        }
        connectionAttempt = new DirectConnectIMPL(new DeviceConnectionListener() {
            @Override
            public void onStateChange(int previousState, int currentState, Object extras) {
                connectionListener.onStateChange(previousState, currentState, extras);
            }

            @Override
            public void onDeviceReady(@NonNull ColorInstrument device) {
                // Clearing the attempt on ready lets onEvent handle later state events for
                // reconnection.
                connectionAttempt = null;
                connectionListener.onDeviceReady(device);
            }
        }, (err) -> {
            // On failure the device is disconnected and the attempt cleared before the caller's
            // error listener runs.
            bluetoothLeService.disconnectDevice(bluetoothDevice);
            connectionAttempt = null;
            onErrorListener.onError(err);
        }, ConnectionManager.this, bluetoothDevice).start();
    }

    /**
     * Cancels a pending connection attempt.
     */
    public void multiConnectStop() {
        // Cancelling disconnects the device if the attempt had not yet completed.
        if (connectionAttempt != null) {
            connectionAttempt.cancel();
            connectionAttempt = null;
        }
    }

    public void setOnReconnectionListener(@NonNull DeviceConnectionListener onReconnectListener) {
        reconnectionListener = onReconnectListener;
    }

    @Subscribe
    public void onEvent(ConnectionStateChangedEvent stateChangedEvent){
        // A pending direct attempt handles its own device's events through DirectConnectIMPL, so
        // this handler does nothing until that attempt ends.
        if (connectionAttempt != null) {
            Log.d("Variable-SDK", "got connection state change, but ignored.... connectionAttempt already present");
            return;
        }
        BluetoothDevice bluetoothDevice = stateChangedEvent.getBluetoothDevice();
        switch (stateChangedEvent.getConnectionState()) {
            case 6: // services discovered
                // If the serial matches the instrument already kept, that instrument is reused and
                // registered with the EventBus again if it had been unregistered. Otherwise a new
                // instrument is built for the device type carried in the event.
                if(connectedInstrument != null && Objects.equals(connectedInstrument.getSerial(), stateChangedEvent.getSerial())) {
                    // Have previously connected to this instrument.
                    if(!EventBus.getDefault().isRegistered(connectedInstrument)) {
                        EventBus.getDefault().register(connectedInstrument);
                    }
                }else{
                    connectedInstrument = AbstractColorInstrument.create(bluetoothDevice, bluetoothLeService, stateChangedEvent.getDeviceType());
                }
                // Runs in both branches, before connect is called on the instrument.
                bluetoothLeService.refreshDevice(stateChangedEvent.getBluetoothDevice());
                ((AbstractColorInstrument)connectedInstrument).connect(stateChangedEvent.getSerial(), new DeviceConnectionListener() {
                    @Override
                    public void onDeviceReady(@NonNull ColorInstrument device) {
                        // The listener is read once into a local, so the null check and the call
                        // use the same reference; when no listener is set, the events are dropped.
                        DeviceConnectionListener onReconnectionListener = reconnectionListener;
                        if (onReconnectionListener == null) {
                            return;
                        }
                        onReconnectionListener.onDeviceReady(device);
                    }

                    @Override
                    public void onStateChange(int previousState, int currentState, Object extras) {
                        DeviceConnectionListener onReconnectionListener = reconnectionListener;
                        if (onReconnectionListener == null) {
                            return;
                        }
                       onReconnectionListener.onStateChange(previousState, currentState, extras);
                    }
                }, (err) -> {
                    // A failed automatic connection disconnects the device and forgets the
                    // instrument, so the next state event builds a fresh one.
                    bluetoothLeService.disconnectDevice(stateChangedEvent.getBluetoothDevice());
                    connectedInstrument = null;
                    Log.w("Variable-SDK", "failed to auto connect: ", err);
                });
        }
    }


}
