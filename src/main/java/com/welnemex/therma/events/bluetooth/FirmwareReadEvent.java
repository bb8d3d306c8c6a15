/*
 * Holds a firmware version as raw bytes or as dotted text and renders it as text, hex major and
 * minor numbers, or a float; each constructor sets only one of the two forms.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

public class FirmwareReadEvent extends BluetoothBusEvent {

    private final byte[] data;
    private final String version;

    public FirmwareReadEvent(byte[] data, BluetoothDevice device) {
        super(device);
        this.data = data;
        this.version = null;
    }

    /**
     * Creates the event from a textual version
     */
    public FirmwareReadEvent(String version, BluetoothDevice device) {
        super(device);
        this.data = null;
        this.version = version;
    }


    public String getFirmwareText(Context context) {
        if (version != null) {
            return version;
        } else if (data != null) {
            // Bytes {0x01, 0x0A} become v1.0A; a negative byte prints as its unsigned two-digit
            // hex form.
            return String.format("v%01X.%02X", data[0], data[1]);
        } else {
            return "";
        }
    }

    private int getVersionComponent(int index) {
        // Both forms are parsed as hex, so text 1.0A and bytes {0x01, 0x0A} both give major 1 and
        // minor 10.
        return Integer.parseInt(version != null ? version.split("\\.")[index] : String.format("%01X", data[index]), 16);
    }

    public int getMajor() {
        return getVersionComponent(0);
    }

    public int getMinor() {
        return getVersionComponent(1);
    }

    /**
     * Gives the firmware version as a float
     * or -1.0 if no raw version bytes are present
     */
    @Deprecated
    public Float getFirmwareVersion() {
        if (data == null) {
            Log.d("com.welnemex.therma", "FirmwareReadEvent does not support float representation of firmware");
            return -1f;
        }
        // Joins the bytes' signed decimal values, so {1, 10} becomes 1.10 and parses to 1.1, the
        // same float as {1, 1}.
        return Float.valueOf(data[0] + "." + data[1]);
    }
}
