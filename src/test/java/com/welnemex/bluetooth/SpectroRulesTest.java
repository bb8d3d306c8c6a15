/*
 * Checks, without a connected instrument, the rules that the spectro jobs rest on. It covers when
 * a model package is fetched again, the colour and gloss tolerances of verification, and how
 * gloss, UV and calibration bytes round-trip. It also covers how a setup failure is reported, the
 * activations of a small neural network, and that a ColorMuse reading stays unadjusted when
 * nothing usable is stored for its batch. Before every test a fresh stub server starts and
 * Variable is initialised with a session token. The stub serves the model package found under
 * PACKAGE for SERIAL.
 */
package com.welnemex.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.facebook.react.bridge.JavaScriptHost;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.Configuration;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice;
import com.welnemex.bluetooth.spectro.SpectroModel;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.callbacks.CalibrationSenseValueEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.util.ByteUtilities;

import io.realm.Realm;
import io.realm.RealmList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.StubServer;

/** Rules the spectro jobs rest on, without a connected instrument. */
@RunWith(RobolectricTestRunner.class)
public class SpectroRulesTest {

    private static final String SERIAL = "074433221100";
    /**
     * Path of the model package below StubServer.DATA. The verification test reads its
     * info_v2.json directly from there.
     */
    private static final String PACKAGE = "spectro_one/model_packages_v2/zips/tflite/" + SERIAL;

    private StubServer server;
    private Context context;

    @Before
    public void startSdk() throws Exception {
        // A new stub server for each test, stopped again in stopServer.
        server = StubServer.start();
        context = RuntimeEnvironment.getApplication();
        AtomicReference<Object> started = new AtomicReference<>();
        // Success and failure both land in the same reference. The assertion below tells them
        // apart by type, and on failure shows what came back.
        Variable.initialize(new Configuration.Builder(context).setSessionToken("session").setPlatformKey("platform")
                .setDeviceApiKey("device-key").setPackageID(1).create(), started::set, started::set);
        // Polls for up to 3000 × 10 ms, about 30 s, until either callback has fired.
        for (int i = 0; i < 3000 && started.get() == null; i++) {
            JavaScriptHost.idle(10);
        }
        assertTrue(String.valueOf(started.get()), started.get() instanceof Variable);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void modelIsDownloadedOnlyWhenTheServerCopyIsNewerOrItsFilesAreMissing() throws Exception {
        // before the download the version is the default one
        assertEquals("0.0.0", SpectroInfo.parseAnnVersion(SERIAL).getVersion());
        List<Integer> progress = new CopyOnWriteArrayList<>();
        // The first load has no local copy, so it downloads and reports progress.
        ChromaModuleInfo downloaded = ColorScanUtility.loadOrDownloadModel(context, SERIAL, progress::add);
        // Idles the host briefly before the progress list and the stored record are checked.
        JavaScriptHost.idle(50);
        assertEquals("16.0", downloaded.getModel());
        assertEquals("1.2.0", SpectroInfo.parseAnnVersion(SERIAL).getVersion());
        assertEquals("S7N", downloaded.getBatch());
        assertFalse(progress.isEmpty());

        // the server's Last-Modified is older than the local download time
        progress.clear();
        // The second load must neither report progress nor replace the record, so its timestamp
        // matches the first one.
        ChromaModuleInfo cached = ColorScanUtility.loadOrDownloadModel(context, SERIAL, progress::add);
        JavaScriptHost.idle(50);
        assertTrue(progress.isEmpty());
        assertEquals(downloaded.realmGet$timestamp(), cached.realmGet$timestamp());

        // a local copy older than the server's is replaced
        try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfig())) {
            // Copies the record out of Realm and sets its timestamp to 0, so the local copy is
            // older than any server date, then writes it back.
            ChromaModuleInfo stored = realm.copyFromRealm(
                    realm.where(ChromaModuleInfo.class).equalTo("serialNumber", SERIAL).findFirst());
            stored.realmSet$timestamp(0L);
            realm.executeTransaction(r -> r.insertOrUpdate(stored));
        }
        ChromaModuleInfo refreshed = ColorScanUtility.loadOrDownloadModel(context, SERIAL, progress::add);
        JavaScriptHost.idle(50);
        assertFalse(progress.isEmpty());
        // The record was downloaded again, so its timestamp is no longer 0.
        assertNotEquals(0L, refreshed.realmGet$timestamp());

        // so is a current copy whose stage file is gone
        progress.clear();
        // Deletes one stage file of a copy that is otherwise current. The next load must download
        // it again.
        File stage = new File(SpectroModel.modelDir(context, SERIAL), "s7b_spectral.tflite");
        assertTrue(stage.delete());
        ColorScanUtility.loadOrDownloadModel(context, SERIAL, progress::add);
        JavaScriptHost.idle(50);
        assertFalse(progress.isEmpty());
        assertTrue(stage.exists());
    }

    @Test
    public void verificationPassesWithinOneDeltaEAndTheGlossTolerance() throws Exception {
        // Makes sure the model is present, with no progress listener.
        ColorScanUtility.loadOrDownloadModel(context, SERIAL, null);
        // Reads the expected tiles from the same info_v2.json that the stub serves, taking the
        // first output space's verification data.
        JsonObject verification = JsonParser.parseString(new String(Files.readAllBytes(
                        new File(StubServer.DATA, PACKAGE + "/info_v2.json").toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("output_spaces").get(0).getAsJsonObject()
                .getAsJsonObject("verification_data");
        double[] green = new Gson().fromJson(verification.get("green"), double[].class);
        double[] blue = new Gson().fromJson(verification.get("blue"), double[].class);
        AbstractColorInstrument instrument = AbstractColorInstrument.create(device(), null, 7);

        // green tile exactly, gloss 0.06 as stored; blue tile exactly, but gloss 0.26 off
        List<VerificationCheckResult<ColorScan>> results = new ArrayList<>(instrument.computeVerificationScans(
                Arrays.asList(scan(green, 1.0, 0.06f), scan(blue, 1.0, 0.30f))));
        assertEquals(2, results.size());
        assertTrue(results.get(0).isWithinTolerance());
        assertTrue(results.get(0).getdE() < 0.01);
        assertFalse(results.get(1).isWithinTolerance());
        assertTrue(results.get(1).getdE() < 0.01);

        // a slightly darker green still passes, a clearly darker blue fails on colour alone
        results = new ArrayList<>(instrument.computeVerificationScans(
                Arrays.asList(scan(green, 0.99, 0.06f), scan(blue, 0.9, 0.04f))));
        // Scaling green by 0.99 keeps dE within 1, which passes. Scaling blue by 0.9 pushes dE
        // above 1, so it fails even though its gloss is fine.
        assertTrue(results.get(0).getdE() > 0.01 && results.get(0).getdE() <= 1);
        assertTrue(results.get(0).isWithinTolerance());
        assertTrue(results.get(1).getdE() > 1);
        assertFalse(results.get(1).isWithinTolerance());
        assertEquals("second", results.get(1).toMap().get("name"));
    }

    @Test
    public void glossAndUvAreDecodedAsTheInstrumentSendsAndTheCalibrationIsWritten() throws Exception {
        ChromaModuleInfo info = ColorScanUtility.loadOrDownloadModel(context, SERIAL, null);
        // Each sense value is 0.5 + 0.01·i, stored as a big-endian unsigned fraction of 65535. For
        // i = 0 that is round(32767.5) = 32768.
        float[] sense = new float[32];
        ByteBuffer spectral = ByteBuffer.allocate(72);
        for (int i = 0; i < 32; i++) {
            sense[i] = 0.5f + 0.01f * i;
            spectral.putChar((char) Math.round(sense[i] * 65535));
        }
        // Four ambient values follow the 32 sense values, which fills the 72-byte buffer.
        float[] ambient = {0.30f, 0.28f, 0.26f, 0.24f};
        for (float value : ambient) {
            spectral.putChar((char) Math.round(value * 65535));
        }
        int[] uv = {120, 240, 360, 480, 600, 720, 840, 960};
        // In a scan, the raw gloss 1300 is sent little-endian.
        byte[] gloss = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putChar((char) 1300).array();

        SpectralScanEvent event = new SpectralScanEvent(device(), 7, ByteUtilities.unsignedIntsToByteArrayBE(uv), spectral.array(), gloss);
        assertArrayEquals(sense, event.getSenseValues(), 1e-5f);
        assertArrayEquals(ambient, event.getAmbientSenseValues(), 1e-5f);
        assertArrayEquals(uv, event.getUvSenseValues());
        // gloss = (raw - black point) / (white point - black point) * reference correction
        GlossMeasurement measurement = GlossMeasurement.create(event, info, null);
        // The raw gloss is kept as the ambient gloss.
        assertEquals(1300f, measurement.getAmbientGloss(), 0f);
        assertEquals(0.6f, measurement.getGloss(), 1e-6f);
        assertEquals("S7G", measurement.getID());

        // what calibration writes to the correction characteristics reads back the same at connect
        SpectroDeviceController instrument = (SpectroDeviceController) AbstractColorInstrument.create(device(), null, 7);
        ByteArrayOutputStream correction = new ByteArrayOutputStream();
        double[] white = new double[32];
        Arrays.fill(white, 0.86);
        instrument.writeRawColor(correction, white);
        instrument.writeGloss(correction, measurement);
        // Here the raw gloss is passed big-endian, unlike the little-endian scan gloss above. The
        // UV values go big-endian as in the scan.
        CalibrationSenseValueEvent calibration = new CalibrationSenseValueEvent(device(), 7, correction.toByteArray(),
                ByteUtilities.charToByteArrayBE((char) 1300), ByteUtilities.unsignedIntsToByteArrayBE(uv));
        float[] whiteRead = calibration.getSenseValues();
        for (float value : whiteRead) {
            assertEquals(0.86f, value, 1e-4f);
        }
        // The ambient values read back after the white values are the scan's ambient values, which
        // came with the measurement.
        assertArrayEquals(ambient, calibration.getAmbientSenseValues(), 1e-4f);
        assertEquals(1300f, calibration.getRawGlossValue(), 0f);
        assertArrayEquals(uv, calibration.getUV());
        assertTrue(calibration.areSenseValuesValid());
    }

    /** A failure thrown while a ColorMuse 2 is set up, here on a link the Bluetooth service does not hold, reaches the error listener. */
    @Test
    public void setupFailureReachesTheErrorListenerAsAnError() {
        // The SDK's connection manager fills in its Bluetooth service later, so the test polls for
        // up to about 30 s.
        ConnectionManager manager = Variable.instance().getConnectionManager();
        for (int i = 0; i < 3000 && manager.bluetoothLeService == null; i++) {
            JavaScriptHost.idle(10);
        }
        AtomicReference<VariableException> error = new AtomicReference<>();
        ((SpectroDeviceController) AbstractColorInstrument.create(device(), manager.bluetoothLeService, 7)).connect(SERIAL, new DeviceConnectionListener() {
            @Override
            public void onStateChange(int previousState, int currentState, Object extras) {
            }

            @Override
            public void onDeviceReady(ColorInstrument device) {
            }
        }, error::set);
        // Polls for up to about 30 s until the error arrives.
        for (int i = 0; i < 3000 && error.get() == null; i++) {
            JavaScriptHost.idle(10);
        }
        assertEquals(9002, error.get().getCode());
    }

    @Test
    public void neuralNetworkAppliesEachLayersActivationForBothObservers() {
        // Identity weights and zero biases, so each layer only applies its activation. The linear
        // layer passes inputs through, tanh follows, and the Gaussian layer gives exp(−x²).
        NeuralNetworkConverter network = new Gson().fromJson("{shape:[3,3,3],layerTypes:['LinearLayer','TanhLayer','GaussianLayer'],"
                + "weights:[[[1,0,0],[0,1,0],[0,0,1]],[[1,0,0],[0,1,0],[0,0,1]]],biasWeights:[[0,0,0],[0,0,0]]}", NeuralNetworkConverter.class);
        // L 50, a 0, b 64 enter as 0.5, 0.5, 0.75
        double[] expected = {Math.exp(-Math.pow(Math.tanh(0.5), 2)), Math.exp(-Math.pow(Math.tanh(0.5), 2)), Math.exp(-Math.pow(Math.tanh(0.75), 2))};
        Lab lab = new Lab(50, 0, 64, Illuminants.D65, Observer.TWO_DEGREE);
        assertArrayEquals(expected, network.convert(lab, Observer.TEN_DEGREE).toArray(), 1e-9);
        // The observer passed to convert does not change the result.
        assertArrayEquals(expected, network.convert(lab, Observer.TWO_DEGREE).toArray(), 1e-9);
    }

    /** The ColorMuse's stand-in adjustment leaves colours unchanged, and so do the cases below. */
    @Test
    public void museReadingIsMadeWhateverIsStoredForItsBatch() throws Exception {
        // The ColorMuse record is fetched from the stub for its own serial.
        ChromaModuleInfo info = ChromaApi.fetchChromaDevice("014433221100");
        double[] raw = {2116, 2289, 2087};
        // no alignment stored for batch 12
        assertUnadjusted(new ColorProfile.BatchedProfile(raw, Observer.TWO_DEGREE, info, 3.9f));
        // an alignment without corrections for batch 12
        try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfig())) {
            // An alignment for batch 12 whose only priority, 11, has empty maps.
            realm.executeTransaction(r -> r.insertOrUpdate(new AlignmentUnification("12",
                    JsonParser.parseString("{priorities:['11'],uANN:{'11':{}},aANN:{}}").getAsJsonObject())));
        }
        assertUnadjusted(new ColorProfile.BatchedProfile(raw, Observer.TWO_DEGREE, info, 3.9f));
        // reference samples, none near the colour
        info.realmSet$adjustmentMethodBytes(ChromaDevice.AdjustmentMethod.newBuilder()
                .setAdjustmentMethodData("[{sampleL:0,sampleA:0,sampleB:0,offsetL:5,offsetA:5,offsetB:5}]").build().toByteArray());
        assertUnadjusted(new ColorProfile.BatchedProfile(raw, Observer.TWO_DEGREE, info, 3.9f));
        // a batch without adjustment methods
        ChromaDevice.ChromaCalibration calibration = ChromaDevice.ChromaCalibration.parseFrom(info.realmGet$calibrationBytes());
        // A copy of the stored calibration whose batch has its adjustment methods cleared.
        ChromaModuleInfo bare = new ChromaModuleInfo(ChromaDevice.newBuilder().setSerial("014433221100").setChromaModel("4.0")
                .addCalibrations(ChromaDevice.ChromaCalibration.newBuilder(calibration)
                        .setBatch(ChromaDevice.ChromaBatch.newBuilder(calibration.getBatch()).clearAdjustmentMethods()))
                .build());
        assertUnadjusted(new ColorProfile.BatchedProfile(raw, Observer.TWO_DEGREE, bare, 3.9f));

        // a record written after the legacy cutoff keeps its senses, negative or not
        info.realmSet$previousSense(new RealmList<>(-1D, 0D, 0D));
        info.realmSet$timestamp(System.currentTimeMillis());
        info.migrateLegacyData();
        assertEquals(-1D, info.getPreviousSenseValues().get(0), 0);
    }

    /**
     * The D50/2° batched colour and the adjusted colour must be 0 apart in CIEDE2000. An adjusted
     * colour for D50/10° must also exist.
     */
    private static void assertUnadjusted(ColorReading reading) {
        LabColor nativeLab = reading.getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE).get(0);
        assertEquals(0, nativeLab.compare(ColorDelta.Types.DeltaE2000, reading.getAdjustedLabColor()), 1e-6);
        assertNotNull(reading.getAdjustedLabColor(Illuminants.D50, Observer.TEN_DEGREE));
    }

    private static BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:07");
    }

    /** A stored scan of the native batch as toMap writes it: the curve scaled by factor. */
    private static ColorScan scan(double[] curve, double factor, float gloss) {
        double[] scaled = new double[curve.length];
        for (int i = 0; i < curve.length; i++) {
            scaled[i] = curve[i] * factor;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("serial", SERIAL);
        map.put("model", "16.0");
        map.put("batch", "S7N");
        map.put("start", 400);
        map.put("step", 10);
        map.put("curve", scaled);
        map.put("raw_color", scaled);
        // The gloss entry names the S7G gloss id, the ambient values and the gloss value under
        // test.
        Map<String, Object> glossMap = new HashMap<>();
        glossMap.put("id", "S7G");
        glossMap.put("ambient_sense", new float[]{0.3f, 0.28f, 0.26f, 0.24f});
        glossMap.put("gloss", gloss);
        map.put("gloss", glossMap);
        return ColorScan.create(new Gson().toJson(map));
    }
}
