/*
 * Carries one user-started connection to a single BluetoothDevice from the connect request to a
 * ready instrument. start reports the first state change, subscribes to the EventBus and asks
 * BluetoothLeService to connect; state events for other devices, or arriving after cancellation,
 * are ignored. A disconnect state fails the attempt, and state 6 triggers a one-byte write. A
 * ConnectionConfirmEvent builds the instrument, passes this object to it as the connection
 * listener and then ends the task. Listener callbacks go through ThreadMarshaller, and
 * onDeviceReady also records the instrument on the ConnectionManager.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import androidx.annotation.NonNull;

import com.welnemex.error.OnErrorListener;
import com.welnemex.error.ServiceDiscoveryException;
import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.VariableUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Private Impl of the Connect Task
 */
public final class DirectConnectIMPL implements CancelableTask, DeviceConnectionListener {

    private final DeviceConnectionListener deviceConnectionListener;

    private final OnErrorListener errorCallback;
    private final ConnectionManager connectionManager;

    /**
     * Set by cancel; isRunning and onEvent both read it.
     */
    private boolean isCanceled;

    private final BluetoothDevice bluetoothDevice;
    /**
     * Becomes true once the ConnectionConfirmEvent has been handled, so the final cancel only
     * unsubscribes and leaves the device connected.
     */
    private boolean didComplete = false;

    DirectConnectIMPL(DeviceConnectionListener deviceConnectionListener, OnErrorListener onErrorListener, ConnectionManager connectionManager, BluetoothDevice bluetoothDevice) {
        this.deviceConnectionListener = deviceConnectionListener;
        errorCallback = onErrorListener;
        this.connectionManager = connectionManager;
        this.bluetoothDevice = bluetoothDevice;
    }

    @Override
    public void cancel() {
        // An unfinished attempt is torn down by disconnecting the device; a completed one keeps
        // its connection.
        if(!didComplete) {
            connectionManager.bluetoothLeService.disconnectDevice(bluetoothDevice);
        }
        isCanceled = true;
        // Unregistering stops further events, but the instrument keeps reporting through this
        // object as its DeviceConnectionListener.
        EventBus.getDefault().unregister(DirectConnectIMPL.this);
    }

    @Override
    public boolean isRunning() {
        return !isCanceled;
    }

    @Override
    public void onDeviceReady(@NonNull ColorInstrument device) {
        // Records the instrument so that ConnectionManager.getConnectedPeripheral and its
        // reconnection handler see it.
        connectionManager.connectedInstrument = device;
        ThreadMarshaller.dispatch(() -> {
            deviceConnectionListener.onDeviceReady(device);
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent connectionStateChangedEvent) {
        // The EventBus delivers each event to every registered subscriber of that type, so events
        // for other devices are filtered out here.
        if (!bluetoothDevice.equals(connectionStateChangedEvent.getBluetoothDevice()) || isCanceled) {
            return;
        }

        switch (connectionStateChangedEvent.getConnectionState()) {
            case -1:
            case BluetoothProfile.STATE_DISCONNECTED:
                Log.wtf("Variable-SDK", "state " + connectionStateChangedEvent.getConnectionState() + " reason: " + connectionStateChangedEvent.getGattStatus() + " addr: " + connectionStateChangedEvent.getBluetoothDevice().getAddress());
                // cancel runs before the error callback, so the device is already disconnected and
                // unsubscribed when the caller hears of the failure.
                cancel();
                errorCallback.onError(new ServiceDiscoveryException(connectionStateChangedEvent.getBluetoothDevice()));
                return;
            case 6:
                // State 6 moves the reported state from 3 to 4 and then writes a single byte of 1
                // to the characteristic. The attempt continues when the ConnectionConfirmEvent
                // arrives.
                onStateChange(3, 4, null);
                connectionManager.bluetoothLeService.writeCharacteristic(bluetoothDevice, "3a796671-b41b-4b54-a929-00f880c8833b", new byte[]{1});
                break;
        }
    }

    @Override
    public void onStateChange(int previousState, int currentState, Object extras) {
        ThreadMarshaller.dispatch(() -> deviceConnectionListener.onStateChange(previousState, currentState, extras));
    }

    CancelableTask start() {
        // Listeners are notified before connectDevice, and registration precedes it, so this task
        // sees every event the connection posts.
        onStateChange(1, 3, null);
        EventBus.getDefault().register(DirectConnectIMPL.this);

        connectionManager.bluetoothLeService.connectDevice(bluetoothDevice);

        return DirectConnectIMPL.this;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionConfirmEvent connectionConfirmEvent) {
        if (!connectionConfirmEvent.getBluetoothDevice().equals(bluetoothDevice)) {
            return;
        }
        onStateChange(4, 5, null);
        // The instrument type comes from the confirm event, and its serial is parsed from the
        // device itself.
        AbstractColorInstrument cachedDevice = AbstractColorInstrument.create(bluetoothDevice,
                connectionManager.bluetoothLeService, connectionConfirmEvent.getVariableDeviceType());
        // This task is the instrument's connection listener, so the instrument's ready callback
        // reaches onDeviceReady here. On error, the device is disconnected and the error is
        // dispatched to the caller.
        cachedDevice.connect(VariableUtil.parseSerial(bluetoothDevice), DirectConnectIMPL.this, (err) -> {
            connectionManager.bluetoothLeService.disconnectDevice(bluetoothDevice);
            ThreadMarshaller.dispatch(()-> errorCallback.onError(err));
        });

        // The first characteristic is read only when the device has it; the other two reads and
        // the signal-strength request are always issued.
        if (connectionManager.bluetoothLeService.hasCharacteristic(connectionConfirmEvent.getBluetoothDevice(), "ba77c0ef-38d8-4a32-a66c-81009ced859d")) {
            connectionManager.bluetoothLeService.readCharacteristic(connectionConfirmEvent.getBluetoothDevice(), "ba77c0ef-38d8-4a32-a66c-81009ced859d");
        }
        connectionManager.bluetoothLeService.readCharacteristic(connectionConfirmEvent.getBluetoothDevice(), "591eddc9-0ebe-4512-af25-b83ce44d24de");
        connectionManager.bluetoothLeService.readCharacteristic(connectionConfirmEvent.getBluetoothDevice(), "4aecb80d-0f0a-45d4-a2da-4796f114b8d3");
        connectionManager.bluetoothLeService.requestSignalStrength(connectionConfirmEvent.getBluetoothDevice());

        // Marked complete before cancel, so cancel unsubscribes without disconnecting the device.
        didComplete = true;
        cancel();
    }

}
