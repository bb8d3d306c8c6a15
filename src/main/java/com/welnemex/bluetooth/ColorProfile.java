/*
 * Turns a sensor's raw sample vector into Lab colors, with one ColorReading subclass per sample
 * layout. Each constructor builds a matrix from the module's reference color set and its parsed
 * data matrix, multiplies the raw samples into XYZ, adapts that with adaptXyz and converts it to
 * Lab, then appends a BatchColor for the reading's batch, converted to D50. The other four
 * subclasses set adjustedLab2 and adjustedLab10 through the module's adjustment method.
 * BatchedProfile instead reads per-batch corrections from the device Realm. The subclasses also
 * differ in sample and patch counts, white point, and whether the matrices pass through
 * toCustomIlluminant, copyTopLeft and correctRawReadings.
 */
package com.welnemex.bluetooth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welnemex.RealmManager;
import app.util.MatrixUtils;
import com.welnemex.color.BatchColor;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;
import com.welnemex.color.XYZ;

import io.realm.Realm;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

abstract class ColorProfile {

    /**
     * Sizes itself from the reference color set rather than a fixed count, and adds corrected
     * colors for other batches besides its own.
     */
    public static class BatchedProfile extends ColorReading {
        private final int sampleCount;

        public BatchedProfile(double[] rawSamples, Observer observer, ChromaModuleInfo chromaInfo, float battery) {
            super(rawSamples, battery, chromaInfo);

            double[][] colorMatrixToMatch = chromaInfo.getColorSetReference();
            // getSampleCount reads this field, so it must be assigned before
            // parseDataMatrix(getSampleCount()) on the next line; until then the field reads 0.
            sampleCount = colorMatrixToMatch.length;
            double[] XYZ = applyColorMatrix(rawSamples, transformMatrix(chromaInfo.parseDataMatrix(getSampleCount()), colorMatrixToMatch));

            double[] adaptedXyz = adaptXyz(XYZ[0], XYZ[1], XYZ[2], true);
            Lab labD65 = new XYZ(adaptedXyz, Illuminants.D65, Observer.TWO_DEGREE).toLab();
            // Runs before the reading's own color is added, so the corrected colors it appends sit
            // ahead of the source batch's BatchColor in batchedColors.
            applyBatchCorrections(chromaInfo, labD65, observer);

            batchedColors.add(new BatchColor(batch, super.getModel(), labD65.toLab(Illuminants.D50)));
        }

        // Reads the stored corrections for the module's source batch and derives the batched and adjusted colors
        private void applyBatchCorrections(ChromaModuleInfo chromaInfo, Lab labD65, Observer observer) {
            Gson gson = new Gson();
            JsonObject corrections;
            String[] batchOrder;
            // The Realm is closed by try-with-resources, so everything the rest of the method
            // needs is pulled into locals inside the block.
            try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfig())) {
                AlignmentUnification mapping = realm.where(AlignmentUnification.class)
                        .equalTo("serial", chromaInfo.getBatch()).findFirst();
                // findFirst returns null when no mapping matches the source batch; there are then
                // no corrections and no listed batches.
                corrections = mapping != null ? mapping.getParsedJson() : new JsonObject();
                batchOrder = mapping != null ? mapping.getPriorities() : new String[0];
            }

            List<BatchedLabColor> correctedColors = new LinkedList<>();
            Lab referenceLab = null;
            // Corrections apply only when the stored JSON has a "uANN" object with an entry keyed
            // by this reading's batch, read as a map from integer keys to NeuralNetworkConverter.
            // Otherwise correctedColors stays empty, both ordering passes add nothing, and the
            // adjustment falls to the branch below.
            if (corrections.has("uANN") && corrections.getAsJsonObject("uANN").has(batch)) {
                TypeToken<HashMap<Integer, NeuralNetworkConverter>> token = new TypeToken<HashMap<Integer, NeuralNetworkConverter>>() {};
                HashMap<Integer, NeuralNetworkConverter> batchCorrections =
                        gson.fromJson(corrections.getAsJsonObject("uANN").get(batch), token.getType());
                for (Map.Entry<Integer, NeuralNetworkConverter> entry : batchCorrections.entrySet()) {
                    // Each converter maps the two-degree D65 Lab; its integer key, as a string,
                    // becomes the batch name of the resulting color.
                    Lab correctedLab = entry.getValue().convert(labD65, Observer.TWO_DEGREE);
                    correctedColors.add(new BatchColor(entry.getKey().toString(), model,
                            correctedLab.toLab(Illuminants.D50)));
                    // The key-95 result is kept as the input for the "aANN" step below; with no
                    // key 95, referenceLab stays null.
                    if (entry.getKey().intValue() == 95) {
                        referenceLab = correctedLab;
                    }
                }
            }

            // batches listed for the source batch come first, in their stored order
            for (String listedBatch : batchOrder) {
                for (BatchedLabColor color : correctedColors) {
                    if (listedBatch.equals(color.getBatch())) {
                        batchedColors.addLast(color);
                    }
                }
            }

            // then every corrected batch that is not listed
            if (batchedColors.size() != correctedColors.size()) {
                // The size test skips this pass when batchedColors already holds as many entries
                // as there are corrections; otherwise each corrected color whose batch is not yet
                // in batchedColors is appended in map iteration order.
                for (BatchedLabColor color : correctedColors) {
                    boolean alreadyAdded = false;
                    for (BatchedLabColor added : batchedColors) {
                        if (added.getBatch().equals(color.getBatch())) {
                            alreadyAdded = true;
                        }
                    }
                    if (!alreadyAdded) {
                        batchedColors.addLast(color);
                    }
                }
            }

            // Without an aANN entry and a key-95 correction, adjustedLab2 and adjustedLab10 are never
            // set in this method.
            if (corrections.has("aANN") || referenceLab == null) {
                // With no key-95 result, the module's adjustment method converts the uncorrected
                // D65 Lab, for the caller's observer into adjustedLab2 and for ten degrees into
                // adjustedLab10, and the return skips the "aANN" step.
                if (referenceLab == null) {
                    LabConverter converter = chromaInfo.getAdjustmentMethod();
                    Lab adjustedLab = converter.convert(labD65, observer);
                    adjustedLab2 = adjustedLab.toLab(Illuminants.D50);
                    adjustedLab10 = converter.convert(labD65, Observer.TEN_DEGREE).toLab(Illuminants.D50);
                    return;
                }
                // This path needs "aANN" to hold a "95" entry; it runs the key-95 corrected Lab,
                // not the original reading, through that converter for both observers.
                NeuralNetworkConverter referenceCorrection = gson.fromJson(corrections.getAsJsonObject("aANN").get("95"), NeuralNetworkConverter.class);
                Lab adjustedLab = referenceCorrection.convert(referenceLab, observer);
                adjustedLab2 = adjustedLab.toLab(Illuminants.D50);
                adjustedLab10 = referenceCorrection.convert(referenceLab, Observer.TEN_DEGREE).toLab(Illuminants.D50);
            }
        }

        @Override
        protected int getSampleCount() {
            return sampleCount;
        }

        @Override
        protected int getPatchCount() {
            return sampleCount;
        }

        @Override
        protected double[] applyColorMatrix(double[] rawSamples, double[][] colorFunctionMatrix) {
            // Plain matrix-times-vector, so the matrix must have as many columns as rawSamples has
            // entries; its first three outputs are read as X, Y and Z.
            return MatrixUtils.multiplyVector(colorFunctionMatrix, rawSamples);
        }

        @Override
        protected double[] getWhitePoint() {
            return new double[]{0.974, 1.0, 1.082};
        }
    }

    /**
     * The reference set goes through toCustomIlluminant and is cut to its first 24 rows and three
     * columns, the data matrix is corrected against it, and the caller's observer sets
     * adjustedLab2.
     */
    public static class Profile24 extends ColorReading {
        public Profile24(double[] rawSamples, Observer observer, ChromaModuleInfo chromaInfo, float battery) {
            super(rawSamples, battery, chromaInfo);

            double[][] colorMatrixToMatch = toCustomIlluminant(chromaInfo.getColorSetReference());
            colorMatrixToMatch = MatrixUtils.copyTopLeft(colorMatrixToMatch, getSampleCount(), 3);

            double[][] multiLayerICC = chromaInfo.parseDataMatrix(24);

            multiLayerICC = correctRawReadings(multiLayerICC, colorMatrixToMatch);

            double[][] colorMatrixTransposed = MatrixUtils.transpose(colorMatrixToMatch);
            double[][] multiLayerICCTransposed = MatrixUtils.transpose(multiLayerICC);
            // The transposed reference times the transposed corrected data matrix gives the matrix
            // applyColorMatrix applies to the raw samples.
            double[][] reconstructedICC = MatrixUtils.multiplyMatrices(colorMatrixTransposed, multiLayerICCTransposed);

            double[] XYZ = applyColorMatrix(rawSamples, reconstructedICC);

            double[] adaptedXyz = adaptXyz(XYZ[0], XYZ[1], XYZ[2], true);
            Lab labD65 = new XYZ(adaptedXyz, Illuminants.D65, Observer.TWO_DEGREE).toLab();
            LabConverter converter = chromaInfo.getAdjustmentMethod();
            adjustedLab2 = converter.convert(labD65, observer).toLab(Illuminants.D50);
            adjustedLab10 = converter.convert(labD65, Observer.TEN_DEGREE).toLab(Illuminants.D50);

            batchedColors.add(new BatchColor(batch, super.getModel(), labD65.toLab(Illuminants.D50)));
        }

        @Override
        protected double[] getWhitePoint() {
            // White point depends on the batch: "20" and "21" use a Z of .93, every other batch
            // .88, with X .98 and Y 1.0 in both.
            if (batch.equals("21") || batch.equals("20")) {
                return new double[]{ .98, 1.0, .93 };
            } else {
                return new double[]{ .98, 1.0, .88 };
            }
        }

        @Override
        protected int getSampleCount() {
            return 24;
        }

        @Override
        protected int getPatchCount() {
            return 24;
        }
    }

    public static final class Profile51 extends ColorReading {
        public Profile51(double[] rawSamples, ChromaModuleInfo chromaInfo, float battery) {
            super(rawSamples, battery, chromaInfo);

            double[][] colorMatrixToMatch = toCustomIlluminant(chromaInfo.getColorSetReference());

            double[][] multiLayerICC = chromaInfo.parseDataMatrix(Profile51.this.getSampleCount());
            multiLayerICC = correctRawReadings(multiLayerICC, colorMatrixToMatch);

            // getPatchCount() is 24 while the sample count is 51, so both matrices are cut to
            // their first 24 rows, all columns kept, before the product.
            double[][] transformation = MatrixUtils.multiplyMatrices(
                    MatrixUtils.transpose(MatrixUtils.copyTopLeft(colorMatrixToMatch, getPatchCount(), colorMatrixToMatch[0].length)),
                    MatrixUtils.transpose(MatrixUtils.copyTopLeft(multiLayerICC, getPatchCount(), multiLayerICC[0].length)));

            double[] XYZ = applyColorMatrix(rawSamples, transformation);

            // Unlike the other profiles, this passes false and reads the result as D50, so labD65
            // here actually holds D50 values.
            double[] adaptedXyz = adaptXyz(XYZ[0], XYZ[1], XYZ[2], false);
            Lab labD65 = new XYZ(adaptedXyz, Illuminants.D50, Observer.TWO_DEGREE).toLab();
            LabConverter converter = chromaInfo.getAdjustmentMethod();
            adjustedLab2 = converter.convert(labD65, Observer.TWO_DEGREE).toLab(Illuminants.D50);
            adjustedLab10 = converter.convert(labD65, Observer.TEN_DEGREE).toLab(Illuminants.D50);

            batchedColors.add(new BatchColor(batch, super.getModel(), labD65.toLab(Illuminants.D50)));
        }

        @Override
        protected int getSampleCount() {
            return 51;
        }

        @Override
        protected int getPatchCount() {
            return 24;
        }

        @Override
        protected double[] getWhitePoint() {
            return new double[]{0.988754, 1.0, 0.7768643664821};
        }
    }

    /**
     * Same pipeline as Profile24 but with one white point for every batch, and adjustedLab2 always
     * computed for two degrees since no observer is passed in.
     */
    public final static class StandardProfile24 extends ColorReading {
        public StandardProfile24(double[] rawSamples, ChromaModuleInfo chromaInfo, float battery) {
            super(rawSamples, battery, chromaInfo);

            double[][] colorMatrixToMatch = toCustomIlluminant(chromaInfo.getColorSetReference());
            colorMatrixToMatch = MatrixUtils.copyTopLeft(colorMatrixToMatch, getSampleCount(), 3);

            double[][] multiLayerICC = chromaInfo.parseDataMatrix(24);
            multiLayerICC = correctRawReadings(multiLayerICC, colorMatrixToMatch);

            double[][] colorMatrixTransposed = MatrixUtils.transpose(colorMatrixToMatch);
            double[][] multiLayerICCTransposed = MatrixUtils.transpose(multiLayerICC);
            double[][] reconstructedICC = MatrixUtils.multiplyMatrices(colorMatrixTransposed, multiLayerICCTransposed);

            double[] XYZ = applyColorMatrix(rawSamples, reconstructedICC);

            double[] adaptedXyz = adaptXyz(XYZ[0], XYZ[1], XYZ[2], true);
            Lab labD65 = new XYZ(adaptedXyz, Illuminants.D65, Observer.TWO_DEGREE).toLab();
            LabConverter converter = chromaInfo.getAdjustmentMethod();
            adjustedLab2 = converter.convert(labD65, Observer.TWO_DEGREE).toLab(Illuminants.D50);
            adjustedLab10 = converter.convert(labD65, Observer.TEN_DEGREE).toLab(Illuminants.D50);

            batchedColors.add(new BatchColor(batch, super.getModel(), labD65.toLab(Illuminants.D50)));
        }

        @Override
        protected double[] getWhitePoint() {
            return new double[]{ .98, 1.0, .93 };
        }

        @Override
        protected int getSampleCount() {
            return 24;
        }

        @Override
        protected int getPatchCount() {
            return 24;
        }
    }

    /**
     * Like BatchedProfile it applies transformMatrix to the unmodified reference and data
     * matrices, with no toCustomIlluminant or correctRawReadings step, but with a fixed count of
     * 96.
     */
    public final static class Profile96 extends ColorReading {
        protected Profile96(double[] rawSamples, ChromaModuleInfo chromaInfo, float battery) {
            super(rawSamples, battery, chromaInfo);

            double[][] colorMatrixToMatch = chromaInfo.getColorSetReference();
            double[][] multiLayerICC = chromaInfo.parseDataMatrix(Profile96.this.getSampleCount());
            double[] XYZ = applyColorMatrix(rawSamples, transformMatrix(multiLayerICC, colorMatrixToMatch));

            double[] adaptedXyz = adaptXyz(XYZ[0], XYZ[1], XYZ[2], true);
            Lab labD65 = new XYZ(adaptedXyz, Illuminants.D65, Observer.TWO_DEGREE).toLab();
            LabConverter converter = chromaInfo.getAdjustmentMethod();
            adjustedLab2 = converter.convert(labD65, Observer.TWO_DEGREE).toLab(Illuminants.D50);
            adjustedLab10 = converter.convert(labD65, Observer.TEN_DEGREE).toLab(Illuminants.D50);

            batchedColors.add(new BatchColor(batch, super.getModel(), labD65.toLab(Illuminants.D50)));
        }

        @Override
        protected double[] getWhitePoint() {
            return new double[]{.96, 1.0, .92};
        }

        @Override
        protected double[] applyColorMatrix(double[] rawSamples, double[][] colorFunctionMatrix) {
            return MatrixUtils.multiplyVector(colorFunctionMatrix, rawSamples);
        }

        @Override
        protected int getSampleCount() {
            return 96;
        }

        @Override
        protected int getPatchCount() {
            return 96;
        }
    }
}
