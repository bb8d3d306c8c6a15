/*
 * Adds handling of a button characteristic and a scan characteristic on top of the shared
 * callbacks. Each override calls its super method first, so battery, firmware, serial and write
 * handling still run. A descriptor write for the button characteristic reports the connection
 * state with the write status. A read of the scan characteristic posts a ScanEvent with its bytes,
 * and a button notification posts a ButtonPressedEvent.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.ScanEvent;

import org.greenrobot.eventbus.EventBus;

public class ColorMuseGattCallback extends GenericBluetoothGattCallbacks {

    public ColorMuseGattCallback(BluetoothLeService service, Integer deviceType,
                                 String serviceUUID) {
        super(service, deviceType, serviceUUID);
    }


    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                  int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        String characteristicUuid = descriptor.getCharacteristic().getUuid().toString();
        // Posted for any status, failed writes included. getController throws if no controller is
        // registered for the device.
        if ("4229bdb5-8b55-4c6f-9216-d71ab06f246a".equals(characteristicUuid)) {
            // button notification registered - report the connection state
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(),
                    6, status, getController(gatt.getDevice())));
        }

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                     int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        String characteristicUuid = characteristic.getUuid().toString();
        // The posted bytes are the value stored on the characteristic by this read.
        if ("1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2".equals(characteristicUuid)) {
            EventBus.getDefault().post(new ScanEvent(characteristic.getValue(), gatt.getDevice()));
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        String characteristicUuid = characteristic.getUuid().toString();

        // Other notified characteristics are handled only by the super call above.
        switch (characteristicUuid) {
            case "4229bdb5-8b55-4c6f-9216-d71ab06f246a":
                EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(),
                        characteristicUuid));
                break;
        }
    }
}
