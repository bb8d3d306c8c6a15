/*
 * Holds one scan's measured data (spectral curve, raw color, optional gloss, UV and wt readings,
 * and colors translated into other batches) and turns it into Lab values and a serializable map.
 * It is built either from a stored JSON object or from values gathered during a scan, and toMap
 * writes it back out. Every Lab it reports for the native batch comes from spectralCurve.toLab,
 * while batchedColors holds the other batches as Lab-only entries or curves. ScanType SPECTROLESS
 * changes what toMap writes and hides the curve from getSpectralCurve.
 */
package com.welnemex.bluetooth;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.util.JsonArrayUtils;
import com.welnemex.color.BatchColor;
import com.welnemex.color.BatchedColor;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.color.UVMeasurement;
import com.welnemex.therma.util.ByteUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This class is a storage container for color-related data sets captured during the scanning
 * process.  Its main function is to emit a CIE-compatible Lab color value.
 */
public class SpectroScan implements ColorScan {
    /**
     * The JSON constructor always sets SPECTRO; only the value constructor can make a SPECTROLESS
     * scan.
     */
    private final ScanType scanType;
    private final String serial;
    private final String batch;
    private final String model;
    private final SpectralCurve spectralCurve;
    /**
     * -1 marks a missing scan count, and battery uses -1.0f the same way; toMap leaves out either
     * key while it holds its marker.
     */
    private final long scanCount;
    private final float battery;
    private final double[] rawColor;
    private final double[] wtNormalized;
    /**
     * Defaults to 100.0 when the JSON lacks it and to 0.0 in the value constructor until
     * setDeltaToUncorrected runs; toMap always writes it.
     */
    private double deltaToUncorrected;
    private GlossMeasurement gloss;
    private GlossMeasurement wtGloss;
    private final double[] wtSpectrum;
    /**
     * Mixes Lab-only BatchColor entries and SpectralCurve entries; toMap and
     * getSpectralCurve(String) tell them apart by whether getSpectralCurve() is null.
     */
    private final Collection<BatchedColor> batchedColors;
    private UVMeasurement uv;
    private UVMeasurement wtUv;

    /**
     * @param json JSON map of the scan
     */
    public SpectroScan(final JsonObject json) {
        scanType = ScanType.SPECTRO;
        // "serial", "model", "batch", "start", "step" and "curve" are needed; a missing one ends
        // in an exception.
        serial = json.get("serial").getAsString();
        model = json.get("model").getAsString();
        batch = json.get("batch").getAsString();
        deltaToUncorrected = json.has("delta_to_uncorrected_field_calibration")
                ? json.get("delta_to_uncorrected_field_calibration").getAsDouble()
                : 100.0;

        final int start = json.get("start").getAsInt();
        final int step = json.get("step").getAsInt();
        final double[] curveData;
        if (json.has("battery")) {
            battery = json.get("battery").getAsFloat();
        } else {
            battery = -1.0f;
        }
        // A UV block that fails isValidJSON is skipped and uv stays null; wt_uv is handled the
        // same way.
        if (json.has("uv") && UVMeasurement.isValidJSON(json.getAsJsonObject("uv"))) {
            uv = new UVMeasurement(json.getAsJsonObject("uv"));
        }

        if (json.has("wt_uv") && UVMeasurement.isValidJSON(json.getAsJsonObject("wt_uv"))) {
            wtUv = new UVMeasurement(json.getAsJsonObject("wt_uv"));
        }

        if (json.has("wt_normalized")) {
            wtNormalized = JsonArrayUtils.toDoubleArray(json.getAsJsonArray("wt_normalized"));
        } else {
            wtNormalized = null;
        }

        this.rawColor = JsonArrayUtils.toDoubleArray(json.getAsJsonArray("raw_color"));

        if (json.has("curve")) {
            curveData = JsonArrayUtils.toDoubleArray(json.getAsJsonArray("curve"));
        } else {
            throw new IllegalArgumentException("JSON is missing spectral curve data");
        }

        this.spectralCurve = new SpectralCurve(batch, model, curveData, start, step);

        if (json.has("scan_count")) {
            this.scanCount = json.get("scan_count").getAsLong();
        } else {
            this.scanCount = -1;
        }

        if (json.has("wt_spectrum")) {
            wtSpectrum = JsonArrayUtils.toDoubleArray(json.getAsJsonArray("wt_spectrum"));
        } else {
            wtSpectrum = null;
        }

        batchedColors = new ArrayList<>();

        if (json.has("batched_labs")) {
            JsonArray batchedColorsArray = json.getAsJsonArray("batched_labs");
            for (int i = 0; i < batchedColorsArray.size(); i++) {
                JsonObject batchedColorJSON = batchedColorsArray.get(i).getAsJsonObject();
                // Entries for the native batch are skipped in both loops, so the native color
                // comes only from spectralCurve; this also drops the native curve that toMap adds
                // through addNativeCurve when the map is read back.
                if (!batchedColorJSON.get("batch").getAsString().equals(batch)) {
                    batchedColors.add(
                            new BatchColor(
                                    batchedColorJSON.get("batch").getAsString(),
                                    batchedColorJSON.get("model").getAsString(),
                                    new Lab(batchedColorJSON)));
                }
            }
        }

        if (json.has("batched_curves")) {
            JsonArray batchedCurvesArray = json.getAsJsonArray("batched_curves");
            for (int i = 0; i < batchedCurvesArray.size(); i++) {
                JsonObject batchedCurveJSON = batchedCurvesArray.get(i).getAsJsonObject();
                if (!batchedCurveJSON.get("batch").getAsString().equals(batch)) {
                    // The curve data may sit in a nested "curve" object or directly in the entry
                    // beside batch and model.
                    JsonObject curveJson = batchedCurveJSON.has("curve") && batchedCurveJSON.get("curve").isJsonObject() ?
                            batchedCurveJSON.getAsJsonObject("curve") : batchedCurveJSON;
                    batchedColors.add(
                            new SpectralCurve(
                                    batchedCurveJSON.get("batch").getAsString(),
                                    batchedCurveJSON.get("model").getAsString(),
                                    curveJson));
                }
            }
        }
        if (json.has("wt_gloss")) {
            wtGloss = new GlossMeasurement(json.getAsJsonObject("wt_gloss"));
        }
        if (json.has("gloss")) {
            JsonObject glossJSON = json.getAsJsonObject("gloss");
            if (!glossJSON.has("id")) {
                ChromaModuleInfo.addSpectroId(serial, glossJSON);
            }
            gloss = new GlossMeasurement(glossJSON);
        } else {
            gloss = null;
        }
    }

    private void addNativeCurve(List<Map<String, Object>> batchedCurves) {
        // Appends a map with the native batch and spectralCurve.toMap() unless some entry already
        // carries that batch; the added map has no "model" key, and an entry without "batch" makes
        // requireNonNull throw.
        boolean nativeBatchRepresented = batchedCurves.stream().anyMatch(e -> ((String) Objects.requireNonNull(e.get("batch"))).equals(batch));
        if (!nativeBatchRepresented) {
            Map curveMap = new HashMap();
            curveMap.put("batch", batch);
            curveMap.put("curve", spectralCurve.toMap());
            batchedCurves.add(curveMap);
        }
    }


    @Override
    public LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer) {
        return spectralCurve.toLab(illuminant, observer);
    }

    @Override
    public Collection<BatchedColor> getBatchedColors() {
        return batchedColors;
    }

    /**
     * @return A mutable list containing colors and curves requested, mapped to the ModelID they
     * were translated to
     */
    @Override
    public <T extends BatchedLabColor> List<T> getBatchedLabColors(Illuminants illuminant, Observer observer) {
        // Keys join batch, model, illuminant name and observer name, for example
        // "7_17.0_D50_TWO_DEGREE". The native color goes in first, so a batched entry with the
        // same key never replaces it, and among batched entries the first with a key wins. Entries
        // whose toLab gives null are dropped, and the result follows HashMap order, not insertion
        // order.
        final Map<String, T> tempMap = new HashMap();
        String key = spectralCurve.getBatch() + "_"
                + spectralCurve.getModelID() + "_"
                + illuminant.name() + "_"
                + observer.name();
        tempMap.put(key, (T) new BatchColor(spectralCurve.getBatch(), spectralCurve.getModelID(), spectralCurve.toLab(illuminant, observer)));

        batchedColors.stream()
                .filter(e -> e.toLab(illuminant, observer) != null)
                .forEach(e -> {
                    final String mapKey = e.getBatch() + "_"
                            + e.getModelID() + "_"
                            + illuminant.name() + "_"
                            + observer.name();
                    if (!tempMap.containsKey(mapKey)) {
                        tempMap.put(mapKey, (T) new BatchColor(e.getBatch(), e.getModelID(), e.toLab(illuminant, observer)));
                    }
                });

        return new ArrayList<>(tempMap.values());
    }

    @Override
    public GlossMeasurement getGloss() {
        return gloss;
    }

    @Override
    public String getModel() {return model; }

    @Override
    public String getNativeBatch() {
        return batch;
    }

    @Override
    public String getNativeModel() {
        return model;
    }

    @Override
    public double[] getRawColor() {
        return rawColor;
    }

    @Override
    public SpectralCurve getSpectralCurve(final String batch) {
        // Returns the curve of the first entry in that batch that has one, else null; since the
        // JSON constructor skips native-batch entries, asking a JSON-built scan for its native
        // batch yields null.
        for (BatchedColor activeBatchedColor : batchedColors) {
            if (activeBatchedColor.getBatch().equals(batch) && activeBatchedColor.getSpectralCurve() != null) {
                return activeBatchedColor.getSpectralCurve();
            }
        }
        return null;
    }

    @Override
    public UVMeasurement getUV() {
        return uv;
    }

    @Override
    public int toColor() {
        return spectralCurve.toLab(Illuminants.D50, Observer.TWO_DEGREE).toColor();
    }

    @Override
    public String toHex() {
        // Uses D50 and two degrees, the same Lab as toColor.
        return getAdjustedLabColor().toHex();
    }

    public LabColor toLab(Illuminants illuminant, Observer observer) {
        return spectralCurve.toLab(illuminant, observer);
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap();
        map.put("serial", serial);
        map.put("model", model);
        map.put("batch", batch);

        if (scanCount != -1) {
            map.put("scan_count", scanCount);
        }

        map.put("delta_to_uncorrected_field_calibration", deltaToUncorrected);
        if (battery > -1.0f) {
            map.put("battery", battery);
        }
        if (gloss != null) {
            map.put("gloss", gloss.toMap());
        }
        // Serialize wtNormalized
        if (wtNormalized != null) {
            // wt_normalized is written as a JsonArray built here, wt_spectrum goes through
            // JsonArrayUtils, and raw_color is stored as the double[] itself.
            JsonArray wtCalibratedJson = new JsonArray();
            for (double wtCalibratedValue : wtNormalized) {
                wtCalibratedJson.add(wtCalibratedValue);
            }
            map.put("wt_normalized", wtCalibratedJson);
        }
        if (wtSpectrum != null) {
            map.put("wt_spectrum", JsonArrayUtils.toJsonArray(wtSpectrum));
        }

        map.put("raw_color", rawColor);

        // A SPECTROLESS scan stores D50 Labs for two and ten degrees in place of start, step and
        // curve; both still come from spectralCurve.
        if (scanType == ScanType.SPECTROLESS) {
            map.put("adjusted_lab", spectralCurve.toLab(Illuminants.D50, Observer.TWO_DEGREE).toMap());
            map.put("adjusted_lab_10_degree", getAdjustedLabColor(Illuminants.D50, Observer.TEN_DEGREE).toMap());
        } else {
            map.put("start", spectralCurve.getWavelengthStart());
            map.put("step", spectralCurve.getStep());
            map.put("curve", spectralCurve.getRawData());
        }

        List<Map<String, Object>> batchedLabs = new ArrayList<>();
        List<Map<String, Object>> batchedCurves = new ArrayList<>();

        for (BatchedColor batchedColor : batchedColors) {
            // A Lab-only entry yields one batched_labs item. A curve entry yields a batched_curves
            // item, except for SPECTROLESS, plus one batched_labs item for each pair from
            // Illuminants.values() and Observer.values(); requireNonNull throws if any pair's
            // toLab is null.
            if (batchedColor.getSpectralCurve() == null) {
                Map batchedColorMap = new HashMap();
                batchedColorMap.put("batch", batchedColor.getBatch());
                batchedColorMap.put("model", batchedColor.getModelID());
                batchedColorMap.put("lab", Objects.requireNonNull(batchedColor.getLabColor()).toMap());
                batchedLabs.add(batchedColorMap);
            } else {
                if (scanType != ScanType.SPECTROLESS) {
                    Map batchedColorMap = new HashMap();
                    batchedColorMap.put("batch", batchedColor.getBatch());
                    batchedColorMap.put("model", batchedColor.getModelID());
                    batchedColorMap.put("curve", batchedColor.getSpectralCurve().toMap());
                    batchedCurves.add(batchedColorMap);
                }

                for (Illuminants illuminant : Illuminants.values()) {
                    for (Observer observer : Observer.values()) {
                        Map batchedColorMap = new HashMap();
                        batchedColorMap.put("batch", batchedColor.getBatch());
                        batchedColorMap.put("model", batchedColor.getModelID());
                        batchedColorMap.put("lab", Objects.requireNonNull(batchedColor.toLab(illuminant, observer)).toMap());
                        batchedLabs.add(batchedColorMap);
                    }
                }
            }

        }

        addNativeCurve(batchedCurves);

        // Only SPECTRO writes batched_curves, so for SPECTROLESS the list, native curve included,
        // is left out; batched_labs is written even when empty.
        if (scanType == ScanType.SPECTRO) {
            map.put("batched_curves", batchedCurves);
        }

        map.put("batched_labs", batchedLabs);

        if (wtGloss != null) {
            map.put("wt_gloss", wtGloss.toMap());
        }

        if (uv != null) {
            map.put("uv", uv.toMap());
        }
        if (wtUv != null) {
            map.put("wt_uv", wtUv.toMap());
        }
        return map;
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return spectralCurve.toLab(Illuminants.D50, Observer.TWO_DEGREE);
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        // SPECTROLESS scans hide the curve here, though every Lab getter still computes from it.
        if (scanType == ScanType.SPECTROLESS) {
            return null;
        } else {
            return spectralCurve;
        }
    }

    public GlossMeasurement getWtGloss() {
        return wtGloss;
    }

    void setGloss(GlossMeasurement gloss) {
        this.gloss = gloss;
    }

    void setDeltaToUncorrected(double deltaToUncorrected) {
        this.deltaToUncorrected = deltaToUncorrected;
    }

    /**
     * Unlike the JSON constructor, wtSpectrum must be non-null, uv is always built from uvData,
     * gloss stays null until setGloss, and batchedColors is copied into a new list, so later
     * changes to the caller's list do not reach this scan; raw color floats are widened to
     * doubles.
     */
    public SpectroScan(ScanType scanType, String serial, String model, String batch, float battery, float[] rawColor, double[] wtNormalized, double[] wtSpectrum,
                       SpectralCurve spectralCurve, long scanCount, GlossMeasurement wtGloss, List<BatchedColor> batchedColors, int[] uvData, UVMeasurement wtUv) {
        this.serial = serial;
        this.batch = batch;
        this.model = model;
        this.spectralCurve = spectralCurve;
        this.scanCount = scanCount;
        this.battery = battery;
        this.rawColor = ByteUtilities.floatArrayToDoubleArray(rawColor);
        this.wtNormalized = wtNormalized;
        this.wtSpectrum = Objects.requireNonNull(wtSpectrum);
        this.scanType = scanType;
        this.batchedColors = new ArrayList<>(batchedColors);
        this.wtGloss = wtGloss;
        this.uv = new UVMeasurement(uvData);
        this.wtUv = wtUv;
    }

    protected enum ScanType {
        SPECTROLESS, SPECTRO
    }
}
