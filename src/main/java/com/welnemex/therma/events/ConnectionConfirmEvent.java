package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.bluetooth.BluetoothBusEvent;

/**
 * The device accepted the write to its connection confirm characteristic.
 */
public class ConnectionConfirmEvent extends BluetoothBusEvent {

    private final int deviceType;

    public ConnectionConfirmEvent(BluetoothDevice device, int deviceType) {
        super(device);
        this.deviceType = deviceType;
    }

    /**
     * The type is fixed when the event is made, not looked up from the device later.
     */
    public int getVariableDeviceType() {
        return deviceType;
    }
}
