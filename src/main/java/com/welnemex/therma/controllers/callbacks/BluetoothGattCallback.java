package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The per-device-type half of the GATT handling: a {@link com.welnemex.therma.controllers.BlueGeckoController}
 * forwards the GATT events of its device to the callback registered for the device's type.
 */
public interface BluetoothGattCallback {

    /**
     * Together with getDeviceType, this tells which devices the callback is registered for.
     */
    String getServiceUUID();

    int getDeviceType();

    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * Notifications arrive with no status, unlike reads, writes and descriptor writes.
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
}
