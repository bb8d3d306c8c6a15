/*
 * Shared base for device GATT callbacks, bound to one service UUID and device type, that turns
 * GATT results into EventBus events. After service discovery it registers, through the device's
 * controller, for every notifying or indicating characteristic of that service. Reads and
 * notifications of battery voltage, charging, firmware and serial characteristics become events. A
 * firmware read stores its major and minor in firmwareVersion, which later battery voltage events
 * carry. Writes of two OTA characteristics, and a successful write of a confirm characteristic,
 * are posted too, and subclasses extend each method after calling super.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.util.Log;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.FirmwareReadEvent;
import com.welnemex.therma.events.bluetooth.SerialReadEvent;
import com.welnemex.therma.events.ota.OtaCharacteristicWriteEvent;
import com.welnemex.therma.util.BlueRadUtil;
import com.welnemex.therma.util.ByteUtilities;

import java.util.Objects;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public abstract class GenericBluetoothGattCallbacks implements BluetoothGattCallback {

    protected final BluetoothLeService service;
    protected final String mServiceUUID;
    protected final Integer mDeviceType;
    /**
     * Major and minor of the last firmware read; 0 and 0 until a firmware read arrives.
     */
    private int[] firmwareVersion = {0, 0};

    public GenericBluetoothGattCallbacks(BluetoothLeService service, Integer deviceType,
                                         String serviceUUID) {
        this.service = service;
        this.mDeviceType = deviceType;
        this.mServiceUUID = serviceUUID;
    }

    /**
     * Throws NullPointerException when the service is not on the gatt, so call it only after
     * service discovery. It returns null if the service lacks the characteristic.
     */
    protected BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, String uuidString) {
        return gatt.getService(UUID.fromString(getServiceUUID())).getCharacteristic(UUID.fromString(
                uuidString));
    }

    @Override
    public String getServiceUUID() {
        return mServiceUUID;
    }

    @Override
    public int getDeviceType() {
        // Unboxes the Integer given to the constructor, so a null device type throws here.
        return mDeviceType;
    }

    /**
     * Resolves the controller registered for the device.
     *
     * @param blueDevice so we can resolve associated controller
     *
     * @return the controller; throws if none is registered for the device
     */
    public BlueGeckoController getController(BluetoothDevice blueDevice) {
        return Objects.requireNonNull(service.getBleDevice(blueDevice), "controller missing for" +
                " BluetoothDevice");
    }

    /**
     * Requests high connection priority on API 26+ and registers for all
     * notifications/indications of the service.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt blueGatt, int status) {
        // The status argument is not checked, so discovery is handled the same way whatever it
        // reports. Priority is requested through the controller, not on the gatt directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getController(blueGatt.getDevice()).requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }

        // Throws if the service UUID is missing from the discovered services. Each matching
        // characteristic gets its own registration request through the controller.
        for (BluetoothGattCharacteristic characteristic : blueGatt.getService(UUID.fromString
                (mServiceUUID)).getCharacteristics()) {
            if (BlueRadUtil.hasIndicateOrNotification(characteristic)) {
                getController(blueGatt.getDevice()).registerForNotification(characteristic.getUuid().toString());
            }
        }
    }

    /**
     * Does nothing here. SpectroGattCallback overrides it to act on the negotiated MTU.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int
            status) {
        Log.d("com.welnemex.therma", "onDescriptorWrite uuid: " + descriptor.getCharacteristic().getUuid()
                .toString());
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                     int status) {
        Log.d("com.welnemex.therma", String.format("onCharacteristicRead uuid: %s status: %d", characteristic
                .getUuid().toString(), status));

        // Matching uses UUID.toString, which yields lower-case hex, so every case label here and
        // in the subclasses must stay lower-case.
        switch (characteristic.getUuid().toString()) {
            case "4aecb80d-0f0a-45d4-a2da-4796f114b8d3":
                // firmwareVersion is set only by the firmware read; a battery voltage read before
                // it is reported with firmware 0.0.
                EventBus.getDefault().post(new BatteryVoltageReadEvent(characteristic.getValue(),
                        gatt.getDevice(), getBatteryCoefficient(gatt), getDeviceType(),
                        firmwareVersion[0], firmwareVersion[1]));
                break;
            case "591eddc9-0ebe-4512-af25-b83ce44d24de":
                // FirmwareReadEvent decodes major and minor before posting, and each firmware read
                // replaces the stored pair.
                FirmwareReadEvent fwr = new FirmwareReadEvent(characteristic.getValue(),
                        gatt.getDevice());
                firmwareVersion = new int[]{fwr.getMajor(), fwr.getMinor()};
                EventBus.getDefault().post(fwr);
                break;
            case "9e60ce27-9f77-40f8-a916-2c0b5f606a68":
                EventBus.getDefault().post(new BatteryChargingIndicatorReadEvent(characteristic
                        .getValue(), gatt.getDevice()));
                break;
            case "06bee248-ac7e-439a-aa35-07a6a500750a":
                EventBus.getDefault().post(new SerialReadEvent(characteristic.getValue(), gatt
                        .getDevice()));

        }
    }

    /**
     * Uses the value already stored on the coefficient characteristic, since nothing is read from
     * the device here. The service must be present on the gatt, and null is returned when it lacks
     * the characteristic.
     */
    private Float getBatteryCoefficient(BluetoothGatt gatt) {
        BluetoothGattService genericService = gatt.getService(UUID.fromString(getServiceUUID()));
        BluetoothGattCharacteristic batteryCoefficientCharacteristic = genericService
                .getCharacteristic(
                        UUID.fromString("ba77c0ef-38d8-4a32-a66c-81009ced859d"));
        if (batteryCoefficientCharacteristic != null) {
            return ByteUtilities.byteArrayToFloatLE(batteryCoefficientCharacteristic.getValue());
        } else {
            return null;
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        String characteristicUuid = characteristic.getUuid().toString();
        Log.d("com.welnemex.therma", "onCharacteristicChanged uuid: " + characteristicUuid + " device: " + gatt
                .getDevice().getAddress());

        // Notifications mirror two of the read cases, so charging and voltage events come from
        // both reads and notifications.
        if ("9e60ce27-9f77-40f8-a916-2c0b5f606a68".equals(characteristicUuid)) {
            EventBus.getDefault().post(new BatteryChargingIndicatorReadEvent(characteristic
                    .getValue(), gatt.getDevice()));
        } else if ("4aecb80d-0f0a-45d4-a2da-4796f114b8d3".equals(characteristicUuid)) {
            // Same firmware read dependency, and default, as the battery voltage read.
            EventBus.getDefault().post(new BatteryVoltageReadEvent(characteristic.getValue(),
                    gatt.getDevice(), getBatteryCoefficient(gatt), getDeviceType(),
                    firmwareVersion[0], firmwareVersion[1]));
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
        String characteristicUuid = characteristic.getUuid().toString();

        Log.d("com.welnemex.therma", "onCharacteristicWrite status: " + status + " device: " + service
                .getDeviceName(gatt.getDevice()));
        // Posted for any status, so receivers of OtaCharacteristicWriteEvent also see failed
        // writes.
        if ("984227f3-34fc-4045-a5d0-2c581f81a153".equals(characteristicUuid)
            || "f7bf3564-fb6d-4e53-88a4-5e37e0326063".equals(characteristicUuid)) {
            EventBus.getDefault().post(new OtaCharacteristicWriteEvent(characteristicUuid,
                    characteristic.getValue(), status, gatt.getDevice()));
        }

        // Only a successful write of this characteristic confirms the connection.
        if (status == BluetoothGatt.GATT_SUCCESS && "3a796671-b41b-4b54-a929-00f880c8833b".equals
                (characteristicUuid)) {
            EventBus.getDefault().post(new ConnectionConfirmEvent(gatt.getDevice(),
                    getDeviceType()));
        }

    }
}
