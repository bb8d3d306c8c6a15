/*
 * Persists one Realm record per device serial: the calibration chosen from a downloaded device
 * protobuf, its batch number and model, the chosen adjustment method, two red-green-blue sense
 * triples, and a Gson-serialised correction state. The protobuf constructor picks the
 * highest-priority calibration and adjustment method, stores their serialised bytes, and derives
 * the sense triples from the calibration JSON according to the model. parseDataMatrix,
 * getColorSetReference and getAdjustmentMethod parse those bytes again on every call, and the
 * correction getters and setters round-trip the JSON state. migrateLegacyData rebuilds the senses
 * of older records that hold negative values.
 */
package com.welnemex.bluetooth;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.protobuf.InvalidProtocolBufferException;
import com.welnemex.RealmManager;
import com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice;
import com.welnemex.bluetooth.spectro.SpectroModel;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.UVMeasurement;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.DeviceBatchException;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.internal.RealmObjectProxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Stored under the explicit Realm name __ChromaModuleInfo, so the schema name does not follow the
 * Java class name.
 */
@RealmClass(name = "__ChromaModuleInfo")
public class ChromaModuleInfo extends RealmObject implements io.realm.com_welnemex_bluetooth_ChromaModuleInfoRealmProxyInterface {
    /**
     * JSON text as bytes, decoded by getRawObject.
     */
    byte[] rawJson;
    String batch;
    String model;
    /**
     * As primary key, the serial makes insertOrUpdate replace the existing record for the same
     * device.
     */
    @PrimaryKey
    String serialNumber;
    /**
     * Gson form of ChromaState; getCorrections treats null as no state.
     */
    String correctionsJson;
    private byte[] adjustmentMethodBytes;
    /**
     * Epoch milliseconds of the last sense migration; the protobuf constructor leaves it at 0,
     * which is before the migration cutoff.
     */
    long timestamp;

    /**
     * Each list holds three values, red, green and blue, written by populateSenses.
     */
    private RealmList<Double> previousSense;
    private RealmList<Double> currentSense;
    // protobufs
    private byte[] calibrationBytes;

    /**
     * Realm needs a no-argument constructor to create instances; a generated proxy gets its object
     * context injected first.
     */
    public ChromaModuleInfo() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Reads at most rowCount entries. If the array is shorter, the remaining rows stay 0,0,0.
     * Values are read as long, so fractions are truncated. For example, rowCount 3 with 5
     * entries gives rows from entries 0 to 2.
     */
    private static class SenseDeserializer implements JsonDeserializer<double[][]> {
        private final int rowCount;

        private SenseDeserializer(int rowCount) {
            this.rowCount = rowCount;
        }

        @Override
        public double[][] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A non-array element makes getAsJsonArray throw IllegalStateException, and each item
            // read must be an object with all three sense keys.
            JsonArray jsonArray = json.getAsJsonArray();
            // Always rowCount rows of 3, regardless of the array length.
            double[][] values = new double[rowCount][3];
            int index = 0;
            for (JsonElement item : jsonArray) {
                if ( index == rowCount ) {
                    break;
                }
                values[index][0] = item.getAsJsonObject().get("redSense").getAsLong();
                values[index][1] = item.getAsJsonObject().get("greenSense").getAsLong();
                values[index][2] = item.getAsJsonObject().get("blueSense").getAsLong();
                index++;

            }
            return values;
        }
    }


    /**
     * Builds one row per entry of the xyz_d50 array, three columns each. For example, [[0.96, 1.0,
     * 0.82]] gives a 1 by 3 matrix; a shorter row leaves its remaining columns 0, and a longer one
     * throws ArrayIndexOutOfBoundsException.
     */
    private static class ColorSetDeserializer implements JsonDeserializer<double[][]> {
        @Override
        public double[][] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonArray jsonArray = json.getAsJsonObject().getAsJsonArray("xyz_d50");
            double[][] values = new double[jsonArray.size()][3];
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonArray row = jsonArray.get(i).getAsJsonArray();
                for (int j = 0; j < row.size(); j++) {
                    values[i][j] = row.get(j).getAsDouble();
                }
            }
            return values;

        }
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "serial=%s batch=%s model=%s",
                getSerial(), getBatch(), getModel());
    }

    /**
     * Acts only on records stamped before a fixed cutoff that also hold a negative sense. It
     * parses the stored calibration, rebuilds both triples and stamps the current time, so the
     * check fails on the next call. The record is then written in one transaction on the device
     * Realm, which is closed afterwards. A protobuf parse failure is swallowed and leaves the
     * record unchanged.
     */
    void migrateLegacyData() {
        // The deprecated Date constructor takes years since 1900 and a zero-based month, read in
        // the default time zone.
        Date lastUpdated = new Date(2019 - 1900, 10, 6);
        if ( this.realmGet$timestamp() < lastUpdated.getTime() ) {
            if ( hasNegativeSense() ) {
                try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfig())) {
                    realm.executeTransaction(r -> {
                        try {
                            ChromaDevice.ChromaCalibration cal = ChromaDevice.ChromaCalibration.parseFrom(realmGet$calibrationBytes());
                            populateSenses(new Gson().fromJson(cal.getDataJson(), JsonArray.class));
                            realmSet$timestamp(System.currentTimeMillis());
                            r.insertOrUpdate(this);
                        } catch (IOException ignored) {
                        }
                    });
                }

            }

        }
    }

    /**
     * Like the getters below, this parses correctionsJson again and returns null with a warning
     * when there is no state or no calibration data.
     */
    public  float[] getCorrectionFactor() {
        ChromaState state = getCorrections();
        if (state != null && state.calibrationData != null) {
            return state.calibrationData.correctionFactor;
        } else {
            Log.w("Sensor-SDK", "unable to get correction factor.... logical condition failed");
        }
        return null;
    }

    public  float[] getAmbientSense() {
        ChromaState state = getCorrections();
        if (state != null && state.calibrationData != null) {
            return state.calibrationData.ambientSense;
        } else {
            Log.w("Sensor-SDK", "unable to get ambient sense values.... logical condition failed");
        }
        return null;
    }


    /**
     * A gloss of 300 is used when the stored gloss factor is missing.
     */
    public GlossMeasurement getGlossMeasurement() {
        ChromaState state = getCorrections();
        if (state != null && state.calibrationData != null) {
            return state.calibrationData.toGlossMeasurement(300F);
        } else {
            Log.w("Sensor-SDK", "unable to get correction factor.... logical condition failed");
        }
        return  null;
    }

    public UVMeasurement getUvMeasurement() {
        ChromaState state = getCorrections();
        if (state != null && state.calibrationData != null) {
            // Missing UV values return null without a warning.
            if (state.calibrationData.uvValues == null) {
                return null;
            } else {
                return new UVMeasurement(state.calibrationData.uvValues);
            }
        } else {
            Log.w("Sensor-SDK", "unable to get correction factor.... logical condition failed");
        }
        return null;
    }

    /**
     * Any factor other than 1.2f counts as custom: [1.2, 1.2, 1.3] returns true at the third
     * value, while [1.2, 1.2, 1.2] or an empty array returns false. correctionFactor must be
     * non-null whenever calibrationData is set, since the loop reads it directly.
     */
    public boolean hasCustomCorrection() {
        ChromaState state = getCorrections();
        if (state != null && state.calibrationData != null) {
            float[] value = state.calibrationData.correctionFactor;
            for (float f : value) {
               if ( f != 1.2f ) {
                   return true;
               }

            }
        } else {
            Log.w("Sensor-SDK", "unable to get correction factor.... logical condition failed");
        }
        return false;
    }


    public String getBatch() {
        return this.realmGet$batch();
    }

    public RealmList<Double> getCurrentSenseValues() {
        return this.realmGet$currentSense();
    }

    public RealmList<Double> getPreviousSenseValues() {
        return this.realmGet$previousSense();
    }

    public String getModel() {
        return this.realmGet$model();
    }

    public String getSerial() {
        return this.realmGet$serialNumber();
    }

    /**
     * InputStreamReader without a charset decodes with the platform default; the JSON is parsed
     * again on every call.
     */
    public JsonObject getRawObject() {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(new InputStreamReader(new ByteArrayInputStream(realmGet$rawJson())), JsonObject.class);
    }

    /**
     * An object is read as the neural-network form, an array as the reference-sample list. No
     * data gives an empty list, which leaves colours unchanged. An unparsable protobuf returns
     * null.
     */
    LabConverter getAdjustmentMethod() {
        try {
            ChromaDevice.AdjustmentMethod am = ChromaDevice.AdjustmentMethod.parseFrom(realmGet$adjustmentMethodBytes());
            Gson gson = new Gson();
            JsonElement data = JsonParser.parseString(am.getAdjustmentMethodData());
            // Only a JSON object maps to NeuralNetworkConverter; arrays and other values go on to
            // the reference-sample path.
            NeuralNetworkConverter aiCorrectionMatrix = data.isJsonObject() ? gson.fromJson(data,
                    NeuralNetworkConverter.class) : null;
            if (aiCorrectionMatrix != null) {
                return aiCorrectionMatrix;
            }
            NearestNeighborConverter.ReferenceSample[] samples =
                    gson.fromJson(data, NearestNeighborConverter.ReferenceSample[].class);
            ArrayList<NearestNeighborConverter.ReferenceSample> list = new ArrayList<>();
            if (samples != null) {
                Collections.addAll(list, samples);
            }
            return new NearestNeighborConverter(list);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The stored calibration's data JSON becomes numberOfScanForImage rows of red, green and blue
     * through SenseDeserializer; a protobuf parse failure returns null.
     */
    double[][] parseDataMatrix(int numberOfScanForImage) {
        try {
            ChromaDevice.ChromaCalibration cal = ChromaDevice.ChromaCalibration.parseFrom(realmGet$calibrationBytes());
            return new GsonBuilder()
                    .registerTypeAdapter(double[][].class, new SenseDeserializer(numberOfScanForImage))
                    .create().fromJson(cal.getDataJson(), double[][].class);

        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same flow using the colour-set reference JSON and ColorSetDeserializer; null when the stored
     * calibration cannot be parsed.
     */
    double[][] getColorSetReference() {
        try {
            ChromaDevice.ChromaCalibration cal = ChromaDevice.ChromaCalibration.parseFrom(realmGet$calibrationBytes());
            return new GsonBuilder()
                    .registerTypeAdapter(double[][].class, new ColorSetDeserializer())
                    .create().fromJson(cal.getCalColorSetReferenceDataJson(), double[][].class);

        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a new parsed copy on each call, so changing it stores nothing; changes persist only
     * through setCalibrationData or setScanCount.
     */
    public ChromaState getCorrections() {
        if (realmGet$correctionsJson() == null) {
            return null;
        }
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(realmGet$correctionsJson(), ChromaState.class);
    }

    /**
     * Read-modify-write that keeps the stored scanCount, replaces calibrationData and serialises
     * the whole state again. On a managed Realm object this write needs an open write transaction.
     */
    public void setCalibrationData(CalibrationData calibrationData) {
        ChromaState state = getCorrections();
        if (state == null) {
            state = new ChromaState();
        }
        state.calibrationData = calibrationData;
        realmSet$correctionsJson(new Gson().toJson(state));
    }


    /**
     * Same pattern as setCalibrationData, keeping any stored calibrationData.
     */
    public void setScanCount(ScanCount scanCount) {
        ChromaState state = getCorrections();
        if (state == null) {
            state = new ChromaState();
        }
        state.scanCount = scanCount;
        realmSet$correctionsJson(new Gson().toJson(state));
    }

    /**
     * Sets "id" on json to the batch of the first primary output space. Nothing changes if no
     * record has this serial or the list is empty.
     */
    public static void addSpectroId(String deviceSerial, JsonObject json) {
            // Opens its own device Realm instance and closes it on return, so the record found is
            // used only inside this block.
            try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfig())) {
                ChromaModuleInfo info = realm.where(ChromaModuleInfo.class)
                        .equalTo("serialNumber", deviceSerial).findFirst();
                if (info != null) {
                    List<SpectroModel.DeviceModelInfo> infos = SpectroInfo.getPrimaryOutputSpaces(info.getRawObject());
                    if (!infos.isEmpty()) {
                        json.addProperty("id", infos.get(0).getBatch());
                    }
                }
            }
    }


    /**
     * Gson fills these public fields from the correction JSON; a field stays null when its key is
     * absent.
     */
    public static class CalibrationData {
        public float[] correctionFactor;
        public float[] ambientSense;
        public Float glossFactor;
        public Float measurementScale;
        public String measurementName;
        public int[] uvValues;

        /**
         * Uses defaultGloss when glossFactor is null, a dash when measurementName is null and 1.0
         * when measurementScale is null; returns null without ambientSense. For example, a null
         * glossFactor and null scale with default 300 give gloss 300 and scale 1.0.
         */
        private GlossMeasurement toGlossMeasurement(Float defaultGloss) {
            Float specularGloss = glossFactor;
            if (specularGloss == null) {
                specularGloss = defaultGloss;
            }
            if (ambientSense == null) {
                return null;
            }
            return new GlossMeasurement(measurementName == null ? "-" : measurementName,
                    Objects.requireNonNull(ambientSense), null, specularGloss,
                    measurementScale == null ? 1.0 : measurementScale);
        }
    }

    /**
     * This whole object is what correctionsJson holds.
     */
    public static class ChromaState {
        public CalibrationData calibrationData;
        public ScanCount scanCount;
    }


    /**
     * Builds an unmanaged record from the protobuf. It needs at least one calibration, or
     * CalibrationException is thrown, and a batch number of at least 1, or DeviceBatchException is
     * thrown.
     */
    ChromaModuleInfo(ChromaDevice chromaDevice) throws CalibrationException, DeviceBatchException {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$model(chromaDevice.getChromaModel());
        realmSet$serialNumber(chromaDevice.getSerial());
        LinkedList<ChromaDevice.ChromaCalibration> calibrations = new LinkedList<>(chromaDevice.getCalibrationsList());

        ChromaDevice.ChromaCalibration latestcal = null;
        // The sort is ascending and stable, so the last element has the highest priority and,
        // among equal priorities, is the later one in list order. For example, priorities [2, 5,
        // 5] select the third calibration.
        if ( chromaDevice.getCalibrationsCount() > 1 ) {
            Collections.sort(calibrations,  (o1, o2) -> Integer.compare(o1.getPriority(), o2.getPriority()));
            latestcal = calibrations.getLast();
        } else if ( calibrations.size() == 1 ) {
            latestcal = calibrations.getLast();
        }

        if ( latestcal == null ) {
            throw new CalibrationException(chromaDevice.getSerial());
        }
        if ( latestcal.getBatch() == null || latestcal.getBatch().getBatchNumber() < 1 ) {
            throw new DeviceBatchException(chromaDevice.getSerial());
        }


        ChromaDevice.AdjustmentMethod adjustmentMethod = null;
        int priority = 0;
        // keep the adjustment method of the batch with the highest priority
        for (ChromaDevice.AdjustmentMethod am : latestcal.getBatch().getAdjustmentMethodsList()) {
            // A method qualifies only with a non-empty texture type and a priority above the best
            // so far, which starts at 0. So priorities of 0 or below never qualify, and among
            // equal maxima the first wins.
            if ( (am.getPhysicalTextureType() != null && am.getPhysicalTextureType().length() > 0) &&
                     am.getPriority() > priority ) {
                adjustmentMethod = am;
                priority = am.getPriority();
            }
        }

        // Without a qualifying method no adjustment data is stored, and colours stay unchanged.
        realmSet$adjustmentMethodBytes(adjustmentMethod != null ? adjustmentMethod.toByteArray() : new byte[0]);
        // Stored as decimal text, so batch number 12 becomes the string 12.
        realmSet$batch(String.valueOf(latestcal.getBatch().getBatchNumber()));
        // The calibration data must be a JSON array; for models other than 1.0, populateSenses
        // reads its last two entries, so it needs at least two.
        JsonArray jsonArray = new Gson().fromJson(latestcal.getDataJson(), JsonArray.class);
        realmSet$calibrationBytes(latestcal.toByteArray());
        populateSenses(jsonArray);
    }

    /**
     * Both lists must already be set; a null list throws when iterated.
     */
    private boolean hasNegativeSense() {
        RealmList<Double> values = this.realmGet$previousSense();
        for (Number num : values) {
            if (num.doubleValue() < 0) {
                return true;
            }
        }
        values = this.realmGet$currentSense();
        for ( Number num : values ) {
            if (num.doubleValue() < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the sense triples by model string; a null model makes the switch throw
     * NullPointerException. Model 1.0 sets both triples to zeros. Models 1.1 to 1.3 take previous
     * from the second-to-last entry and set current to zeros. Every other model, listed or not,
     * takes previous from the second-to-last entry and current from the last. For example, with
     * five entries previous comes from index 3 and current from index 4. getAsLong truncates each
     * value to a whole number.
     */
    private void populateSenses( JsonArray jsonArray) {
        switch ( realmGet$model() ) {
            case "1.0":
                realmSet$currentSense(new RealmList<>(0D, 0D, 0D));
                realmSet$previousSense(new RealmList<>(0D, 0D, 0D));
                break;
            case "1.1":
            case "1.2":
            case "1.3":
                realmSet$previousSense(new RealmList<>((double) jsonArray.get(jsonArray.size() - 2).getAsJsonObject().get("redSense").getAsLong(),
                        (double) jsonArray.get(jsonArray.size() - 2).getAsJsonObject().get("greenSense").getAsLong(),
                        (double) jsonArray.get(jsonArray.size() - 2).getAsJsonObject().get("blueSense").getAsLong()));
                realmSet$currentSense(new RealmList<>(0D, 0D, 0D));
                break;
            case "2.0":
            case "2.1":
            case "3.0":
            case "4.0":
            case "3.01.00":
            default:
                realmSet$previousSense(new RealmList<>((double) jsonArray.get(jsonArray.size() - 2).getAsJsonObject().get("redSense").getAsLong(),
                        (double) jsonArray.get(jsonArray.size() - 2).getAsJsonObject().get("greenSense").getAsLong(),
                        (double) jsonArray.get(jsonArray.size() - 2).getAsJsonObject().get("blueSense").getAsLong()));
                realmSet$currentSense(new RealmList<>((double) jsonArray.get(jsonArray.size() - 1).getAsJsonObject().get("redSense").getAsLong(),
                        (double) jsonArray.get(jsonArray.size() - 1).getAsJsonObject().get("greenSense").getAsLong(),
                        (double) jsonArray.get(jsonArray.size() - 1).getAsJsonObject().get("blueSense").getAsLong()));
                break;
        }
    }

    // Realm proxy accessors

    @Override
    public void realmSet$batch(String batch) {
        // These accessors read and write the plain fields, and the methods above use them rather
        // than touching the fields directly.
        this.batch = batch;
    }

    @Override
    public byte[] realmGet$adjustmentMethodBytes() {
        return this.adjustmentMethodBytes;
    }

    @Override
    public String realmGet$batch() {
        return this.batch;
    }

    @Override
    public void realmSet$rawJson(byte[] rawJson) {
        this.rawJson = rawJson;
    }

    @Override
    public byte[] realmGet$rawJson() {
        return this.rawJson;
    }

    @Override
    public void realmSet$adjustmentMethodBytes(byte[] adjustmentMethodBytes) {
        this.adjustmentMethodBytes = adjustmentMethodBytes;
    }

    @Override
    public void realmSet$correctionsJson(String correctionsJson) {
        this.correctionsJson = correctionsJson;
    }

    @Override
    public void realmSet$currentSense(RealmList currentSense) {
        this.currentSense = currentSense;
    }

    @Override
    public void realmSet$model(String model) {
        this.model = model;
    }

    @Override
    public void realmSet$serialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public void realmSet$calibrationBytes(byte[] calibrationBytes) {
        this.calibrationBytes = calibrationBytes;
    }

    @Override
    public void realmSet$previousSense(RealmList previousSense) {
        this.previousSense = previousSense;
    }

    @Override
    public void realmSet$timestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String realmGet$model() {
        return this.model;
    }

    @Override
    public byte[] realmGet$calibrationBytes() {
        return this.calibrationBytes;
    }

    /**
     * Typed as a raw RealmList; hasNegativeSense iterates its elements as Number, each a Double
     * set by populateSenses.
     */
    @Override
    public RealmList realmGet$previousSense() {
        return this.previousSense;
    }

    @Override
    public String realmGet$correctionsJson() {
        return this.correctionsJson;
    }

    @Override
    public long realmGet$timestamp() {
        return this.timestamp;
    }

    @Override
    public RealmList realmGet$currentSense() {
        return this.currentSense;
    }

    @Override
    public String realmGet$serialNumber() {
        return this.serialNumber;
    }
}
