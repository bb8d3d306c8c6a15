/*
 * Drives the Colorimeter module's scans, calibration, verification and recompute through the
 * bridge host inherited from SdkModuleTest, against instruments that InstrumentScript simulates.
 * setUp starts the SDK against the stub server. Each test places an instrument and connects with
 * connect(), then lays samples under it with scan(), which also calls a scan method. A color scan
 * is refused until setCalibration has accepted a white-tile calibration scan, so the tests that
 * read samples call calibrateOnWhiteTile first. Results are read from the resolve or reject member
 * of each reply. Every test ends with disconnect.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import stubs.instrument.InstrumentScript;

/** The Colorimeter module's scans, calibration, verification and recompute (and VariableColor.recompute), through the bridge host. */
@RunWith(RobolectricTestRunner.class)
public class ColorInstrumentMeasureTest extends SdkModuleTest {

    /** The ColorMuse and the ColorMuse 2 whose calibrations the stub server holds. */
    private static final String MUSE = "00:11:22:33:44:01";
    /**
     * Placed as instrument type 7 in these tests. MUSE is placed as type 0.
     */
    private static final String MUSE_2 = "00:11:22:33:44:07";

    /** Starts the SDK anew in this test's application, with curves shown for the ColorMuse 2's model. */
    @Before
    public void setUp() throws Exception {
        // The two Bluetooth permissions and an enabled adapter let the module scan and connect
        // without asking the user.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The start arguments point the search service and product download at the stub server's
        // ss/ and cdn/ paths. The whole reply goes into the failure message if it has no resolve
        // member.
        JsonObject started = host.call("VariableColor", "start", "[{\"session_token\":\"session-1\",\"subscription_id\":11,\"package_id\":7,"
                + "\"platform_id\":\"platform-1\",\"device_api_key\":\"device-key-1\",\"urls\":{\"search_service\":\"" + server.url()
                + "ss/\",\"product_download\":[\"" + server.url() + "cdn/\"]},"
                + "\"options\":[{\"feature_id\":\"show_curves_override\",\"data\":{\"model_ids\":[\"16.0\"]}}]}]").await(TIMEOUT);
        assertTrue(started.toString(), started.has("resolve"));
    }

    /** The link is dropped, so the instrument is not kept alive into the next test. */
    @After
    public void disconnect() {
        // The reply is not checked, so teardown still succeeds when the link has already gone, as
        // it has after the instrument is switched off.
        call("disconnect", "[]");
    }

    /**
     * Calls a Colorimeter method with a JSON array of arguments and waits up to TIMEOUT for its
     * reply, which holds resolve, reject or exception.
     */
    private JsonObject call(String method, String arguments) {
        return host.call("Colorimeter", method, arguments).await(TIMEOUT);
    }

    /**
     * The "device" key of the entry picks what the simulated instrument does: place it, lay a
     * sample, press its button or switch it off. The script's reply is ignored.
     */
    private static void device(String entry) {
        InstrumentScript.handle(JsonParser.parseString(entry).getAsJsonObject());
    }

    /**
     * The instrument must be placed before connectTo, which searches for the address. The test
     * goes on only after didPeripheralConnect arrives.
     */
    private void connect(int type, String address) {
        device("{\"device\":\"place\",\"type\":" + type + ",\"address\":\"" + address + "\"}");
        call("connectTo", "[\"" + address + "\",false]");
        assertNotNull("didPeripheralConnect", host.waitForEvent("didPeripheralConnect", TIMEOUT));
    }

    /** Lays the sample (a script's "sample" entry without its "device" key) under the instrument and scans it. */
    private JsonObject scan(String address, String sample, String method) {
        device("{\"device\":\"sample\",\"peripheral_id\":\"" + address + "\"," + sample + "}");
        // requestColorScan takes a single options object, given here as an empty one. The other
        // scan methods are called with no arguments.
        return call(method, method.equals("requestColorScan") ? "[{}]" : "[]");
    }

    /**
     * The resolved white-tile scan is passed unchanged as the only element of the list that
     * setCalibration takes.
     */
    private void calibrateOnWhiteTile() {
        JsonObject white = scan(MUSE_2, "\"tile\":\"white\"", "requestCalibrationScan").getAsJsonObject("resolve");
        JsonObject calibrated = call("setCalibration", "[[" + white + "]]");
        assertTrue(calibrated.toString(), calibrated.has("resolve"));
    }

    /**
     * Reads reject.code. A reply that resolved instead has no reject member, so getAsJsonObject
     * returns null and the test fails with a NullPointerException.
     */
    private static String code(JsonObject result) {
        return result.getAsJsonObject("reject").get("code").getAsString();
    }

    @Test
    public void colorScanMeasuresTheSampleUnderTheApertureOnceCalibrated() {
        connect(7, MUSE_2);
        // Before any calibration, the color scan is rejected with code 9008.
        assertEquals("9008", code(scan(MUSE_2, "\"tile\":\"green\"", "requestColorScan")));
        calibrateOnWhiteTile();

        JsonObject green = scan(MUSE_2, "\"tile\":\"green\"", "requestColorScan").getAsJsonObject("resolve");
        JsonObject blue = scan(MUSE_2, "\"tile\":\"blue\"", "requestColorScan").getAsJsonObject("resolve");
        // The expected serial holds the six bytes of MUSE_2's address in reverse order.
        assertEquals("074433221100", green.get("serial").getAsString());
        // the green tile's reflectance at 400 nm, gloss 0.06
        assertEquals(0.0701, green.getAsJsonArray("curve").get(0).getAsDouble(), 1e-4);
        assertEquals(0.06, green.getAsJsonObject("gloss").get("gloss").getAsDouble(), 1e-4);
        // The green and blue tiles must give different curves and Lab batches, so a result that
        // ignored the sample would fail here.
        assertNotEquals(green.get("curve"), blue.get("curve"));
        assertNotEquals(green.get("batched_labs"), blue.get("batched_labs"));
        // nothing under the aperture: the instrument reports a failed scan
        assertEquals("9016", code(scan(MUSE_2, "\"gloss\":0", "requestColorScan")));

        // A press of the instrument's button raises didPressButton, whose body carries the same
        // serial that the scans report.
        device("{\"device\":\"press\",\"peripheral_id\":\"" + MUSE_2 + "\"}");
        assertEquals("074433221100", host.waitForEvent("didPressButton", TIMEOUT).getAsJsonObject("body").get("serial").getAsString());
    }

    @Test
    public void museRefusesColorScansBeforeCalibrationAndReadsTheSampleAfterCalibratingOnTheWhiteTile() {
        connect(0, MUSE);
        // The ColorMuse also rejects a color scan before calibration, with the same code as the
        // ColorMuse 2.
        assertEquals("9008", code(scan(MUSE, "\"lab\":[50,20,-10]", "requestColorScan")));
        JsonObject white = scan(MUSE, "\"lab\":[95,0,2]", "requestCalibrationScan").getAsJsonObject("resolve");
        // The calibration scan of the Lab sample 95, 0, 2 comes back as three raw channels.
        assertEquals("[8473,10336,7771]", white.get("raw_color").toString());
        // a scan with more channels than the ColorMuse has fails the calibration
        JsonObject wide = white.deepCopy();
        wide.getAsJsonArray("raw_color").add(8000);
        // Four channels against the three that this instrument reports make setCalibration reject
        // with 9009.
        assertEquals("9009", code(call("setCalibration", "[[" + wide + "]]")));
        assertTrue(call("setCalibration", "[[" + white + "]]").has("resolve"));
        assertEquals(true, call("checkIsCalibrated", "[]").get("resolve").getAsBoolean());
        JsonObject purple = scan(MUSE, "\"lab\":[50,20,-10]", "requestColorScan").getAsJsonObject("resolve");
        JsonObject lab = purple.getAsJsonObject("adjusted_lab");
        // Each Lab component must come within 1.5 of the values laid under the instrument.
        assertEquals(50, lab.get("L").getAsDouble(), 1.5);
        assertEquals(20, lab.get("a").getAsDouble(), 1.5);
        assertEquals(-10, lab.get("b").getAsDouble(), 1.5);
        assertNotEquals(white.get("batched_labs"), purple.get("batched_labs"));

        device("{\"device\":\"press\",\"peripheral_id\":\"" + MUSE + "\"}");
        // The serial is MUSE's address bytes in reverse order, just as MUSE_2's is.
        assertEquals("014433221100", host.waitForEvent("didPressButton", TIMEOUT).getAsJsonObject("body").get("serial").getAsString());
    }

    @Test
    public void calibrationTakesAWhiteTileScanAndChecksTheTilesGivenAfterIt() {
        connect(7, MUSE_2);
        // A freshly connected ColorMuse 2 reports that it is not calibrated.
        assertEquals(false, call("checkIsCalibrated", "[]").get("resolve").getAsBoolean());
        // An empty scan list is not rejected with a code. The reply carries an exception message
        // instead.
        assertTrue(call("setCalibration", "[[]]").get("exception").getAsString().contains("Invalid Calibration Scan Size"));
        JsonObject green = scan(MUSE_2, "\"tile\":\"green\"", "requestCalibrationScan").getAsJsonObject("resolve");
        JsonObject blue = scan(MUSE_2, "\"tile\":\"blue\"", "requestCalibrationScan").getAsJsonObject("resolve");
        JsonObject white = scan(MUSE_2, "\"tile\":\"white\"", "requestCalibrationScan").getAsJsonObject("resolve");
        // A green-tile scan alone is refused with 9009. The rejections below, up to the accepted
        // white, green and blue list, show that the white tile has to come first.
        assertEquals("9009", code(call("setCalibration", "[[" + green + "]]")));
        // the white tile's colour with a gloss far from the white tile's
        JsonObject glossyWhite = scan(MUSE_2, "\"tile\":\"white\",\"gloss\":0.5", "requestCalibrationScan").getAsJsonObject("resolve");
        assertEquals("9009", code(call("setCalibration", "[[" + glossyWhite + "]]")));
        // White followed only by blue is refused with a different code, 9021.
        assertEquals("9021", code(call("setCalibration", "[[" + white + "," + blue + "]]")));
        // None of the three rejected calibrations leaves the instrument calibrated.
        assertEquals(false, call("checkIsCalibrated", "[]").get("resolve").getAsBoolean());

        // The white scan first, followed by green and blue, is accepted.
        assertTrue(call("setCalibration", "[[" + white + "," + green + "," + blue + "]]").has("resolve"));
        assertEquals(true, call("checkIsCalibrated", "[]").get("resolve").getAsBoolean());
        // the white scan was written to the instrument, which counts scans from it anew
        JsonObject info = call("getDeviceInfo", "[]").getAsJsonObject("resolve");
        assertEquals(info.get("scan_count").getAsInt(), info.get("last_cal_scan_count").getAsInt());
    }

    @Test
    public void switchingTheInstrumentOffWhileItsConnectionIsSetUpReportsAnError() {
        // The instrument is placed and connectTo is called directly, without waiting for the
        // connection, so it can be switched off partway through.
        device("{\"device\":\"place\",\"type\":7,\"address\":\"" + MUSE_2 + "\"}");
        call("connectTo", "[\"" + MUSE_2 + "\",false]");
        // Each pass reads the next connectionDidChangeState event until one reports current state
        // 5.
        while (host.waitForEvent("connectionDidChangeState", TIMEOUT).getAsJsonObject("body").get("current_state").getAsInt() != 5) {
            // the instrument is set up from state 5 on
        }
        device("{\"device\":\"off\",\"peripheral_id\":\"" + MUSE_2 + "\"}");
        // Switching the instrument off at that point raises didError with code 9900.
        assertEquals("9900", host.waitForEvent("didError", TIMEOUT).getAsJsonObject("body").get("code").getAsString());
    }

    @Test
    public void verificationPassesTheGreenTileAndFailsAnotherSampleAsTheBlueTile() {
        connect(7, MUSE_2);
        calibrateOnWhiteTile();
        JsonObject green = scan(MUSE_2, "\"tile\":\"green\"", "requestColorScan").getAsJsonObject("resolve");
        // The same green scan is given twice. The replies come back in the same order, and the
        // first is named "first".
        JsonArray results = call("computeVerificationScans", "[[" + green + "," + green + "]]").getAsJsonArray("resolve");
        assertEquals(2, results.size());
        JsonObject first = results.get(0).getAsJsonObject();
        assertEquals("first", first.get("name").getAsString());
        assertTrue(first.get("did_pass").getAsBoolean());
        assertTrue(first.get("de").getAsDouble() < 1);
        // The second entry fails and its colour difference is above 1, so the green scan does not
        // match what the second position checks for.
        assertFalse(results.get(1).getAsJsonObject().get("did_pass").getAsBoolean());
        assertTrue(results.get(1).getAsJsonObject().get("de").getAsDouble() > 1);
    }

    @Test
    public void recomputeGivesTheScanAgainThroughBothModules() {
        connect(7, MUSE_2);
        calibrateOnWhiteTile();
        // The blue scan also carries eight uv values, so the recompute has to carry uv through as
        // well.
        JsonObject blue = scan(MUSE_2, "\"tile\":\"blue\",\"uv\":[1,2,3,4,5,6,7,8]", "requestColorScan").getAsJsonObject("resolve");
        JsonObject recomputed = call("recompute", "[" + blue + "]").getAsJsonObject("resolve");
        JsonObject again = host.call("VariableColor", "recompute", "[" + blue + "]").await(TIMEOUT).getAsJsonObject("resolve");
        // Recomputing through the Colorimeter module and through VariableColor must each give back
        // these six fields exactly as scanned. The key name is the assertion message.
        for (String key : new String[]{"curve", "batched_curves", "batched_labs", "gloss", "uv", "raw_color"}) {
            assertEquals(key, blue.get(key), recomputed.get(key));
            assertEquals(key, blue.get(key), again.get(key));
        }
    }
}
