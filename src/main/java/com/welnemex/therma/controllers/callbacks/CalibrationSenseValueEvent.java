/*
 * Decodes a calibration payload into sense values, optional ambient values, an optional gloss
 * value and optional UV values. Every decoded sense and ambient value is shifted up by 0.2. All
 * decoding happens in the main constructor, and the shorter constructors pass null for the gloss
 * and UV bytes. The getters return the stored arrays themselves.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController.Devices;
import com.welnemex.therma.events.bluetooth.BluetoothBusEvent;
import com.welnemex.therma.util.ByteUtilities;

public class CalibrationSenseValueEvent extends BluetoothBusEvent {

    private final float rawGlossValue;
    private final float[] senseValues;
    private final float[] ambientSenseValues;
    private final int[] uv;


    public CalibrationSenseValueEvent(BluetoothDevice bluetoothDevice, int deviceType,
                                      byte[] characteristicValueBytes,
                    byte[] glossCharacteristicValueBytes,
                    byte[] uvCharacteristicValueBytes) {
        super(bluetoothDevice);

        // Without gloss bytes, the -1 marker returned by getRawGlossValue is stored.
        if (glossCharacteristicValueBytes != null) {
            rawGlossValue = ByteUtilities.byteArrayToCharBE(glossCharacteristicValueBytes);
        } else {
            rawGlossValue = -1.0f;
        }

        // Device type 21 decodes 16 * 2 + 4 * 2 = 40 values of two bytes each (80 bytes); other
        // types decode 16 * 2 = 32 values (64 bytes).
        if (deviceType == Devices.COLOR_MUSE_1_V6) {
            senseValues = ByteUtilities.byteArrayToSpectralSense(characteristicValueBytes, 0,
                    16 * 2 + 4 * 2);
        } else {
            senseValues = ByteUtilities.byteArrayToSpectralSense(characteristicValueBytes, 0, 16 * 2);
        }
        // The offset is applied before validation. A decoded 1.0 becomes exactly 1.2f, and a
        // decoded value below -0.2 becomes negative, so areSenseValuesValid rejects both.
        for (int i = 0; i < senseValues.length; i++) {
            senseValues[i] += 0.2f;
        }
        // four ambient values follow where the sense values end, when the payload holds them
        if (senseValues.length*2 + 4*2 <= characteristicValueBytes.length) {
            ambientSenseValues = ByteUtilities.byteArrayToAmbientSense(characteristicValueBytes, senseValues.length*2, 4);
            for (int i = 0; i < ambientSenseValues.length; i++) {
                ambientSenseValues[i] += 0.2f;
            }
        } else {
            ambientSenseValues = null;
        }
        if (uvCharacteristicValueBytes != null) {
            // Passes half the byte count, so 8 bytes give 4, and an odd count is rounded down by
            // integer division.
            uv = ByteUtilities.unsignedByteArrayToIntBE(uvCharacteristicValueBytes, 0, uvCharacteristicValueBytes.length/2);
        } else {
            uv = null;
        }
    }

    public CalibrationSenseValueEvent(BluetoothDevice bluetoothDevice,
                                      int deviceType, byte[] characteristicValueBytes,
                                      byte[] glossCharacteristicValueBytes) {
        this(bluetoothDevice, deviceType, characteristicValueBytes, glossCharacteristicValueBytes,
                null);
    }

    public CalibrationSenseValueEvent(BluetoothDevice bluetoothDevice,
                                      int deviceType, byte[] characteristicValueBytes) {
        this(bluetoothDevice, deviceType, characteristicValueBytes, null, null);
    }

    public float[] getSenseValues() {
        return senseValues;
    }

    /**
     * may be null
     * @return the ambient sense values as floats
     */
    public float[] getAmbientSenseValues() {
        return ambientSenseValues;
    }

    /**
     * @return false if any sense value is negative or exactly 1.2, else true
     */
    public boolean areSenseValuesValid() {
        // Only the sense values are checked. Ambient, gloss and UV values are not.
        for (float senseValue : senseValues) {
            if (senseValue < 0 || senseValue == 1.2f) {
                return false;
            }
        }

        return true;
    }

    /**
     * Gets the RAW gloss.
     *
     * @return the RAW gloss, or -1 when no gloss bytes were given
     */
    public float getRawGlossValue() {
        return rawGlossValue;
    }

    public int[] getUV(){ return uv; }

}
