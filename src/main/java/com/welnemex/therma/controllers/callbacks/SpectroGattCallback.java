/*
 * Extends the shared callbacks with calibration and scan flows in which each step is triggered by
 * the previous GATT result. Calibration: a read of the …3e5b characteristic requests …3e5a. The
 * …3e5a read requests the UV characteristic and posts a CalibrationSenseValueEvent right away only
 * when the device has no UV characteristic; otherwise the UV read posts it with calibration, gloss
 * and UV bytes. Scan: a spectral-sense notification reads the gloss characteristic when present,
 * and the gloss read writes the 2857… characteristic when present. That characteristic's
 * notification posts the SpectralScanEvent with all three values, and each missing step posts the
 * event earlier with fewer values. Button, error-code and rapid-scan notifications and short MTUs
 * are also turned into events.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.RapidScanEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;

import java.util.Objects;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class SpectroGattCallback extends GenericBluetoothGattCallbacks {


    public SpectroGattCallback(BluetoothLeService service, Integer deviceType, String serviceUUID) {
        super(service, deviceType, serviceUUID);
    }

    /**
     * Handles reads of the spectrophotometer characteristics and posts the matching events.
     *
     * @param gatt           to read the various characteristics
     * @param characteristic causing the read action
     * @param status         gatt status
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                     int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        String characteristicUuid = characteristic.getUuid().toString();
        // The value delivered by this read; in the …3e5a case it is the calibration payload.
        byte[] data = characteristic.getValue();
        byte[] gloss = null;

        switch (characteristicUuid) {
            case "baf9126c-68d0-413a-884f-d1da34bee3fc":
                EventBus.getDefault().post(new SpectroScanCountEvent(gatt.getDevice(), data));
                break;
            case "5357adb6-c11c-4c19-8bc0-a7c146003e5a":
                // gloss reference, if the device has one
                if (service.hasCharacteristic(gatt.getDevice(),
                        "5357adb6-c11c-4c19-8bc0-a7c146003e5b")) {
                    gloss = gatt.getService(UUID.fromString(getServiceUUID()))
                            .getCharacteristic(
                            UUID.fromString("5357adb6-c11c-4c19-8bc0-a7c146003e5b"))
                            .getValue();
                }
                // without a UV characteristic the calibration event is posted right away
                if (!service.hasCharacteristic(gatt.getDevice(),
                        "96b46f89-d953-48b6-9864-0d14c087dd8b")) {
                    EventBus.getDefault().post(new CalibrationSenseValueEvent(gatt.getDevice(),
                            getDeviceType(), data, gloss));
                }
                // The UV read is requested whether or not the UV characteristic exists. When it
                // does exist, the event is posted from the UV case below, which takes this payload
                // back from the …3e5a characteristic.
                service.readCharacteristic(gatt.getDevice(), "96b46f89-d953-48b6-9864-0d14c087dd8b");
                break;
            case "5357adb6-c11c-4c19-8bc0-a7c146003e5b":
                // Reading …3e5b first means its value is already stored when the …3e5a read picks
                // it up as gloss.
                service.readCharacteristic(gatt.getDevice(), "5357adb6-c11c-4c19-8bc0-a7c146003e5a");
                break;
            case "8acb159a-c4f2-484b-ad36-98cf214bf196":
                // No event is posted in this branch after writing the byte 1. The only scan event
                // carrying the 2857…, spectral-sense and gloss bytes comes from that
                // characteristic's notification case in onCharacteristicChanged.
                if (getCharacteristic(gatt, "2857946e-162b-4e95-a332-2a3995cbc829") != null) {
                    getController(gatt.getDevice()).write("2857946e-162b-4e95-a332-2a3995cbc829"
                            , new byte[]{1}, 0, 1);
                } else {
                    // Uses the spectral-sense value stored by the notification that started this
                    // scan, and throws if that characteristic is missing.
                    BluetoothGattCharacteristic spectralSenseCharacteristic =
                            Objects.requireNonNull(
                                    getCharacteristic(gatt, "80db9d9a-6db9-43fa-ac23-c38062ef3c9e"),
                                    "missing spectral sense");
                    EventBus.getDefault().post(new SpectralScanEvent(gatt.getDevice(), getDeviceType(),
                            spectralSenseCharacteristic.getValue(), data));
                }
                break;
            case "96b46f89-d953-48b6-9864-0d14c087dd8b":
                // Same gloss lookup as in the …3e5a case, so the event matches the one posted when
                // there is no UV characteristic.
                gloss = service.hasCharacteristic(gatt.getDevice(),
                        "5357adb6-c11c-4c19-8bc0-a7c146003e5b") ?
                        gatt.getService(UUID.fromString(getServiceUUID()))
                                .getCharacteristic(
                                        UUID.fromString("5357adb6-c11c-4c19-8bc0-a7c146003e5b"))
                                .getValue() : null;

                // The calibration bytes come from the value stored on …3e5a by its earlier read,
                // while this read's own value is passed as the UV data.
                EventBus.getDefault()
                        .post(new CalibrationSenseValueEvent(gatt.getDevice(), getDeviceType(),
                                gatt.getService(UUID.fromString(getServiceUUID()))
                                        .getCharacteristic(
                                                UUID.fromString("5357adb6-c11c-4c19-8bc0-a7c146003e5a"))
                                        .getValue(),
                                gloss, characteristic.getValue()));
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                  int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Failed descriptor writes are only logged, by the super call.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            String characteristicUuid = descriptor.getCharacteristic().getUuid().toString();
            if ("4229bdb5-8b55-4c6f-9216-d71ab06f246a".equals(characteristicUuid)) {
                // button notification registered - report the connection state
                EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(),
                        6, status, getController(gatt.getDevice())));
            }
        }
    }


    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        String characteristicUuid = characteristic.getUuid().toString();
        byte[] data = characteristic.getValue();

        switch (characteristicUuid) {
            case "8d6bfa01-c14e-4079-96f5-57a5b136fbdc":
                EventBus.getDefault().post(new BluetoothErrorCodeEvent(gatt.getDevice(), data));
                break;
            case "cabdef65-e4a0-45b1-b27f-bfa291cfd03b":
                EventBus.getDefault().post(new RapidScanEvent(gatt.getDevice(), data));
                break;
            case "80db9d9a-6db9-43fa-ac23-c38062ef3c9e":
                // Whether the gloss characteristic exists decides between the one-value and the
                // multi-value scan path. The service itself must be present.
                if (gatt.getService(UUID.fromString(getServiceUUID()))
                        .getCharacteristic(UUID.fromString("8acb159a-c4f2-484b-ad36-98cf214bf196")) != null) {
                    // fetch gloss first when the device has it
                    getController(gatt.getDevice()).read("8acb159a-c4f2-484b-ad36-98cf214bf196");
                } else {
                    // Posts the spectral-sense bytes alone when the device has no gloss
                    // characteristic.
                    EventBus.getDefault().post(new SpectralScanEvent(gatt.getDevice(),
                            getDeviceType(), data));
                }
                break;
            case "2857946e-162b-4e95-a332-2a3995cbc829":
                // Both characteristics must exist, since requireNonNull throws otherwise. Their
                // stored values come from the earlier notification and gloss read of this scan.
                BluetoothGattCharacteristic glossCharacteristic =
                        Objects.requireNonNull(
                                getCharacteristic(gatt, "8acb159a-c4f2-484b-ad36-98cf214bf196"),
                                "missing gloss characteristic");
                BluetoothGattCharacteristic spectralSenseCharacteristic =
                        Objects.requireNonNull(
                                getCharacteristic(gatt, "80db9d9a-6db9-43fa-ac23-c38062ef3c9e"),
                                "missing spectral sense characteristic");

                EventBus.getDefault().post(new SpectralScanEvent(gatt.getDevice(), getDeviceType(),
                        data, spectralSenseCharacteristic.getValue(), glossCharacteristic.getValue()));
                break;
            case "4229bdb5-8b55-4c6f-9216-d71ab06f246a":
                EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(),
                        characteristicUuid));
                break;

        }
    }

    /**
     * An MTU below 68 is reported as a failed connection state.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // Posted with the codes -1 and -10 and the device's controller. An MTU of 68 or more posts
        // nothing here, and the base method does nothing either.
        if (mtu < 68) {
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt
                    .getDevice(), -1, -10, getController(gatt.getDevice())));
        }
    }
}
