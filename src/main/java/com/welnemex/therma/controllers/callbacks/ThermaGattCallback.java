/*
 * Turns GATT callbacks from a connected device into EventBus events, choosing the event by the
 * characteristic's UUID string. Each override first hands the callback to the generic base class,
 * then inspects the characteristic and posts zero, one or two events carrying the device and the
 * raw value bytes. Descriptor writes, reads and change notifications are routed separately, so the
 * same characteristic can produce a reading from either a read or a notification. Payloads are
 * passed on unparsed; where byte 4 selects the event, a shorter payload throws
 * ArrayIndexOutOfBoundsException.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.ProbeFieldIceCalibrationEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.OledStatusEvent;
import com.welnemex.therma.events.bluetooth.TemperatureProbeReadingEvent;
import com.welnemex.therma.events.bluetooth.TemperatureReadingEvent;
import com.welnemex.therma.events.bluetooth.TemperatureScaleReadingEvent;

import org.greenrobot.eventbus.EventBus;

public class ThermaGattCallback extends GenericBluetoothGattCallbacks {

    /**
     * Passes service, device type and service UUID to the base class unchanged; this class keeps
     * no state of its own.
     */
    public ThermaGattCallback(BluetoothLeService service, Integer deviceType, String serviceUUID) {
        super(service, deviceType, serviceUUID);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        // The base handling runs before any event is posted here.
        super.onDescriptorWrite(gatt, descriptor, status);
        String characteristicUUIDString =
                descriptor.getCharacteristic().getUuid().toString();

        // a written descriptor on the probe characteristic is reported as connection state 6
        if ("c5164e64-d7e3-4caf-96ff-2cdfdedba6b6".equals(characteristicUUIDString)) {
            EventBus.getDefault().post(new ConnectionStateChangedEvent(
                    gatt.getDevice(),
                    6,
                    status,
                    getController(gatt.getDevice())
            ));
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     final BluetoothGattCharacteristic characteristic,
                                     int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        String characteristicUUIDString = characteristic.getUuid().toString();
        // UUID.toString gives the lowercase hyphenated form, so each case label must be written in
        // lowercase to match.
        switch (characteristicUUIDString) {
            case "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6":
                // A direct read of the probe characteristic posts the flag false; the button
                // characteristic's notifications post the same event type with true.
                EventBus.getDefault().post(new TemperatureProbeReadingEvent(
                        characteristic.getValue(),
                        gatt.getDevice(),
                        false
                ));
                break;
            case "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7":
                EventBus.getDefault().post(new TemperatureReadingEvent(
                        characteristic.getValue(),
                        gatt.getDevice(),
                        false
                ));
                break;
            case "9e744af0-747a-4539-b65f-e6b9aae53394":
                // The scale event takes the device first and the raw bytes second, the reverse of
                // the reading events' argument order.
                EventBus.getDefault().post(new TemperatureScaleReadingEvent(
                        gatt.getDevice(),
                        characteristic.getValue()
                ));
                break;
            case "7f8fbd65-f026-404f-a786-895b630edfb1":
                // Byte 4 decides which reading event is posted, and the whole payload goes into
                // the event, not just the bytes after it; a code other than 0x50 or 0x49 posts
                // nothing.
                byte responseCode = characteristic.getValue()[4];
                switch (responseCode) {
                    case 0x50:
                        EventBus.getDefault().post(new TemperatureProbeReadingEvent(
                                characteristic.getValue(),
                                gatt.getDevice(),
                                false
                        ));
                        break;
                    case 0x49:
                        EventBus.getDefault().post(new TemperatureReadingEvent(
                                characteristic.getValue(),
                                gatt.getDevice(),
                                false
                        ));
                        break;
                }
                break;
            case "d48193b1-911e-4b27-90d4-395b28244fdf":
                // Only a first byte of exactly 0x01 reports true; 0x00 or any other value reports
                // false.
                EventBus.getDefault().post(new OledStatusEvent(
                        gatt.getDevice(),
                        characteristic.getValue()[0] == 0x01
                ));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        final BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        String characteristicUUIDString =
                characteristic.getUuid().toString();
        // Fetched once and shared by the cases below; the ice calibration case calls getValue
        // again instead.
        byte[] valueArray = characteristic.getValue();

        switch(characteristicUUIDString) {
            case "f3bb0f83-bba9-4cbe-9b81-5e4ce61832bf":
                EventBus.getDefault().post(new ProbeFieldIceCalibrationEvent(
                        gatt.getDevice(),
                        characteristic.getValue()
                ));
                break;
            case "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7":
                // Notifications from this characteristic post the same event as a read of it, with
                // the flag false.
                EventBus.getDefault().post(new TemperatureReadingEvent(
                        valueArray,
                        gatt.getDevice(),
                        false
                ));
                break;
            case "48b34b0a-081f-46e7-b973-979908e0f681":
                // Byte 4 selects the button and whether a reading comes with it: 0x03 and 0x02 are
                // attributed to the probe characteristic UUID, 0x01 and 0x00 to the other, and
                // only 0x03 and 0x01 also post a reading flagged true. For example 0x01 at index 4
                // posts a button event for dffa1ad2 and then a TemperatureReadingEvent; any code
                // outside 0x00 to 0x03 posts nothing.
                switch (valueArray[4]) {
                    case 0x03:
                        EventBus.getDefault().post(new ButtonPressedEvent(
                                gatt.getDevice(),
                                "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6"
                        ));
                        EventBus.getDefault().post(new TemperatureProbeReadingEvent(
                                valueArray,
                                gatt.getDevice(),
                                true
                        ));
                        break;
                    case 0x02:
                        EventBus.getDefault().post(new ButtonPressedEvent(
                                gatt.getDevice(),
                                "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6"
                        ));
                        break;
                    case 0x01:
                        EventBus.getDefault().post(new ButtonPressedEvent(
                                gatt.getDevice(),
                                "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7"
                        ));
                        EventBus.getDefault().post(new TemperatureReadingEvent(
                                valueArray,
                                gatt.getDevice(),
                                true
                        ));
                        break;
                    case 0x00:
                        EventBus.getDefault().post(new ButtonPressedEvent(
                                gatt.getDevice(),
                                "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7"
                        ));
                        break;
                }
                break;
            case "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6":
                // Notifications from the probe characteristic post the flag false, unlike the
                // probe reading that arrives through the button characteristic.
                EventBus.getDefault().post(new TemperatureProbeReadingEvent(
                        valueArray,
                        gatt.getDevice(),
                        false
                ));
                break;
            default:
                break;
        }
    }
}
