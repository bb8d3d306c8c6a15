/*
 * Loads TensorFlow Lite models from per-device files and runs them as a chain of stages that turn
 * a measured spectrum into a predicted output space, then turns that prediction into per-element
 * correction factors. DeviceModelInfo reads a package's info JSON and builds one AnnStage per
 * ann_order entry. CorrectionPipeline passes each stage's output on as the next stage's input, and
 * around each model run it prepends gloss/UV values and applies UV custom computations. When its
 * file exists, AnnStage.run builds a short-lived SpectroModel and calls setInput, runInference and
 * getOutput in that order, then closes it. Model files live under filesDir/spectro/<name>;
 * downloadModels fills that directory and migrateCacheModels can move an older copy there.
 */
package com.welnemex.bluetooth.spectro;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Pair;

import com.welnemex.util.JsonArrayUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.Variable;
import com.welnemex.bluetooth.ChromaApi;
import com.welnemex.bluetooth.ChromaModuleInfo;
import com.welnemex.bluetooth.SpectroDeviceController;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.color.UVMeasurement;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;

/**
 * Wraps one TensorFlow Lite Interpreter with an input map and an output map. A working instance
 * comes only from the private stream constructor, and close drops the interpreter and clears both
 * maps, so an instance cannot run again after close.
 */
public class SpectroModel implements AutoCloseable {
    /**
     * Null after close; runInference then fails and rethrows as a RuntimeException.
     */
    private Interpreter interpreter;
    /**
     * Holds at most one entry, because setInput always writes under the key "input"; runInference
     * feeds whatever single value is here.
     */
    private final Map<String, Object> inputs = new HashMap<>();
    /**
     * Keyed by the output name passed to runInference; getOutput reads from it.
     */
    private final Map<String, Object> outputs = new HashMap<>();

    /**
     * Asset-based construction is not supported; always throws.
     */
    public SpectroModel(AssetManager assets, String assetPath) throws IOException {
        // Note: Asset-based models are not supported in LiteRT migration
        throw new UnsupportedOperationException("Asset-based models not supported in LiteRT migration. Use file-based constructor.");
    }

    /**
     * Ensures filesDir/spectro/<serial> exists, then hands the zip nodes already present there
     * to the download task. An IOException is printed and then rethrown, so callers still see the
     * failure.
     */
    public static void downloadModels(Context ctx, String serial, ProgressListener listener) throws IOException {
        try {
            File dir = modelDir(ctx, serial);
            // The exists check comes first because mkdirs also returns false for a directory that
            // is already there, which would otherwise raise the error below.
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new IOException("failed to create ColorScan directory");
                }
            }
            List<ZipFileNode> models = ZipFileNode.all(dir);
            ZipFileDownloadTask task = new ZipFileDownloadTask(ctx, ChromaApi.createModelPackageCall(serial), models, listener);
            task.download();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Migrates model files from the old cacheDir/spectro/ location to filesDir/spectro/.
     */
    public static void migrateCacheModels(Context ctx, String serial) {
        // The old location is cacheDir/spectro/<serial>, which differs from modelDir only in the
        // base directory.
        File oldDir = new File(new File(ctx.getCacheDir(), "spectro"), serial);
        File newDir = modelDir(ctx, serial);
        // Runs only when the old copy exists and the new one does not, so an existing files-dir
        // copy is never overwritten and the old copy is then left in place.
        if (oldDir.exists() && !newDir.exists()) {
            File parent = newDir.getParentFile();
            // renameTo needs the destination's parent to exist; the result of mkdirs is not
            // checked, so a failure here shows up as renameTo returning false.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // renameTo moves the whole directory in one step and reports failure by returning
            // false instead of throwing.
            if (oldDir.renameTo(newDir)) {
                Log.i("Variable-SDK", "Migrated model files from cache to files dir for " + serial);
            } else {
                Log.w("Variable-SDK", "Failed to migrate model files for " + serial + " - will re-download");
            }
        }
    }

    /**
     * Reads in 8 KiB chunks until read returns -1. The stream is not closed here; the caller owns
     * it, and AnnStage.run closes it with try-with-resources.
     */
    private byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, bytesRead);
        }
        return byteArrayOutputStream.toByteArray();
    }

    @Override
    public void close() {
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
        inputs.clear();
        outputs.clear();
    }

    /**
     * The Interpreter constructor used in loadInterpreter takes the model as a ByteBuffer, so the
     * whole file is copied into a direct buffer of exactly its size.
     */
    private ByteBuffer toDirectBuffer(InputStream is) throws IOException {
        byte[] data = readAllBytes(is);
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
        buffer.put(data);
        // put leaves the position at the end; rewind moves it back to 0 so the interpreter reads
        // the model from the start instead of finding no bytes remaining.
        buffer.rewind();
        return buffer;
    }

    // Helper to resize arrays if needed (truncate or copy)
    private static float[] resizeArray(float[] input, int targetShape) {
        // Returns the same array when the length already matches, so the caller may end up with an
        // alias of its input. Otherwise it returns a new array, truncated or zero-padded: length 5
        // to 3 keeps the first three values, and [a,b,c] to 5 gives [a,b,c,0,0].
        if (input.length == targetShape) {
            return input;
        }
        // Truncate or pad the array to match the required shape
        float[] resized = new float[targetShape];
        System.arraycopy(input, 0, resized, 0, Math.min(input.length, targetShape));
        return resized;
    }


    /**
     * Only builds the path filesDir/spectro/<name> and creates nothing. downloadModels,
     * migrateCacheModels, hasAllModelFiles and modelFile all use it, so they agree on where models
     * live.
     */
    public static File modelDir(Context cx, String modelDirName) {
        File spectroDir = new File(cx.getFilesDir(), "spectro");
        return new File(spectroDir, modelDirName);
    }

    /**
     * Check that model .tflite files for the given batch actually exist in local storage.
     * Returns true only if all ANN stage files referenced in the info.json exist on disk.
     */
    public static boolean hasAllModelFiles(Context cx, String modelDirName, ChromaModuleInfo moduleInfo) {
        File dir = modelDir(cx, modelDirName);
        if (!dir.exists()) {
            return false;
        }
        JsonObject raw = moduleInfo.getRawObject();
        // A module without raw info or without ann_structure counts as not ready.
        if (raw == null || !raw.has("ann_structure")) {
            return false;
        }
        JsonObject annStructure = raw.getAsJsonObject("ann_structure");
        // File names come from the keys of ann_structure, so a key "s1" requires s1.tflite; an
        // empty ann_structure returns true.
        for (String stageKey : annStructure.keySet()) {
            File modelFile = new File(dir, stageKey + ".tflite");
            // Stops at the first missing file; any remaining keys are not checked.
            if (!modelFile.exists()) {
                Log.w("Variable-SDK", "Expected model file missing: " + modelFile.getName());
                return false;
            }
        }
        return true;
    }

    private static File modelFile(Context cx, String modelDirName, String fname) {
        File dir = modelDir(cx, modelDirName);
        if (!dir.exists()) {
            // Only logs; the File is still returned, and AnnStage.run checks whether it exists
            // before loading it.
            Log.wtf("Variable-SDK", "model directory missing: " + dir.getAbsolutePath());
        }
        return new File(dir, fname);
    }

    /**
     * The only constructor that yields a usable instance; the stream is fully read here, so the
     * caller can close it right after.
     */
    private SpectroModel(InputStream is) throws IOException {
        loadInterpreter(is);
    }

    /**
     * Reads the stream into a direct buffer and builds the interpreter with 8 threads and NNAPI
     * requested. Any exception, including a read failure, is rethrown as an IOException that keeps
     * the original message and cause, so callers handle a single exception type.
     */
    private void loadInterpreter(InputStream is) throws IOException {
        try {
            ByteBuffer modelBuffer = toDirectBuffer(is);

            // Configure interpreter options
            Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(8);
            options.setUseNNAPI(true);

            interpreter = new Interpreter(modelBuffer, options);
        } catch (Exception e) {
            Log.e("Variable-SDK", "Failed to create LiteRT interpreter with Flex delegate", e);
            throw new IOException("Model format not supported by LiteRT: " + e.getMessage(), e);
        }
    }

    /**
     * tensorName is not used for lookup; the input always replaces the entry under "input". For a
     * 2-element shape the values are copied row-major into rows×cols, so values must hold at least
     * rows*cols floats or arraycopy throws. Any other shape wraps the whole array as a single row.
     */
    public void setInput(String tensorName, float[] values, long[] shape) {
        // Convert to the input shape that the model expects
        if (shape.length == 2) {
            // Shape entries are longs from the JSON and are narrowed to int for array sizes.
            int rows = (int) shape[0];
            int cols = (int) shape[1];

            // Create 2D input array
            float[][] input2D = new float[rows][cols];
            for (int i = 0; i < rows; i++) {
                // Row i starts at values[i*cols]; with shape [2,3], row 1 takes values[3..5].
                System.arraycopy(values, i * cols, input2D[i], 0, cols);
            }
            inputs.put("input", input2D);
        } else {
            // 2D input [1, N] - each stage model takes one sample
            float[][] input2D = new float[1][values.length];
            // The row is the caller's array itself, not a copy, so the 1×N input aliases values.
            input2D[0] = values; // Single sample

            inputs.put("input", input2D);
        }
    }

    /**
     * Feeds the one stored input, sizes an output array from output tensor 0, runs the model and
     * stores the result under outputNames[0]. Only the first output tensor and the first name are
     * used. setInput must come first: with an empty input map, next() throws, and that is rethrown
     * as a RuntimeException like any other failure here.
     */
    public void runInference(String[] outputNames) {
        try {
            // Prepare inputs array
            Object[] inputArray = new Object[1];
            // With a single "input" key this is the array from the most recent setInput call.
            inputArray[0] = inputs.values().iterator().next();

            // Prepare outputs map - determine shape expected by the model
            Map<Integer, Object> outputMap = new HashMap<>();

            // Get output shape from model
            int outputIndex = 0;
            // The output array is allocated from the shape the model reports, not from the stage's
            // output_node_shape, which is why AnnStage.run resizes the result afterwards.
            Tensor outputTensor = interpreter.getOutputTensor(outputIndex);
            int[] outputShape = outputTensor.shape();

            // Create appropriately shaped output array
            if (outputShape.length == 2) {
                // 2D output [rows, cols]
                int rows = outputShape[0];
                int cols = outputShape[1];
                // Shape [1,31], for example, gives float[1][31].
                outputMap.put(0, new float[rows][cols]);
            } else {
                // Otherwise a 1D output sized by the first dimension
                int outputSize = outputShape[0];
                // For any other rank only the first dimension sizes the array, so shape [31] gives
                // float[31].
                outputMap.put(0, new float[outputSize]);
            }

            // Run inference
            interpreter.runForMultipleInputsOutputs(inputArray, outputMap);

            // Store the output under the first requested name
            if (outputNames.length > 0) {
                // With no names the result is dropped and a later getOutput call throws.
                outputs.put(outputNames[0], outputMap.get(0));
            }
        } catch (Exception e) {
            throw new RuntimeException("Inference failed: " + e.getMessage(), e);
        }
    }

    /**
     * Copies a stored result into the caller's buffer. A 1-D result copies min(result, buffer)
     * elements. A 2-D result is flattened row-major and writes stop once the buffer is full.
     * Buffer slots past the result keep their previous values, which are zeros when called from
     * AnnStage.run. An unknown name logs the names that are present and throws; a result of any
     * other type leaves the buffer unchanged.
     */
    public void getOutput(String outputName, float[] buffer) {
        Object output = outputs.get(outputName);

        if (output == null) {
            Log.e("Variable-SDK", "Output tensor not found: '" + outputName + "'. Available outputs: " + outputs.keySet());
            throw new RuntimeException("Output tensor not found: " + outputName);
        }

        // Handle the output array (2D or 1D)
        if (output instanceof float[]) {
            // 1D output
            float[] output1D = (float[]) output;
            // Copy only as much as fits in the buffer
            if (output1D.length != buffer.length) {
                // A 40-value result into a 31-slot buffer copies only the first 31.
                System.arraycopy(output1D, 0, buffer, 0, Math.min(output1D.length, buffer.length));
            } else {
                System.arraycopy(output1D, 0, buffer, 0, output1D.length);
            }
        } else if (output instanceof float[][]) {
            // 2D output - flatten to 1D
            float[][] output2D = (float[][]) output;
            // idx counts written slots across rows: [1][31] fills buffer[0..30], and [2][31] into
            // 31 slots keeps only the first row.
            int idx = 0;
            for (float[] row : output2D) {
                for (float value : row) {
                    if (idx < buffer.length) {
                        buffer[idx++] = value;
                    }
                }
            }
        }
    }

    /**
     * Values of a custom computation's algorithm_name that applyComputations acts on; any other
     * name is ignored.
     */
    public static final class Algorithms {
        public static final String ADDITIVE_UV_NORM = "additive_uv_norm_v1";
        public static final String UV_NORMALIZED = "uv_normalized_v1";
    }

    /**
     * One model stage built from its entry in the package's verification data. It holds the file
     * name <annOrder>.tflite, the input shape and output size, the LED-correction flags, the
     * prepend mode and the custom computations that name this stage.
     */
    public static final class AnnStage {
        /**
         * Public so runRuntimeTest can strip ".tflite" to recover the stage name.
         */
        public final String modelFileName;
        private final String modelDirName;
        private final String outputNodeName;
        private final String inputNodeName;
        /**
         * Length of the array run returns when the model file exists.
         */
        private final int outputSize;
        /**
         * True only for the stage named by led_adjustment_after; run scales this stage's output,
         * and under the ambient flag the pipeline stops after it.
         */
        private final boolean applyAfterLed;
        /**
         * True only for the stage named by led_adjustment_before; run scales the input before
         * inference.
         */
        private final boolean applyBeforeLed;
        private final String targetSerial;
        private final String inputSerial;
        /**
         * Decides what CorrectionPipeline.prependMeasurements puts in front of this stage's data.
         */
        private final PrependMode prependMode;
        private final JsonArray customComputations;
        /**
         * run uses index 1 as the required input length, so the shape needs at least two entries.
         */
        private final long[] inputShape;

        public enum PrependMode {
            PREDICTED_GLOSS_VALUE,
            RAW_GLOSS_VALUE,
            PREDICTED_GU_AND_RAW_UV,
            NONE
        }

        /**
         * The required keys are read with get(...).getAs..., so a missing key throws a
         * NullPointerException; prepend_data_value may be absent. Every custom computation must
         * carry ann_order_name, and only those equal to annOrder are kept.
         */
        public AnnStage(String modelDirName, String annOrder, JsonObject ann, boolean applyAfterLed, boolean applyBeforeLed, JsonObject additional_info) {
            this.modelDirName = modelDirName;
            // ann_order entry "s1" gives "s1.tflite".
            this.modelFileName = String.format("%s.tflite", annOrder);
            this.outputNodeName = ann.get("output_node_name").getAsString();
            this.inputNodeName = ann.get("input_node_name").getAsString();
            this.outputSize = ann.get("output_node_shape").getAsInt();
            this.applyAfterLed = applyAfterLed;
            this.applyBeforeLed = applyBeforeLed;
            this.targetSerial = ann.get("target_serial").getAsString();
            this.inputSerial = ann.get("input_serial").getAsString();
            // get returns null for an absent key, which parsePrependMode maps to NONE.
            this.prependMode = parsePrependMode(ann.get("prepend_data_value"));

            JsonArray shapeArray = ann.getAsJsonArray("input_node_shape");
            this.inputShape = new long[shapeArray.size()];
            int i = 0;
            for (JsonElement element : shapeArray) {
                this.inputShape[i++] = element.getAsLong();
            }
            // Always non-null, even without additional info, so applyComputations can iterate it
            // without a check.
            customComputations = new JsonArray();
            if (additional_info != null && additional_info.has("custom_computations")) {
                if (additional_info.get("custom_computations").isJsonArray()) {
                    JsonArray computations = additional_info.getAsJsonArray("custom_computations");
                    for (JsonElement computation : computations) {
                        JsonObject comp = computation.getAsJsonObject();
                        if (comp.get("ann_order_name").getAsString().equals(annOrder)) {
                            customComputations.add(computation);
                        }
                    }
                }
            }
        }

        /**
         * Null, JSON null and unrecognised strings all yield NONE, so nothing is prepended.
         */
        public static PrependMode parsePrependMode(JsonElement jsonElement) {
            if (jsonElement == null || jsonElement.isJsonNull()) {
                return PrependMode.NONE;
            }
            String value = jsonElement.getAsString();
            switch (value) {
                case "predicted_gloss_value":
                    return PrependMode.PREDICTED_GLOSS_VALUE;
                // This string maps to RAW_GLOSS_VALUE, which prepends the ambient gloss reading.
                case "normalized_corrected_gloss_value":
                    return PrependMode.RAW_GLOSS_VALUE;
                case "predicted_gloss_value_plus_uv_normalized":
                    return PrependMode.PREDICTED_GU_AND_RAW_UV;
                default:
                    return PrependMode.NONE;
            }
        }

        /**
         * A missing model file returns the input array unchanged, whatever its length. Otherwise
         * the model is loaded from disk on every call and closed before returning. Before-LED
         * scaling changes the caller's input array in place; after-LED scaling changes the
         * returned array.
         */
        public float[] run(Context context, BiConsumer<float[], AnnStage> scaleFactors, float[] input, long flags) throws IOException {
            // Check that the model file exists before attempting to load
            File modelFile = modelFile(context, this.modelDirName, this.modelFileName);
            if (!modelFile.exists()) {
                Log.w("Variable-SDK", "Model file missing, skipping: " + this.modelFileName);
                // The pipeline carries on with this stage's input as if it were its output.
                return input;
            }
            if (applyBeforeLed) {
                // The callback mutates input in place before inference. It runs only when the
                // flagWhiteCorrection bit is set and this stage is marked led_adjustment_before.
                // scaleFactors must be non-null in that case.
                if ((flags & SpectroDeviceController.flagWhiteCorrection) == SpectroDeviceController.flagWhiteCorrection) {
                    Objects.requireNonNull(scaleFactors).accept(input, this);
                }
            }
            // Slots the model does not fill stay 0, because getOutput copies only what fits.
            float[] outputF = new float[this.outputSize];
            try (InputStream modelStream = new FileInputStream(modelFile)) {
                // The model closes before the stream; the stream was already fully read by the
                // constructor.
                try (SpectroModel model = new SpectroModel(modelStream)) {
                    // Resize input to match the model's expected shape
                    float[] resizedInput;
                    // With input shape [1,32] and 31 input values, one trailing 0 is added.
                    if (input.length != inputShape[1]) {
                        resizedInput = resizeArray(input, (int) inputShape[1]);
                    } else {
                        resizedInput = input;
                    }
                    model.setInput(this.inputNodeName, resizedInput, inputShape);
                    model.runInference(new String[]{this.outputNodeName});
                    model.getOutput(this.outputNodeName, outputF);
                    // Resize output if needed
                    outputF = resizeArray(outputF, this.outputSize);
                    if (applyAfterLed) {
                        if ((flags & SpectroDeviceController.flagWhiteCorrection) == SpectroDeviceController.flagWhiteCorrection) {
                            Objects.requireNonNull(scaleFactors).accept(outputF, this);
                        }
                    }
                }
            }
            return outputF;
        }
    }

    /**
     * A view over one package's info JSON. Most getters read additionalInfo on each call and throw
     * on a missing key. The verificationData passed to the constructor is used for per-stage
     * entries in getAnnStages and runRuntimeTest, while getVerificationData reads the
     * "verification_data" member of additionalInfo.
     */
    public static final class DeviceModelInfo {
        /**
         * Of these constants, only GLOSS_FORMAT is compared in this class, by isGloss.
         */
        public static final String GLOSS_FORMAT = "gloss";
        public static final String GLOSS_V2_FORMAT = "gloss_v2";
        public static final String GLOSS_V3_FORMAT = "gloss_v3";
        public static final String GLOSS_V4_FORMAT = "gloss_v4";
        public static final String GLOSS_V5_FORMAT = "gloss_v5";
        private final String batchDescription;
        private final JsonObject additionalInfo;
        private final JsonObject verificationData;
        private final String modelDirName;

        /**
         * Works on a copy of the spectrum, runs it through the stage pipeline unless
         * needsCorrection is false, then divides the manufacturer white by the prediction element
         * by element. White 0.8 over a prediction of 0.5 gives a factor of 1.6. A prediction of 0
         * gives an infinite or NaN factor through float division.
         */
        public float[] buildCorrectionFactor(String source, float[] spectrum, GlossMeasurement glossMeasurement, UVMeasurement uvMeasurement) {
            //predict using ann
            float[] prediction = new float[spectrum.length];
            System.arraycopy(spectrum, 0, prediction, 0, spectrum.length);
            //usually log the accumulated result of the input into the ann
            if (this.isNative()) {
                Log.d("Variable-SDK", "[ " + this.getOutputSpace() + "] buildCorrectionFactor.input: " + Arrays.toString(prediction));
                if (uvMeasurement != null) {
                    Log.d("Variable-SDK", "[ " + this.getOutputSpace() + "] buildCorrectionFactor.uv: " + Arrays.toString(uvMeasurement.toRaw()));
                }
                if (glossMeasurement != null) {
                    Log.d("Variable-SDK", "[ " + this.getOutputSpace() + "] buildCorrectionFactor.raw_gloss: " + glossMeasurement.getAmbientGloss());
                }
            }
            // Gloss packages skip the pipeline, so the factor is built from the raw spectrum copy.
            if (needsCorrection()) {
                //get the output space prediction for the input
                prediction = new CorrectionPipeline(Variable.instance().getConfiguration().getApplicationContext(), this.getAnnStages(), prediction)
                        .setUvMeasurement(uvMeasurement)
                        .setGlossMeasurement(glossMeasurement)
                        .setFlags(SpectroDeviceController.flagAmbientCorrection)
                        .setRunAll(this.isNative())
                        .runPipeline();
            }
            // usually log the results of the interpreting the accumulated signal
            if (this.isNative()) {
                Log.d("Variable-SDK", "[ " + this.getOutputSpace() + "] buildCorrectionFactor.predicted: " + Arrays.toString(prediction));
            }

            // Taken from correction_data, or from verification_data when correction_data is
            // absent; a missing "white" key gives null and size() then throws.
            final JsonArray manufacturerWhite = this.getCorrectionData("white");
            // A prediction longer than the white array fails; a shorter one uses only the first
            // prediction.length white values.
            if(prediction.length > manufacturerWhite.size()){
                throw new IllegalStateException("Correction factor size mismatch: input=" + prediction.length + " manufacturerData=" + manufacturerWhite.size() + " outputSpace=" + this.getOutputSpace() + ". Model files may be missing from disk.");
            }
            final float[] factor = new float[prediction.length];
            // the factor is the ratio of the manufacturer white to the prediction
            for (int i = 0; i < prediction.length; i++) {
                factor[i] = manufacturerWhite.get(i).getAsFloat() / prediction[i];
            }

            if (this.isNative()) {
                Log.d("Variable-SDK", "[ " + this.getOutputSpace() + "] buildCorrectionFactor.manufacturer: " + Arrays.toString(JsonArrayUtils.toDoubleArray(manufacturerWhite)));
                Log.d("Variable-SDK", "[ " + this.getOutputSpace() + "] buildCorrectionFactor.factor: " + Arrays.toString(factor));
            }
            return factor;
        }

        public DeviceModelInfo(String modelDirName, String batchDescription, JsonObject additionalInfo, JsonObject verificationData) {
            this.additionalInfo = additionalInfo;
            this.verificationData = verificationData;
            this.modelDirName = modelDirName;
            this.batchDescription = batchDescription;
        }

        /**
         * Reads output_format.form; a missing output_format or form throws.
         */
        private String getFormat() {
            return this.additionalInfo.getAsJsonObject("output_format").get("form").getAsString();
        }


        /**
         * Returns null when verification_data or the key is absent, so callers must check for it.
         */
        public double[] getVerificationValues(String key) {
            JsonObject verificationObject = this.getVerificationData();
            double[] verificationValues = null;
            if (verificationObject != null && verificationObject.has(key)) {
                verificationValues = JsonArrayUtils.toDoubleArray(verificationObject.getAsJsonArray(key));
            }
            return verificationValues;
        }

        public SpectralCurve toSpectralCurve(String key) {
            double[] values = getVerificationValues(key);
            if (values == null) {
                return null;
            }
            // Returns null under the same conditions as getVerificationValues. The two integer
            // arguments are fixed here and are not read from output_format as getStartStep does.
            return new SpectralCurve(this.getBatch(), this.getPackageName(), values, 400, 10);
        }

        public float[] getVerificationFloats(String key) {
            JsonObject verificationObject = this.getVerificationData();
            float[] verificationValues = null;
            if (verificationObject != null && verificationObject.has(key)) {
                verificationValues = JsonArrayUtils.toFloatArray(verificationObject.getAsJsonArray(key));
            }
            return verificationValues;
        }

        /**
         * A missing key in whichever object is used returns null rather than throwing.
         */
        public JsonArray getCorrectionData(String key) {
            JsonObject correctionSet = additionalInfo.getAsJsonObject("correction_data");
            // getAsJsonObject returns null for an absent member, which selects the fallback below.
            if (correctionSet != null) {
                return correctionSet.getAsJsonArray(key);
            }

            // without correction_data, fall back to the arrays in 'verification_data'
            return requireVerificationData().getAsJsonArray(key);
        }

        public String getFocus() {
            return this.additionalInfo.get("focus").getAsString();
        }

        public double[] getCoefficients() {
            final JsonArray coefficients = this.additionalInfo.getAsJsonObject("output_format").getAsJsonArray("coefficients");
            return JsonArrayUtils.toDoubleArray(coefficients);
        }

        /**
         * An empty ann_order throws IndexOutOfBoundsException; the value here also labels the log
         * lines in buildCorrectionFactor.
         */
        public String getOutputSpace() {
            final JsonArray outputKeys = this.additionalInfo.getAsJsonArray("ann_order");
            // for now assume its the first one
            return outputKeys.get(0).getAsString();
        }

        /**
         * Both values are parsed from strings in output_format.
         */
        public Pair<Illuminants, Observer> getIlluminantObserver() {
            JsonObject data = this.additionalInfo.getAsJsonObject("output_format");

            Illuminants illuminant = Illuminants.fromString(data.get("illuminant").getAsString());
            Observer observer = Observer.fromString(data.get("observer").getAsString());

            return new Pair<Illuminants, Observer>(illuminant, observer);
        }

        public String getPackageName() {
            return this.batchDescription;
        }

        /**
         * Builds a new list on every call, in ann_order order. Each name needs an object of the
         * same name in the constructor's verificationData. Because led_adjustment_before and
         * led_adjustment_after are single strings, each flag can mark at most one stage.
         */
        public List<AnnStage> getAnnStages() {
            final JsonArray annItems = this.additionalInfo.getAsJsonArray("ann_order");
            List<AnnStage> annStages = new ArrayList<>();
            for (int i = 0; i < annItems.size(); i++) {
                String annOrderName = annItems.get(i).getAsString();
                boolean applyAfterLed = false;
                if (this.additionalInfo.has("led_adjustment_after")) {
                    applyAfterLed = this.additionalInfo.get("led_adjustment_after").getAsString().equals(annOrderName);
                }
                boolean applyBeforeLed = false;
                if (this.additionalInfo.has("led_adjustment_before")) {
                    applyBeforeLed = this.additionalInfo.get("led_adjustment_before").getAsString().equals(annOrderName);
                }
                // The nested additional_info, when present, supplies each stage's custom
                // computations.
                annStages.add(new AnnStage(this.modelDirName, annOrderName, this.verificationData.getAsJsonObject(annOrderName), applyAfterLed, applyBeforeLed, this.additionalInfo.has("additional_info") ? this.additionalInfo.getAsJsonObject("additional_info") : null));
            }
            return annStages;
        }

        public int getPriority() {
            return this.additionalInfo.get("priority").getAsInt();
        }

        /**
         * Returns start and step from output_format; a missing key throws.
         */
        public Pair<Integer, Integer> getStartStep() {
            JsonObject outputFormat = this.additionalInfo.getAsJsonObject("output_format");

            int start = outputFormat.get("start").getAsInt();
            int step = outputFormat.get("step").getAsInt();

            return new Pair<Integer, Integer>(start, step);
        }

        /**
         * Reads inside additionalInfo, not the verificationData field set by the constructor.
         */
        public JsonObject getVerificationData() {
            return this.additionalInfo.getAsJsonObject("verification_data");
        }

        /**
         * Gloss packages never need correction, and an absent description means they do. Otherwise
         * the answer is true only for "normalized" or "spectrum", in any case: "Normalized" gives
         * true and "raw" gives false.
         */
        boolean needsCorrection() {
            if (isGloss()) {
                return false;
            }
            if (!this.additionalInfo.has("correction_data_description")) {
                return true;
            }
            final String message = this.additionalInfo.get("correction_data_description").getAsString();
            boolean isNormalWhite = message.equalsIgnoreCase("normalized");
            boolean isRawWhite = message.equalsIgnoreCase("spectrum");
            return isNormalWhite || isRawWhite;
        }

        public boolean isGloss() {
            // Only the exact "gloss" form matches, so forms such as gloss_v2 are not treated as
            // gloss here.
            return this.getFormat().equalsIgnoreCase(GLOSS_FORMAT);
        }

        public boolean isLab() {
            return this.getFormat().equalsIgnoreCase("lab");
        }

        /**
         * An absent can_search counts as false.
         */
        public boolean canSearch() {
            return this.additionalInfo.has("can_search") && this.additionalInfo.get("can_search").getAsBoolean();
        }

        /**
         * is_native is required; an absent key throws.
         */
        public boolean isNative() {
            return this.additionalInfo.get("is_native").getAsBoolean();
        }

        public boolean isSpectrum() {
            return this.getFormat().equalsIgnoreCase("spectrum");
        }

        @Override
        public String toString() {
            return String.format("Batch: %s\t OutputFormatID: %s\t Native: %s ", this.getBatch(), this.getFormat(), this.isNative());
        }

        /**
         * Throws with the given message when additionalInfo has no nested additional_info.
         */
        public JsonObject requireAdditionalInfo() {
            return Objects.requireNonNull(this.getAdditionalInfo(), "info.json is missing attribute additional_info");
        }

        /**
         * Throws with the given message when additionalInfo has no verification_data.
         */
        public JsonObject requireVerificationData() {
            return Objects.requireNonNull(this.getVerificationData(), "verification data is missing in device package");
        }

        /**
         * Runs every stage on the samples recorded in verificationData and compares each value
         * with the expected output. Flags 0 and a null callback mean no LED scaling is applied.
         * The first value outside tolerance, or a stage IOException, ends the test with a
         * RuntimeException.
         */
        public void runRuntimeTest() {
            List<AnnStage> stages = this.getAnnStages();
            for (AnnStage stage : stages) {
                try {
                    String stageName = stage.modelFileName.replace(".tflite", "");
                    JsonObject validations = this.verificationData.getAsJsonObject(stageName);
                    JsonArray samples = validations.getAsJsonArray("samples");
                    // the _99_ and _95_ models get twice the tolerance
                    float diff_threshold = 1.5259022e-05f;
                    if (stageName.contains("_99_") || stageName.contains("_95_")) {
                        diff_threshold *= 2.0f;
                    }
                    for (int i = 0; i < samples.size(); i++) {
                        JsonObject sampleData = samples.get(i).getAsJsonObject();
                        final float[] input = JsonArrayUtils.toFloatArray(sampleData.getAsJsonArray("input_value"));
                        // A missing model file returns the input unchanged, which is then compared
                        // with the expected output.
                        final float[] actual = stage.run(Variable.instance().getConnectionManager().getApplicationContext(), null, input, 0);
                        final float[] expected = JsonArrayUtils.toFloatArray(sampleData.getAsJsonArray("output_value"));
                        // The loop runs over the actual output, so expected must be at least as
                        // long or indexing throws.
                        for (int index = 0; index < actual.length; index++) {
                            final float actual_diff = Math.abs(actual[index] - expected[index]);

                            // The test is strictly greater than, so a difference exactly equal to
                            // the threshold passes.
                            if (actual_diff > diff_threshold) {
                                Log.wtf("Variable-SDK", "Runtime Test Failed for " + stageName + " actual_diff: " + actual_diff + " actual: " + Arrays.toString(actual) + " output: " + Arrays.toString(expected) + " input: " + Arrays.toString(input));
                                // The first value outside tolerance aborts the whole test, as does a
                                // stage IOException.
                                throw new RuntimeException("Runtime Test have failed");
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException("Runtime Test have failed", e);
                }
            }
        }

        /**
         * Returns null rather than throwing; requireAdditionalInfo is the throwing form.
         */
        public JsonObject getAdditionalInfo() {
            if (additionalInfo.has("additional_info")) {
                return this.additionalInfo.getAsJsonObject("additional_info");
            }
            return null;
        }

        public String getBatch() {
            String rawBatch = this.additionalInfo.get("batch").getAsString();
            // Everything from the first "$$" on is dropped: "B12$$x" gives "B12", and a batch
            // without "$$" is returned whole.
            int loc = rawBatch.indexOf("$$");
            if (loc != -1) {
                return rawBatch.substring(0, loc);
            }
            return rawBatch;
        }

        public String getFriendlyName() {
            return this.additionalInfo.get("friendly_name").getAsString();
        }

        public String getVerificationDescription() {
            return this.additionalInfo.get("verification_data_description").getAsString();
        }

        /**
         * Maps the raw reading linearly so that the black point becomes 0 and the white point 1:
         * black 2, white 12 and raw 7 give 0.5. A null rawGloss throws on unboxing, and equal
         * points give an infinite or NaN result.
         */
        public float normalizeGloss(Float rawGloss) {
            JsonObject normalizeData = Objects.requireNonNull(additionalInfo.getAsJsonObject("additional_info"), "missing additional_info within info.json");
            float blackPoint = normalizeData.getAsJsonObject("gen2_gloss_wp_bp").get("gloss_bp").getAsFloat();
            float whitePoint = normalizeData.getAsJsonObject("gen2_gloss_wp_bp").get("gloss_wp").getAsFloat();
            return (rawGloss - blackPoint) / (whitePoint - blackPoint);
        }
    }

    /**
     * Configured through chained setters, then run once with runPipeline. factors holds the
     * current data vector and is replaced stage by stage; flags and scaleFactors are passed to
     * every stage.
     */
    public static class CorrectionPipeline {
        private final Context context;
        private final List<AnnStage> stages;
        private float[] factors;
        private GlossMeasurement glossMeasurement;
        private UVMeasurement uvMeasurement;
        private boolean runAll;
        /**
         * Null until setScaleFactors is called; AnnStage.run requires it only when the
         * white-correction bits are set.
         */
        private BiConsumer<float[], AnnStage> scaleFactors;
        /**
         * Defaults to 0, which means no ambient or white correction.
         */
        private long flags;

        public CorrectionPipeline(Context context, List<AnnStage> stages, float[] factors) {
            this.context = context;
            this.stages = stages;
            // Copied, so prepending and stage results never write into the caller's array.
            this.factors = new float[factors.length];
            System.arraycopy(factors, 0, this.factors, 0, factors.length);
        }

        /**
         * Normalises input[1..8] as (value - bp[i-1]) / wp[i-1], which matches the layout where
         * index 0 holds gloss and the UV values follow. Index 0 and anything past 8 are copied
         * unchanged. The input needs at least 9 values, and bp and wp at least 8 each. A value of
         * 120 with bp 20 and wp 50 gives 2.0.
         */
        private float[] applyUvNormalized(AnnStage stage, float[] input, JsonObject data) {
            JsonArray bp = data.getAsJsonArray("uv_bp");
            JsonArray wp = data.getAsJsonArray("uv_wp");
            float[] output = new float[input.length];
            System.arraycopy(input, 0, output, 0, input.length);
            for (int i = 1; i < 9; i++) {
                float value = input[i];
                output[i] = (value - bp.get(i - 1).getAsFloat()) / wp.get(i - 1).getAsFloat();
            }
            return output;
        }

        public CorrectionPipeline setRunAll(boolean runAll) {
            this.runAll = runAll;
            return this;
        }

        public CorrectionPipeline setGlossMeasurement(GlossMeasurement glossMeasurement) {
            this.glossMeasurement = glossMeasurement;
            return this;
        }

        public CorrectionPipeline setUvMeasurement(UVMeasurement uvMeasurement) {
            this.uvMeasurement = uvMeasurement;
            return this;
        }

        /**
         * The lambda multiplies values in place element by element, and null factors make it a
         * no-op. It holds the caller's array reference, so later changes to that array take
         * effect, and factors shorter than values throw.
         */
        public CorrectionPipeline setScaleFactors(float[] factors) {
            this.scaleFactors = (values, stage) -> {
                if (factors != null) {
                    for (int i = 0; i < values.length; i++) {
                        values[i] *= factors[i];
                    }
                }
            };
            return this;
        }

        public CorrectionPipeline setFlags(long flags) {
            this.flags = flags;
            return this;
        }

        /**
         * Builds one modifier per UV channel as ((uv - bp) / wp) * scale, then adds it to every
         * input element by index modulo 8. uvMeasurement must be set, wp, bp and scale need at
         * least as many entries as there are UV channels, and there must be at least 8 channels
         * when the input has 8 or more values.
         */
        private float[] applyAdditiveUv(AnnStage stage, float[] input, JsonObject computation) {
            float[] wp = JsonArrayUtils.toFloatArray(computation.getAsJsonArray("uv_wp"));
            float[] bp = JsonArrayUtils.toFloatArray(computation.getAsJsonArray("uv_bp"));
            float[] scale = JsonArrayUtils.toFloatArray(computation.getAsJsonArray("uv_norm_scale_factor"));
            final int[] uvValues = Objects.requireNonNull(uvMeasurement, "uv is missing for a computation that expects UV").toRaw();
            float[] modifiers = new float[uvValues.length];
            for (int uvIndex = 0; uvIndex < uvValues.length; uvIndex++) {
                float uv = uvValues[uvIndex];
                modifiers[uvIndex] = ((uv - bp[uvIndex]) / wp[uvIndex]) * scale[uvIndex];
            }
            float[] output = new float[input.length];
            for (int i = 0; i < input.length; i++) {
                // Element 9 takes modifier 1, element 16 takes modifier 0: the eight modifiers
                // repeat along the array.
                output[i] = input[i] + modifiers[i % 8];
            }
            return output;
        }

        /**
         * Applies, in list order, the stage's computations whose relative_evaluation equals type,
         * each one taking the previous output. With the ambient flag, a computation is skipped on
         * the led_adjustment_after stage unless run_on_correction is true; without the flag, every
         * matching computation runs.
         */
        public float[] applyComputations(AnnStage stage, float[] input, String type) {
            // With no matching computation the caller's array itself is returned.
            float[] output = input;
            for (JsonElement element : stage.customComputations) {
                JsonObject comp = element.getAsJsonObject();
                String relativeEvaluation = comp.get("relative_evaluation").getAsString();
                if (relativeEvaluation.equals(type)) {
                    // Read for every matching computation, so run_on_correction must exist even
                    // when the ambient flag is clear.
                    boolean runOnCorrection = comp.get("run_on_correction").getAsBoolean();
                    if ((flags & SpectroDeviceController.flagAmbientCorrection) == SpectroDeviceController.flagAmbientCorrection) {
                        if (!stage.applyAfterLed || runOnCorrection) {
                            if (comp.get("algorithm_name").getAsString().equals(Algorithms.ADDITIVE_UV_NORM)) {
                                output = applyAdditiveUv(stage, output, comp.getAsJsonObject("supporting_data"));
                            }
                            if (comp.get("algorithm_name").getAsString().equals(Algorithms.UV_NORMALIZED)) {
                                output = applyUvNormalized(stage, output, comp.getAsJsonObject("supporting_data"));
                            }
                        }
                    } else {
                        if (comp.get("algorithm_name").getAsString().equals(Algorithms.ADDITIVE_UV_NORM)) {
                            output = applyAdditiveUv(stage, output, comp.getAsJsonObject("supporting_data"));
                        }
                        if (comp.get("algorithm_name").getAsString().equals(Algorithms.UV_NORMALIZED)) {
                            output = applyUvNormalized(stage, output, comp.getAsJsonObject("supporting_data"));
                        }
                    }
                }
            }
            return output;
        }

        /**
         * Returns a new, longer array for any mode other than NONE. Missing measurements are only
         * logged, and reading them afterwards throws a NullPointerException.
         */
        private float[] prependMeasurements(AnnStage stage, float[] values) {
            if (stage.prependMode == AnnStage.PrependMode.NONE) {
                return values;
            }
            if (glossMeasurement == null) {
                Log.wtf("Variable-SDK", "gloss measurement is missing for pathway requiring a data format");
            }
            float[] result = null;
            switch (stage.prependMode) {
                case PREDICTED_GLOSS_VALUE:
                    // Layout is [gloss, values...], one element longer than the input.
                    result = new float[values.length + 1];
                    result[0] = glossMeasurement.getGloss();
                    System.arraycopy(values, 0, result, 1, values.length);
                    break;
                case RAW_GLOSS_VALUE:
                    result = new float[values.length + 1];
                    result[0] = Objects.requireNonNull(glossMeasurement.getAmbientGloss(), "ambient gloss value is missing").floatValue();
                    System.arraycopy(values, 0, result, 1, values.length);
                    break;
                case PREDICTED_GU_AND_RAW_UV:
                    if (uvMeasurement == null) {
                        Log.wtf("Variable-SDK", "rawUV is missing for pathway for data format PREDICTED_GU_AND_UV");
                    }
                    final int[] uvValues = uvMeasurement.toRaw();
                    // Layout is [gloss, uv0..uvN-1, values...]; 8 UV channels and 31 values give
                    // 40 elements.
                    result = new float[values.length + 1 + uvValues.length];
                    result[0] = glossMeasurement.getGloss();
                    int index = 0;
                    for (int i = 0; i < uvValues.length; i++) {
                        // The pre-increment writes the first UV value at index 1, just after
                        // gloss.
                        result[++index] = uvValues[i] * 1.0f;
                    }
                    System.arraycopy(values, 0, result, uvValues.length + 1, values.length);
            }
            // Every non-NONE mode assigns result, so this check passes whenever the switch
            // completes.
            return Objects.requireNonNull(result);
        }

        /**
         * For each stage: prepend measurements, apply the "first" computations, run the model,
         * then apply the "last" computations; that output becomes the next stage's input. With the
         * ambient flag the loop ends after the led_adjustment_after stage, and its output is
         * returned. An empty stage list leaves latest null, and the check at the end throws.
         */
        public float[] runPipeline() {
            System.arraycopy(factors, 0, factors, 0, factors.length);
            float[] latest = null;
            for (AnnStage annStage : stages) {
                try {
                    // factors now holds the prepended vector, so the prepended values are part of
                    // this stage's input.
                    factors = prependMeasurements(annStage, factors);
                    latest = applyComputations(annStage, factors, "first");
                    latest = annStage.run(context, scaleFactors, latest, this.flags);
                    latest = applyComputations(annStage, latest, "last");
                    if ((flags & SpectroDeviceController.flagAmbientCorrection) == SpectroDeviceController.flagAmbientCorrection && annStage.applyAfterLed) {
                        // factors is not updated on this exit, but latest already holds the
                        // result.
                        break;
                    }
                    factors = latest;
                } catch (IOException e) {
                    e.printStackTrace();
                    // an un-inferred stage input is no prediction
                    throw new UncheckedIOException(e);
                }
            }
            return Objects.requireNonNull(latest);
        }
    }

}
