package com.welnemex.color;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.bluetooth.ColorReading;
import com.welnemex.bluetooth.SpectroScan;
import com.welnemex.search.ColorInstrumentSearchDescriptor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A scan taken by a colour instrument: its raw reading, the adjusted colour and the colours per
 * batch, with the gloss and UV readings of instruments that have them.
 */
public interface ColorScan extends ColorInstrumentSearchDescriptor {

    LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer);

    <T extends BatchedColor> Collection<T> getBatchedColors();

    String getModel();

    String getNativeBatch();

    double[] getRawColor();

    int toColor();

    String toHex();

    Map<String, Object> toMap();

    GlossMeasurement getGloss();

    UVMeasurement getUV();

    SpectralCurve getSpectralCurve();

    SpectralCurve getSpectralCurve(String batch);

    /**
     * Rebuilds a scan from the JSON of its toMap: a SpectroScan when the JSON holds a spectral
     * curve, else a colorimeter's ColorReading.
     */
    static ColorScan create(String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        // Only the presence of "curve" decides, so even a JSON-null curve gives a SpectroScan.
        // Text that is not a JSON object throws.
        return object.has("curve") ? new SpectroScan(object) : new ColorReading(object);
    }
}
