package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController;

/**
 * The connection of a device changed state. Besides the BluetoothProfile states, -1 reports a
 * setup that failed and 6 a device whose services and notifications are ready.
 */
public class ConnectionStateChangedEvent extends BluetoothBusEvent {

    private final int connectionState;
    private final int gattStatus;
    private final int deviceType;

    public ConnectionStateChangedEvent(BluetoothDevice device, int connectionState, int gattStatus, BlueGeckoController controller) {
        super(device);
        this.connectionState = connectionState;
        this.gattStatus = gattStatus;
        // The type is read from the controller once, so later changes to the controller do not
        // show in this event; a null controller throws here.
        this.deviceType = controller.getDeviceType();
    }

    public int getConnectionState() {
        return connectionState;
    }

    public int getGattStatus() {
        return gattStatus;
    }

    public int getDeviceType() {
        return deviceType;
    }
}
