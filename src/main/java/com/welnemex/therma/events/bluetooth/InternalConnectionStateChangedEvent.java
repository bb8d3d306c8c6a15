/*
 * Records a GATT connection state and status as reported, together with the device's type.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController;

/**
 * Every connection state the GATT reports, as it arrives.
 */
public class InternalConnectionStateChangedEvent extends BluetoothBusEvent {

    private final int connectionState;
    private final int gattStatus;
    private final int deviceType;

    public InternalConnectionStateChangedEvent(BluetoothDevice device, int connectionState, int gattStatus, BlueGeckoController controller) {
        super(device);
        this.connectionState = connectionState;
        this.gattStatus = gattStatus;
        // Read once here, so a later change of the controller's type does not alter the event.
        this.deviceType = controller.getDeviceType();
    }
}
