package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A button of the device was pressed; the characteristic tells which one.
 */
public class ButtonPressedEvent extends BluetoothBusEvent {

    private final String characteristicUuid;

    public ButtonPressedEvent(BluetoothDevice device, String characteristicUuid) {
        super(device);
        // Kept as a string, so no UUID format check happens here.
        this.characteristicUuid = characteristicUuid;
    }
}
