package com.welnemex.therma.events.ota;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.bluetooth.BluetoothBusEvent;

/**
 * A write to one of the firmware update characteristics completed, with the given GATT status.
 */
public class OtaCharacteristicWriteEvent extends BluetoothBusEvent {

    private final String characteristicUuid;
    private final byte[] value;
    private final int status;

    public OtaCharacteristicWriteEvent(String characteristicUuid, byte[] value, int status, BluetoothDevice device) {
        super(device);
        this.characteristicUuid = characteristicUuid;
        this.value = value;
        // status is the GATT status of the write; BluetoothGatt.GATT_SUCCESS (0) means it
        // succeeded. value is kept uncopied.
        this.status = status;
    }
}
