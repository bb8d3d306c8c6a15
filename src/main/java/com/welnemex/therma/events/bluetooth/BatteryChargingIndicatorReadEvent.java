/*
 * Decodes a two-byte charging indicator into charging and charge-complete flags, fixed in the
 * constructor.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

public class BatteryChargingIndicatorReadEvent extends BluetoothBusEvent {
    private final boolean isCharging;
    private final boolean isChargeComplete;

    public BatteryChargingIndicatorReadEvent(byte[] data, BluetoothDevice device) {
        super(device);
        // Byte 1 of 0 means not charging whatever byte 0 holds; byte 1 of 1 with byte 0 of 0 means
        // charging but not complete; any other pair, such as {1, 1} or byte 1 of 2, sets both
        // flags.
        if (data[1] == 0) {
            isCharging = false;
            isChargeComplete = false;
        }
        else if (data[1] == 1 && data[0] == 0) {
            isCharging = true;
            isChargeComplete = false;
        }
        else {
            isCharging = true;
            isChargeComplete = true;
        }
    }

    public boolean isCharging() {
        return isCharging;
    }

    public boolean isChargingComplete() {
        return isChargeComplete;
    }
}
