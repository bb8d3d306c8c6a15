/*
 * Builds correction stages from an inline device-info JSON and one model file copied under two
 * stage names, then runs SpectroModel.CorrectionPipeline over a 32-value sensor reading with gloss
 * and UV data attached. The first test runs the same stages under the ambient and the white
 * correction flags and checks the output value by value. The second gives a stage a file holding
 * non-model bytes and expects an UncheckedIOException. Each test writes its model files under
 * SpectroModel.modelDir before the stages are built, with the directory named by the info's serial
 * and the files named by the stage keys.
 */
package com.welnemex.bluetooth.spectro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.bluetooth.SpectroDeviceController;
import com.welnemex.bluetooth.SpectroInfo;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.UVMeasurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CorrectionPipelineTest {

    /**
     * A single model file copied into place for both stages.
     */
    private static final File STAGE_MODEL =
            new File("stubs/data/server/spectro_one/model_packages_v2/zips/tflite/074433221100/s7n_spectral.tflite");

    /**
     * Two stages on models that pass their input through: "a" is scaled by the white factors after
     * its model and then gets an additive UV offset ("last"); "b" prepends gloss and UV, whose UV
     * part addUvComputations normalises ("first"). Ambient correction stops after "a" and neither
     * scales nor runs computations not marked run_on_correction.
     */
    @Test
    public void stagesRunPrependFirstModelLedScalingLastInOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The directory name matches the serial in the info JSON, and the files copied below are
        // named after the stage keys a and b.
        File dir = SpectroModel.modelDir(context, "pipeline");
        dir.mkdirs();
        Files.copy(STAGE_MODEL.toPath(), new File(dir, "a.tflite").toPath());
        Files.copy(STAGE_MODEL.toPath(), new File(dir, "b.tflite").toPath());
        // Stage b takes 41 inputs, which is 9 prepended values (one gloss value and eight UV
        // channels) ahead of a's 32 outputs, and it still returns 32.
        JsonObject info = JsonParser.parseString("{serial:'pipeline',model_number:'16.0',"
                + "ann_structure:{"
                + " a:{input_node_name:'in',output_node_name:'out',input_node_shape:[1,32],output_node_shape:32,target_serial:'x',input_serial:'y'},"
                + " b:{input_node_name:'in',output_node_name:'out',input_node_shape:[1,41],output_node_shape:32,target_serial:'x',input_serial:'y',"
                + "    prepend_data_value:'predicted_gloss_value_plus_uv_normalized'}},"
                + "output_spaces:[{batch:'N',is_native:true,priority:1,ann_order:['a','b'],led_adjustment_after:'a',"
                + " additional_info:{uv_wp_bp:{uv_bp:[10,10,10,10,10,10,10,10],uv_wp:[100,100,100,100,200,200,200,200]},"
                + "  custom_computations:[{relative_evaluation:'last',algorithm_name:'additive_uv_norm_v1',ann_order_name:'a',run_on_correction:false,"
                + "   supporting_data:{uv_bp:[20,20,20,20,20,20,20,20],uv_wp:[50,50,50,50,50,50,50,50],uv_norm_scale_factor:[0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5]}}]}}]}")
                .getAsJsonObject();
        // Called on the info before the output spaces are read, so the stages built next come from
        // the info as this call leaves it.
        SpectroInfo.addUvComputations(info);
        List<SpectroModel.AnnStage> stages = SpectroInfo.getOutputSpaces(info).get(0).getAnnStages();

        float[] sense = new float[32];
        float[] white = new float[32];
        // Sense rises from 0.30 by 0.01 per index, and white cycles 1.0, 1.1, 1.2, so a scale
        // factor applied at the wrong index changes the result.
        for (int i = 0; i < 32; i++) {
            sense[i] = 0.3f + 0.01f * i;
            white[i] = 1f + 0.1f * (i % 3);
        }
        // Eight UV channels, matching the eight entries in each uv_bp, uv_wp and scale-factor
        // array.
        int[] uv = {100, 200, 300, 400, 500, 600, 700, 800};
        // The last argument, 0.4, is the value expected at index 0 of the white-corrected output.
        GlossMeasurement gloss = new GlossMeasurement("g", new float[]{0.3f, 0.3f, 0.3f, 0.3f}, null, 300f, 0.4);

        float[] ambient = new SpectroModel.CorrectionPipeline(context, stages, sense)
                .setGlossMeasurement(gloss).setUvMeasurement(new UVMeasurement(uv))
                .setFlags(SpectroDeviceController.flagAmbientCorrection).runPipeline();
        // Zero tolerance: with pass-through models and nothing scaled or added, the reading must
        // come back unchanged.
        assertArrayEquals(sense, ambient, 0f);

        float[] corrected = new SpectroModel.CorrectionPipeline(context, stages, sense)
                .setGlossMeasurement(gloss).setUvMeasurement(new UVMeasurement(uv))
                .setScaleFactors(white).setFlags(SpectroDeviceController.flagWhiteCorrection).runPipeline();
        float[] expected = new float[32];
        expected[0] = 0.4f;
        for (int k = 0; k < 8; k++) {
            // Channels 0 to 3 use uv_wp 100 and channels 4 to 7 use 200, all with uv_bp 10, so
            // channel 0 gives (100 - 10) / 100 = 0.9 and channel 4 gives (500 - 10) / 200 = 2.45.
            expected[1 + k] = (uv[k] - 10f) / (k < 4 ? 100f : 200f);
        }
        // Only a's first 23 outputs fit after the 9 prepended values, because b keeps the first 32
        // of its 41 inputs.
        for (int i = 0; i < 23; i++) {
            // Scaling comes before the additive offset: index 0 is 0.30 * 1.0 + (100 - 20) / 50 *
            // 0.5 = 1.1, and index 1 is 0.31 * 1.1 + (200 - 20) / 50 * 0.5 = 2.141.
            expected[9 + i] = sense[i] * white[i] + (uv[i % 8] - 20f) / 50f * 0.5f;
        }
        assertArrayEquals(expected, corrected, 1e-5f);
    }

    /** A stage whose model cannot be read fails the pipeline instead of passing its input on as the prediction. */
    @Test
    public void aStageModelThatCannotBeReadFailsThePipeline() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = SpectroModel.modelDir(context, "unreadable");
        dir.mkdirs();
        // Bytes that are not a model, under the file name for stage key a.
        Files.write(new File(dir, "a.tflite").toPath(), "not a model".getBytes());
        JsonObject info = JsonParser.parseString("{serial:'unreadable',model_number:'16.0',ann_structure:{"
                + " a:{input_node_name:'in',output_node_name:'out',input_node_shape:[1,32],output_node_shape:32,target_serial:'x',input_serial:'y'}},"
                + "output_spaces:[{batch:'N',is_native:true,priority:1,ann_order:['a']}]}").getAsJsonObject();
        List<SpectroModel.AnnStage> stages = SpectroInfo.getOutputSpaces(info).get(0).getAnnStages();
        // The stages are built before the assertion, so only runPipeline has to throw.
        assertThrows(UncheckedIOException.class, () -> new SpectroModel.CorrectionPipeline(context, stages, new float[32]).runPipeline());
    }
}
