package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaScriptHost;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubs.instrument.InstrumentScript;
import stubs.server.StubServer;

/** The Colorimeter module's measuring jobs J14-J17 (and VariableColor.recompute) through the bridge host. */
@RunWith(RobolectricTestRunner.class)
public class ColorInstrumentMeasureTest {

    private static final long TIMEOUT = 30_000;
    /** The ColorMuse and the ColorMuse 2 whose calibrations the stub server holds. */
    private static final String MUSE = "00:11:22:33:44:01";
    private static final String MUSE_2 = "00:11:22:33:44:07";

    private static StubServer server;
    private JavaScriptHost host;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Starts the SDK anew in this test's application, with curves shown for the ColorMuse 2's model. */
    @Before
    public void setUp() throws Exception {
        Field instance = Variable.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        VariableColorModule.variable = null;
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host = JavaScriptHost.of((ReactApplication) RuntimeEnvironment.getApplication());
        JsonObject started = host.call("VariableColor", "start", "[{\"session_token\":\"session-1\",\"subscription_id\":11,\"package_id\":7,"
                + "\"platform_id\":\"platform-1\",\"device_api_key\":\"device-key-1\",\"urls\":{\"search_service\":\"" + server.url()
                + "ss/\",\"product_download\":[\"" + server.url() + "cdn/\"]},"
                + "\"options\":[{\"feature_id\":\"show_curves_override\",\"data\":{\"model_ids\":[\"16.0\"]}}]}]").await(TIMEOUT);
        assertTrue(started.toString(), started.has("resolve"));
    }

    private JsonObject call(String method, String arguments) {
        return host.call("Colorimeter", method, arguments).await(TIMEOUT);
    }

    private static void device(String entry) {
        InstrumentScript.handle(JsonParser.parseString(entry).getAsJsonObject());
    }

    private void connect(int type, String address) {
        device("{\"device\":\"place\",\"type\":" + type + ",\"address\":\"" + address + "\"}");
        call("connectTo", "[\"" + address + "\",false]");
        assertNotNull("didPeripheralConnect", host.waitForEvent("didPeripheralConnect", TIMEOUT));
    }

    /** Lays the sample (a script's "sample" entry without its "device" key) under the instrument and scans it. */
    private JsonObject scan(String address, String sample, String method) {
        device("{\"device\":\"sample\",\"peripheral_id\":\"" + address + "\"," + sample + "}");
        return call(method, method.equals("requestColorScan") ? "[{}]" : "[]");
    }

    private JsonObject calibrateOnWhiteTile() {
        JsonObject white = scan(MUSE_2, "\"tile\":\"white\"", "requestCalibrationScan").getAsJsonObject("resolve");
        assertNotNull(white);
        JsonObject calibrated = host.call("Colorimeter", "setCalibration", "[[" + white + "]]").await(TIMEOUT);
        assertTrue(calibrated.toString(), calibrated.has("resolve"));
        return white;
    }

    private static String code(JsonObject result) {
        return result.getAsJsonObject("reject").get("code").getAsString();
    }

    @Test
    public void colorScanMeasuresTheSampleAfterCalibration() {
        connect(7, MUSE_2);
        assertEquals("9008", code(scan(MUSE_2, "\"tile\":\"green\"", "requestColorScan")));
        calibrateOnWhiteTile();

        JsonObject green = scan(MUSE_2, "\"tile\":\"green\"", "requestColorScan").getAsJsonObject("resolve");
        JsonObject blue = scan(MUSE_2, "\"tile\":\"blue\"", "requestColorScan").getAsJsonObject("resolve");
        assertEquals("074433221100", green.get("serial").getAsString());
        assertEquals(32, green.getAsJsonArray("curve").size());
        assertNotEquals(green.get("curve"), blue.get("curve"));
        assertNotEquals(green.get("batched_labs"), blue.get("batched_labs"));
        assertEquals(0.06, green.getAsJsonObject("gloss").get("gloss").getAsDouble(), 1e-3);

        device("{\"device\":\"press\",\"peripheral_id\":\"" + MUSE_2 + "\"}");
        assertEquals("074433221100", host.waitForEvent("didPressButton", TIMEOUT).getAsJsonObject("body").get("serial").getAsString());
    }
}
