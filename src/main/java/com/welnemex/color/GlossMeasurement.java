package com.welnemex.color;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ChromaModuleInfo;
import com.welnemex.bluetooth.SpectroInfo;
import com.welnemex.bluetooth.spectro.SpectroModel;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The gloss reading of a scan: the ambient sense values, the raw gloss count the instrument
 * reported (ambient gloss) and the gloss derived from it, on the 0 to 1 scale of the gloss output
 * space's black and white points. The id names the gloss output space (its batch), "-" for none.
 */
public class GlossMeasurement {

    private final String id;
    private final float[] ambientSense;
    /**
     * Null when the instrument gave no raw gloss count, and then left out of toMap.
     */
    private final Float ambientGloss;
    /**
     * Stored as float, so the double passed in is narrowed.
     */
    private final float gloss;

    /**
     * @param referenceAmbientSense not kept: every caller passes null
     */
    public GlossMeasurement(String id, float[] ambientSense, float[] referenceAmbientSense, Float ambientGloss, double gloss) {
        this.id = id;
        this.ambientSense = ambientSense;
        this.ambientGloss = ambientGloss;
        this.gloss = (float) gloss;
    }

    /**
     * Reads the keys toMap writes; ambient_gloss may be absent.
     */
    public GlossMeasurement(JsonObject json) {
        // "id" and "gloss" must be present; "ambient_gloss" may be absent or JSON null.
        this(json.get("id").getAsString(),
                new Gson().fromJson(json.get("ambient_sense"), float[].class),
                null,
                json.has("ambient_gloss") && !json.get("ambient_gloss").isJsonNull() ? json.get("ambient_gloss").getAsFloat() : null,
                json.get("gloss").getAsDouble());
    }

    /**
     * Gloss of a spectral scan: the raw gloss count normalised between the black and white points
     * of the device's primary gloss output space, times that space's reference correction. A scan
     * without ambient values has no gloss reading (null); without a raw gloss count or a gloss
     * output space only the ambient values are kept, with gloss 0.
     *
     * @param calibration the calibration sense values the scan is corrected with; the gloss
     *                    reading does not depend on them
     */
    public static GlossMeasurement create(SpectralScanEvent event, ChromaModuleInfo chromaModuleInfo, float[] calibration) {
        float[] ambientSense = event.getAmbientSenseValues();
        if (ambientSense == null) {
            return null;
        }
        Float rawGloss = event.getRawGlossValue();
        List<SpectroModel.DeviceModelInfo> glossSpaces = SpectroInfo.getPrimaryOutputSpaces(chromaModuleInfo.getRawObject());
        if (rawGloss == null || glossSpaces.isEmpty()) {
            // The id "-" marks that there is no gloss output space; rawGloss is kept even when it
            // is null.
            return new GlossMeasurement("-", ambientSense, null, rawGloss, 0);
        }
        // Only the first primary output space is used.
        SpectroModel.DeviceModelInfo glossSpace = glossSpaces.get(0);
        // For example, a normalised value of 0.5 with a correction of 1.2 gives a gloss of 0.6.
        double gloss = glossSpace.normalizeGloss(rawGloss) * SpectroInfo.getGlossReferenceCorrection(glossSpace);
        return new GlossMeasurement(glossSpace.getBatch(), ambientSense, null, rawGloss, gloss);
    }

    public String getID() {
        return id;
    }

    /**
     * Returns the array itself, so changing it changes this measurement and its toRaw and toMap
     * too.
     */
    public float[] getAmbientSense() {
        return ambientSense;
    }

    public Float getAmbientGloss() {
        return ambientGloss;
    }

    public float getGloss() {
        return gloss;
    }

    /**
     * The ambient sense values, as they are written back to the instrument after the colour sense
     * values.
     */
    public float[] toRaw() {
        return ambientSense;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        // The array is put as is; the JSON constructor reads it back as a float array.
        map.put("ambient_sense", ambientSense);
        if (ambientGloss != null) {
            map.put("ambient_gloss", ambientGloss);
        }
        map.put("gloss", gloss);
        return map;
    }
}
