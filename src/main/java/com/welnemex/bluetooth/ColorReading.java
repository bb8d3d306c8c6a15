/*
 * Holds one color measurement from a Bluetooth instrument: the raw sensor triple, battery level,
 * module identity, adjusted Lab colors for the 2° and 10° observers, and a list of batched Lab
 * colors. An instance either starts from a module record and raw data, with the Lab fields left
 * null, or is rebuilt from JSON using the keys that toMap writes. The protected helpers work on
 * calibration data. correctRawReadings normalizes readings to a white tile and applies a quadratic
 * correction, solveLeastSquares fits a transform matrix, adaptXyz does a Bradford white-point
 * adaptation, and applyColorMatrix applies a fitted matrix to one reading. The sample count, patch
 * count and white-point hooks return zeros in this class.
 */
package com.welnemex.bluetooth;

import app.util.MatrixUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import com.welnemex.color.XYZ;
import com.welnemex.util.JsonArrayUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Color scan read from a Bluetooth color instrument, holding the raw reading,
 * the adjusted Lab colors and the batched colors.
 */
public class ColorReading implements ColorScan {

    protected final String batch;
    protected final String model;
    protected final String serial;
    /**
     * getRawColor returns this same array, so a caller that writes to it changes this reading.
     */
    private final double[] rawColor;
    /**
     * -1 marks an unknown battery level; toMap then leaves the key out.
     */
    private final float battery;
    /**
     * getBatchedColors exposes this same list through an unchecked cast, so the caller's element
     * type must fit BatchedLabColor.
     */
    protected final LinkedList<BatchedLabColor> batchedColors;
    /**
     * Only the JSON constructor in this class sets these two fields; the package constructor
     * leaves them null, and toMap or the getters throw NullPointerException until they are filled.
     */
    protected LabColor adjustedLab2;
    protected LabColor adjustedLab10;

    @Override
    public List<BatchedLabColor> getBatchedLabColors(Illuminants illuminant, Observer observerAngle) {
        // A ten-degree request always gets a new empty list. Otherwise an entry must match both
        // the illuminant and the observer, compared with Objects.equals so that null matches null.
        if(observerAngle == Observer.TEN_DEGREE){
            return new ArrayList<>();
        }

        return batchedColors.stream().filter(color -> {
            return Objects.equals(color.getIlluminant(), illuminant) && Objects.equals(color.getObserverAngle(), observerAngle);
        }).collect(Collectors.toList());
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return adjustedLab2;
    }

    @Override
    public LabColor getAdjustedLabColor(Illuminants illuminant, Observer observerAngle) {
        // Any observer other than TEN_DEGREE uses the two-degree color; a null observer throws
        // NullPointerException from the switch.
        switch (observerAngle) {
            case TEN_DEGREE:
                return adjustedLab10.toLab(illuminant);
            case TWO_DEGREE:
            default:
                return adjustedLab2.toLab(illuminant);
        }
    }

    public String getBatch() {
        return batch;
    }

    @Override
    public <T extends BatchedColor> Collection<T> getBatchedColors() {
        return (Collection<T>) (Collection) batchedColors;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public String getNativeBatch() { return batch; }

    @Override
    public String getNativeModel() { return model; }

    @Override
    public double[] getRawColor() {
        return rawColor;
    }

    @Override
    public int toColor() {
        // toColor and toHex always use the two-degree adjusted color.
        return adjustedLab2.toColor();
    }

    @Override
    public String toHex() {
        return adjustedLab2.toHex();
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("model", model);
        result.put("batch", batch);
        result.put("serial", serial);

        // The raw array itself goes into the map, not a copy.
        result.put("raw_color", rawColor);
        result.put("adjusted_lab_10_degree", adjustedLab10.toMap());
        result.put("adjusted_lab", adjustedLab2.toMap());
        // Because -1 is the no-battery marker, the key is omitted here and the JSON constructor
        // restores -1.
        if(battery != -1){
            result.put("battery", battery);
        }

        List<Map<String, Object>> serializedColor = new ArrayList<>();

        Map<String, Object> colorMap;

        // Each batched color is written with the Lab for its own illuminant, under the keys that
        // the JSON constructor reads back.
        for (BatchedLabColor color : batchedColors) {
            colorMap = new HashMap<>();
            colorMap.put("batch", color.getBatch());
            colorMap.put("model", color.getModelID());
            colorMap.put("lab", color.toLab(color.getIlluminant()).toMap());
            serializedColor.add(colorMap);
        }
        result.put("batched_labs", serializedColor );
        return result;
    }

    /**
     * Transposes the readings, converts the reference values from D50 to the custom illuminant and
     * transposes those as well, then fits the matrix that maps readings to the references.
     */
    double[][] transformMatrix(double[][] sourceSpectra, double[][] labColors) {
        double[][] colorimeterReadings = MatrixUtils.transpose(sourceSpectra);
        labColors = MatrixUtils.transpose(toCustomIlluminant(labColors));
        return solveLeastSquares(labColors, colorimeterReadings);
    }

    // Least-squares fit: yOfX * x^T * (x * x^T)^-1
    static double[][] solveLeastSquares(final double[][] yOfX, final double[][] x) {
        // For x with k rows and n columns, left is m×k and right is k×k, so the result is m×k; for
        // example, 3 channels over 24 samples give a 3×3 right-hand side.
        double[][] transposedX = MatrixUtils.transpose(x);
        double[][] left = MatrixUtils.multiplyMatrices(yOfX, transposedX);
        double[][] right = MatrixUtils.multiplyMatrices(x, transposedX);
        MatrixUtils.invert(right);
        return MatrixUtils.multiplyMatrices(left, right);
    }

    double[][] toCustomIlluminant(double[][] labColors) {
        // Uses the white-point and patch-count hooks, which return zeros in this class.
        double[] customWhitePoint = getWhitePoint();
        return XYZ.d50XYZ2CustomIlluminant(labColors, getPatchCount(), customWhitePoint);
    }

    protected double[][] correctRawReadings(double[][] rawReadings, double[][] labPatchXYZs) {
        double[][] xyzValues = new double[getSampleCount()][3];
        double[][] rawCorrected = new double[getSampleCount()][3];
        // Row 18 is taken as the white tile, so rawReadings needs at least 19 rows. Its values are
        // stored in the whitePoint field, which applyColorMatrix reuses.
        double[] whiteTile = rawReadings[18];

        this.whitePoint = new double[]{ whiteTile[0], whiteTile[1], whiteTile[2] };

        for(int i = 0; i < getSampleCount(); i++) {
            // Each channel is scaled so the white tile reads 100; e.g. a raw 500 against a white
            // of 2000 becomes 25.
            xyzValues[i][0] = rawReadings[i][0] * 100 / whitePoint[0];
            xyzValues[i][1] = rawReadings[i][1] * 100/ whitePoint[1];
            xyzValues[i][2] = rawReadings[i][2] * 100/ whitePoint[2];
        }

        for(int i = 0; i < getSampleCount(); i++) {
            // X loses 0.0015X² and gains 0.0007XY through the subtracted negative, Z loses
            // 0.0016Z² and gains 0.0012XY, and Y is unchanged. With X = Y = 50, X becomes 50 −
            // 3.75 + 1.75 = 48.
            rawCorrected[i][0] = xyzValues[i][0] - 0.0015 * xyzValues[i][0] * xyzValues[i][0] - -0.0007 * xyzValues[i][0] * xyzValues[i][1];
            rawCorrected[i][1] = xyzValues[i][1];
            rawCorrected[i][2] = xyzValues[i][2] - 0.0016 * xyzValues[i][2] * xyzValues[i][2] - -0.0012 * xyzValues[i][1] * xyzValues[i][0];
        }

        return rawCorrected;
    }

    protected double[] adaptXyz(double x, double y, double z, boolean toD65) {
        // D65 white point when toD65, D50 otherwise
        double[] wpDest = toD65 ? new double[]{ 0.95047, 1.0, 1.08883 } : new double[]{ 0.96422, 1.00000, 0.82521 };
        // The source white comes from the getWhitePoint hook, not from the whitePoint field that
        // correctRawReadings sets.
        double[] wp = getWhitePoint();
        double[][] matrixMa = XYZ.BRADFORD;
        double[][] matrixMaInv = XYZ.BRADFORD_INVERSE;

        double[] sourceResponse = MatrixUtils.multiplyVector(matrixMa, wp); // Identify the sensor responses associated with the original illuminant
        double[] targetResponse = MatrixUtils.multiplyVector(matrixMa, wpDest); // Identify the sensor responses associated with the target illuminant
        double[][] matrixD = {
                { targetResponse[0] / sourceResponse[0],    0.,                0. },
                {                0., targetResponse[1] / sourceResponse[1],    0. },
                {                0.,                0., targetResponse[2] / sourceResponse[2] }
        }; //  compute a matrix that converts the sensor response under the test illuminant to the sensor response from the same surface under the target illuminant.
        double[][] mult = MatrixUtils.multiplyMatrices(matrixMaInv, matrixD);
        // adaptation = Ma⁻¹ · D · Ma. When the source and target whites are equal, D is the
        // identity and the XYZ values come back unchanged.
        double[][] adaptation = MatrixUtils.multiplyMatrices(mult, matrixMa);

        // Multiply this matrix by the XYZ values for the test surface obtained under the test illuminant to obtain the XYZ values for the test surface under the target illuminant.
        return MatrixUtils.multiplyVector(adaptation, new double[] { x, y, z });
    }

    protected double[] applyColorMatrix(double[] xyz, double[][] correction) {
        // Reads the whitePoint field, which holds zeros until correctRawReadings runs; with zeros
        // every channel divides by zero and gives infinite or NaN values.
        double[] normalized = { xyz[0] * 100 / whitePoint[0], xyz[1] * 100 / whitePoint[1], xyz[2] * 100 / whitePoint[2] };
        double x = normalized[0];
        double y = normalized[1];
        double z = normalized[2];
        // Applies the same quadratic correction as correctRawReadings, then multiplies the
        // corrected triple by the fitted correction matrix.
        return MatrixUtils.multiplyVector(correction, new double[]{ x - 0.0015 * x * x - -0.0007 * x * y, y, z - 0.0016 * z * z - -0.0012 * y * x });
    }

    @Override
    public GlossMeasurement getGloss() {
        // This reading has no gloss, UV or spectral data, so each of these four getters returns
        // null.
        return null;
    }

    @Override
    public UVMeasurement getUV() {
        return null;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        return null;
    }

    @Override
    public SpectralCurve getSpectralCurve(String name){
        return null;
    }

    protected int getSampleCount() {
        // The three hooks below return zero sizes and a zero white point in this class.
        return 0;
    }

    protected double[] getWhitePoint() {
        return new double[]{0, 0, 0};
    }

    protected int getPatchCount() {
        return 0;
    }

    /**
     * Starts as zeros, is filled from the white tile by correctRawReadings, and is read by
     * applyColorMatrix.
     */
    protected double[] whitePoint = new double[3];

    /**
     * Identity fields come from the module record; the batched list starts empty and both adjusted
     * Lab fields stay null.
     */
    ColorReading(double[] rawColor, float battery, ChromaModuleInfo chromaConfig) {
        this.battery = battery;
        this.rawColor = rawColor;
        this.batch = chromaConfig.getBatch();
        this.model = chromaConfig.getModel();
        this.serial = chromaConfig.getSerial();
        this.batchedColors = new LinkedList<>();
    }

    /**
     * Reads a reading back from the keys of its toMap; a missing battery is -1, as toMap leaves it out.
     */
    public ColorReading(JsonObject json) {
        // A missing required key makes get return null, and the call chained on it then throws.
        this.batch = json.get("batch").getAsString();
        this.model = json.get("model").getAsString();
        this.serial = json.get("serial").getAsString();
        this.rawColor = JsonArrayUtils.toDoubleArray(json.getAsJsonArray("raw_color"));
        this.battery = json.has("battery") ? json.get("battery").getAsFloat() : -1;
        this.adjustedLab2 = new Lab(json.getAsJsonObject("adjusted_lab"));
        this.adjustedLab10 = new Lab(json.getAsJsonObject("adjusted_lab_10_degree"));
        this.batchedColors = new LinkedList<>();
        // Each batched entry is rebuilt as a BatchColor from its batch, model and Lab object.
        for (JsonElement color : json.getAsJsonArray("batched_labs")) {
            JsonObject colorJson = color.getAsJsonObject();
            batchedColors.add(new BatchColor(colorJson.get("batch").getAsString(), colorJson.get("model").getAsString(), colorJson.getAsJsonObject("lab")));
        }
    }
}
