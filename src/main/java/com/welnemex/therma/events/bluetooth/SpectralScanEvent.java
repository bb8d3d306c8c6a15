/*
 * Holds the results of a spectral scan: sense values plus optional ambient sense values, raw gloss
 * value and UV sense values. One constructor takes decoded arrays; the byte-based constructors
 * chain down to one that decodes raw payloads, choosing the sense count by device type and reading
 * ambient values only when the payload is long enough. Absent parts are left null.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController.Devices;
import com.welnemex.therma.util.ByteUtilities;

import java.util.Objects;

/**
 * Indicates that a spectral scan has completed on a particular device.
 */
public class SpectralScanEvent extends BluetoothBusEvent {

    private final float[] senseValues;
    private final float[] ambientSenseValues;
    private final Float rawGlossValue;
    private final int[] uvSenseValues;


    /**
     * Stores the arrays as given, without checking their lengths or nullness.
     */
    public SpectralScanEvent(BluetoothDevice device,
                             float[] values,
                             float[] extendedValues,
                             Float gloss,
                             int[] uvValues
                             ) {
        super(device);
        this.senseValues = values;
        this.ambientSenseValues = extendedValues;
        this.rawGlossValue = gloss;
        this.uvSenseValues = uvValues;
    }

    public SpectralScanEvent(BluetoothDevice device, int deviceType, byte[] values) {
        // Builds an event with no gloss and no UV data.
        this(device, deviceType, values, null);
    }

    public SpectralScanEvent(BluetoothDevice device, int deviceType, byte[] values, byte[] glossValue) {
        // Builds an event with no UV data; the payload and gloss go on to the full decoding
        // constructor.
        this(device, deviceType, null, values, glossValue);
    }

    public SpectralScanEvent(BluetoothDevice device, int deviceType, byte[] uvValues, byte[] values, byte[] glossValue) {
        super(device);
        if (glossValue == null) {
            this.rawGlossValue = null;
        }
        else {
            this.rawGlossValue = (float)ByteUtilities.byteArrayToCharLE(glossValue);
        }
        if (deviceType == Devices.COLOR_MUSE_1_V6) {
            // COLOR_MUSE_1_V6 payloads are decoded with 40 as the count argument, all other
            // devices with 32.
            this.senseValues = ByteUtilities.byteArrayToSpectralSense(values, 0, 40);
        }
        else {
            this.senseValues = ByteUtilities.byteArrayToSpectralSense(values, 0, 32);
        }

        // four ambient values follow where the sense values end, when the payload holds them
        if (this.senseValues.length*2 + 4*2 <= values.length) {
            this.ambientSenseValues = ByteUtilities.byteArrayToAmbientSense(values, this.senseValues.length*2, 4);
        }
        else {
            this.ambientSenseValues = null;
        }

        if (uvValues == null) {
            this.uvSenseValues = null;
        }
        else {
            // The count is half the array length rounded down, so a 7-byte array asks for three
            // values.
            this.uvSenseValues = ByteUtilities.unsignedByteArrayToIntBE(uvValues, 0, uvValues.length / 2);
        }
    }

    public float[] getSenseValues() {
        return senseValues;
    }

    public int[] getUvSenseValues() {
        return uvSenseValues;
    }


    /**
     * @return the ambient sense values, or null when the scan carried none
     */
    public float[] getAmbientSenseValues() { return this.ambientSenseValues; }

    /**
     * Throws NullPointerException when the scan carried no ambient values, for callers that cannot
     * proceed without them.
     */
    public float[] requireAmbientSenseValues() { return Objects.requireNonNull(ambientSenseValues); }

    /**
     * This just returns null unless the rawValue is defined
     */
    public Float getRawGlossValue() { return this.rawGlossValue; }

}
