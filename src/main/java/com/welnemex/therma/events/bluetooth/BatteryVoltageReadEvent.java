/*
 * Converts a raw battery reading into volts and a whole-number percentage, or carries a voltage
 * and percentage supplied directly. The first constructor scales the reading by a per-device
 * reference voltage and a scaling factor, then maps the voltage linearly between a device- and
 * firmware-dependent minimum and 4 V.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController.Devices;
import com.welnemex.therma.util.ByteUtilities;

public class BatteryVoltageReadEvent extends BluetoothBusEvent {

    private final double voltage;
    private final double percent;
    /**
     * Zero when the event was built from a given voltage, where no scaling applies.
     */
    private final double factor;

    // reference voltage in millivolts
    private static float getBatteryReferenceVoltage(int deviceType) {
        if (deviceType == Devices.COLOR_MUSE_1_V6) {
            return 1210;
        }
        return 3300;
    }

    private static double getScalingFactor(Float measuredScalingFactor, int deviceType, int version) {
        // A measured factor, when supplied, overrides the per-device default.
        if (measuredScalingFactor != null) {
            return measuredScalingFactor;
        }
        switch (deviceType) {
            case Devices.SPECTRO:
            case Devices.COLOR_MUSE_PRO:
                return 2.06;
            case Devices.COLOR_MUSE_2:
                return 3.364;
            default:
                return 2.0;
        }
    }


    public BatteryVoltageReadEvent(byte[] data, BluetoothDevice device, Float scalingFactor, int deviceType, int deviceTypeHw, int version) {
        super(device);
        int reading = ByteUtilities.byteArrayToIntLE(data, 0);
        factor = getScalingFactor(scalingFactor, deviceType, version);
        // For example reading 2048 with the 3300 mV reference and factor 2.0 gives 2048 * 3300 /
        // 4096 = 1650, times 2 is 3300, divided by 1000 is 3.3 V.
        voltage = (reading * getBatteryReferenceVoltage(deviceType)) / 4096f * factor / 1000 ;
        if (voltage >= 4) {
            percent = 100;
        }
        else {
            // The minimum is chosen in order: COLOR_MUSE gives 3.5, then hardware type 107 gives
            // 3.8, then COLOR_MUSE_2 above version 39, or any type but GEN_3 and S45 at version
            // 0x64 or later, gives 3.6; anything else gives 3.85.
            double min_voltage = deviceType == Devices.COLOR_MUSE ? 3.5 :
                    deviceTypeHw == 107 ? 3.8 :
                    (deviceType == Devices.COLOR_MUSE_2 && version > 39) || (deviceType != Devices.GEN_3 && deviceType != Devices.S45 && version >= 0x64) ? 3.6 : 3.85;
            if (voltage < min_voltage) {
                percent = 0;
            } else {
                // Floored to a whole number, so 3.75 V with a 3.5 V minimum gives 50.
                percent = (int)Math.floor(((voltage-min_voltage)/(4-min_voltage))*100);
            }
        }
    }

    /**
     * Creates an event from a voltage reading and a given percent.
     *
     * @param voltage the voltage reading (mV)
     * @param percent the percent to report
     */
    public BatteryVoltageReadEvent(BluetoothDevice device, double voltage, double percent) {
        super(device);
        // Stored in volts like the other constructor's result, so getMilliVoltage returns the
        // input unchanged.
        this.voltage = voltage / 1000;
        this.percent = percent;
        factor = 0;
    }

    public double getVoltage() {
        return voltage;
    }

    /**
     * @return the voltage expressed in Millivolt
     */
    public double getMilliVoltage() {
        return voltage * 1000;
    }

    public double getPercent() {
        return percent;
    }

    public double getScalingFactor() {
        return factor;
    }

    public boolean isInstantVoltageReading() { return false; }
}
