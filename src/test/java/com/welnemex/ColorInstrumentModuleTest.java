/*
 * Exercises the Colorimeter module's permission, location, Bluetooth, discovery, connection,
 * device-info and keep-alive calls through the bridge host. Instruments are simulated by
 * InstrumentScript, and Robolectric shadows stand in for permissions, the adapter, location
 * providers and the main looper. setUp grants both Bluetooth permissions and turns the adapter on,
 * and tests revoke or switch these off to reach the refusal paths. Calls that need an instrument
 * run after startSdk, and the instrument is placed before it is connected. Results are checked
 * through reply members, events recorded by the host, and the counters in the instrument's report.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.facebook.react.bridge.JavaScriptHost;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.spectro.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import stubs.instrument.InstrumentScript;

/** The Colorimeter module's Bluetooth, location, discovery, connection, device info and keep-alive calls through the bridge host, with instruments in range. */
@RunWith(RobolectricTestRunner.class)
public class ColorInstrumentModuleTest extends SdkModuleTest {

    /** The ColorMuse and the ColorMuse 2 whose calibrations the stub server holds. */
    private static final String MUSE = "00:11:22:33:44:01";
    /**
     * Placed as type 7 here, while MUSE is type 0. Discovery lists them as color_muse_2 and muse.
     */
    private static final String MUSE_2 = "00:11:22:33:44:07";

    @Before
    public void setUp() throws Exception {
        // These defaults make the plain path succeed. Individual tests deny a permission or
        // disable the adapter to reach the refusal paths.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Starts the SDK with the search service and product download pointed at the stub server. The
     * whole reply goes into the failure message if it does not resolve.
     */
    private void startSdk() {
        JsonObject started = host.call("VariableColor", "start", "[{\"session_token\":\"session-1\",\"subscription_id\":11,\"package_id\":7,"
                + "\"platform_id\":\"platform-1\",\"device_api_key\":\"device-key-1\",\"urls\":{\"search_service\":\"" + server.url()
                + "ss/\",\"product_download\":[\"" + server.url() + "cdn/\"]}}]").await(TIMEOUT);
        assertTrue(started.toString(), started.has("resolve"));
    }

    /**
     * Waits up to TIMEOUT for the reply. Replies seen here carry resolve, reject or a callback
     * array.
     */
    private JsonObject call(String method, String arguments) {
        return host.call("Colorimeter", method, arguments).await(TIMEOUT);
    }

    /**
     * Passes one entry to the instrument script and returns the script's reply. For "report"
     * entries that reply holds the instrument's counters.
     */
    private static JsonObject device(String entry) {
        return InstrumentScript.handle(JsonParser.parseString(entry).getAsJsonObject()).getAsJsonObject();
    }

    /**
     * The report gives the instrument's connected flag and its counts of connections,
     * disconnections and connection confirms.
     */
    private static JsonObject report(String address) {
        return device("{\"device\":\"report\",\"peripheral_id\":\"" + address + "\"}");
    }

    /**
     * The instrument must be placed first. Returns the didPeripheralConnect body, which holds its
     * serial and model.
     */
    private JsonObject connect(String address) {
        call("connectTo", "[\"" + address + "\",false]");
        JsonObject connected = host.waitForEvent("didPeripheralConnect", TIMEOUT);
        assertNotNull("didPeripheralConnect", connected);
        return connected.getAsJsonObject("body");
    }

    /**
     * Collects, in order, the bodies of every event the host has recorded so far under that name,
     * without waiting for new ones.
     */
    private List<JsonObject> events(String name) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject event : host.events()) {
            if (event.get("event").getAsString().equals(name)) {
                found.add(event.getAsJsonObject("body"));
            }
        }
        return found;
    }

    /** Waits until the instrument's report satisfies the condition. */
    private static JsonObject awaitReport(String address, Predicate<JsonObject> condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT;
        JsonObject report = report(address);
        while (!condition.test(report) && System.currentTimeMillis() < deadline) {
            JavaScriptHost.idle(20);
            report = report(address);
        }
        return report;
    }

    @Test
    public void requestLocationOnResolvesWithTheLocationStateWhenTheWindowRegainsFocus() {
        // Called before any activity is built and with the providers as the test starts, the
        // request resolves true straight away.
        assertEquals(true, call("requestLocationON", "[]").get("resolve").getAsBoolean());

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Both location providers are switched off, so the module has to send the user to the
        // location settings screen.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Kept as a pending call rather than awaited, since it settles only after the window
        // regains focus.
        JavaScriptHost.Call request = host.call("Colorimeter", "requestLocationON", "[]");
        JavaScriptHost.idle(100);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        JavaScriptHost.idle(100); // the module adds its focus listener just after starting the activity
        // Losing focus alone must leave the request open.
        host.getContext().onWindowFocusChange(false);
        JavaScriptHost.idle(50);
        assertFalse(request.isSettled());
        host.getContext().onWindowFocusChange(true);
        // On regaining focus the call resolves with the location state, which is false because
        // both providers are still off.
        assertEquals(false, request.await(TIMEOUT).get("resolve").getAsBoolean());
    }

    @Test
    public void enableBluetoothAsksTheUserWhenBluetoothIsOff() {
        // With the adapter already on, the call resolves without asking the user.
        assertEquals("enabled", call("enableBluetooth", "[]").get("resolve").getAsString());

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        JavaScriptHost.Call accepted = host.call("Colorimeter", "enableBluetooth", "[]");
        JavaScriptHost.idle(100);
        // With the adapter off, the module starts the system request to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        // The test answers the request with code 1000 and RESULT_OK, and the pending call resolves
        // "enabled".
        host.getContext().onActivityResult(activity, 1000, Activity.RESULT_OK, null);
        assertEquals("enabled", accepted.await(TIMEOUT).get("resolve").getAsString());

        JavaScriptHost.Call refused = host.call("Colorimeter", "enableBluetooth", "[]");
        JavaScriptHost.idle(100);
        host.getContext().onActivityResult(activity, 1000, Activity.RESULT_CANCELED, null);
        // A cancelled answer rejects the call with 8001.
        assertEquals("8001", refused.await(TIMEOUT).getAsJsonObject("reject").get("code").getAsString());

        // without the connect permission only the permission is asked for, and the call fails
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("8995", call("enableBluetooth", "[]").getAsJsonObject("reject").get("code").getAsString());
    }

    @Test
    public void discoveryListsTheInstrumentsInRangeStrongestFirst() {
        startSdk();
        // MUSE is placed at -70 dBm and MUSE_2 at -50 dBm. -50 is the stronger signal, so MUSE_2
        // must be listed first.
        device("{\"device\":\"place\",\"type\":0,\"address\":\"" + MUSE + "\",\"rssi\":-70}");
        device("{\"device\":\"place\",\"type\":7,\"address\":\"" + MUSE_2 + "\",\"rssi\":-50}");
        call("setBleScanFilteringEnabled", "[false]");
        // The call writes the static ConnectionManager flag. Filtering is switched back on before
        // the discoveries below.
        assertFalse(ConnectionManager.ENABLE_BLE_SCAN_FILTERING);
        call("setBleScanFilteringEnabled", "[true]");

        // a discovery without the scan permission fails, and one after it is granted scans
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        call("discoverPeripherals", "[{\"devices\":[\"muse\",\"color_muse_2\"]}]");
        // Without the scan permission, discovery reports its failure as a didError event with
        // 8995, not through the call's reply.
        assertEquals("8995", host.waitForEvent("didError", TIMEOUT).getAsJsonObject("body").get("code").getAsString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        call("discoverPeripherals", "[{\"devices\":[\"muse\",\"color_muse_2\"]}]");
        host.waitForEvent("didDiscoverPeripheral", TIMEOUT);
        host.waitForEvent("didDiscoverPeripheral", TIMEOUT);
        // The second didDiscoverPeripheral event is the one read, and it must list both
        // instruments.
        JsonArray devices = events("didDiscoverPeripheral").get(1).getAsJsonArray("devices");
        assertEquals(2, devices.size());
        assertEquals(MUSE_2, devices.get(0).getAsJsonObject().get("peripheral_id").getAsString());
        assertEquals("color_muse_2", devices.get(0).getAsJsonObject().get("deviceModel").getAsString());
        assertEquals("muse", devices.get(1).getAsJsonObject().get("deviceModel").getAsString());
        assertEquals(-70, devices.get(1).getAsJsonObject().get("rssi").getAsInt());

        call("discoverPeripherals", "[{\"devices\":[]}]");
        // An empty device list raises didError 8996.
        assertEquals("8996", host.waitForEvent("didError", TIMEOUT).getAsJsonObject("body").get("code").getAsString());

        call("stopDiscovery", "[]");
        // After stopDiscovery, no LE scan callback is left registered.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectToReportsEachStateThenTheConnectedInstrument() {
        call("connectTo", "[\"" + MUSE + "\",false]");
        // connectTo before startSdk raises didError code 10.
        assertEquals("10", host.waitForEvent("didError", TIMEOUT).getAsJsonObject("body").get("code").getAsString());

        startSdk();
        device("{\"device\":\"place\",\"type\":0,\"address\":\"" + MUSE + "\"}");
        JsonObject connected = connect(MUSE);
        assertEquals("014433221100", connected.get("serial").getAsString());
        assertEquals("4.0", connected.get("model").getAsString());
        List<String> states = new ArrayList<>();
        for (JsonObject state : events("connectionDidChangeState")) {
            states.add(state.get("previous_state").getAsInt() + ">" + state.get("current_state").getAsInt());
        }
        // The whole recorded list must be exactly these four transitions, so the refused connect
        // before startSdk changed no state.
        assertEquals(List.of("1>3", "3>4", "4>5", "5>6"), states);
        // the ColorMuse recomputes no scan; a discovery after the connect scans again
        assertEquals("9030", call("recompute", "[{}]").getAsJsonObject("reject").get("code").getAsString());
        call("discoverPeripherals", "[{\"devices\":[\"muse\"]}]");
        assertNotNull(host.waitForEvent("didDiscoverPeripheral", TIMEOUT));
        call("stopDiscovery", "[]");

        // the low-power search connects the same way
        call("disconnect", "[]");
        // A low-power search naming the address connects by itself, without connectTo.
        call("discoverPeripherals", "[{\"low_power_scan\":{\"peripheral_id\":\"" + MUSE + "\"}}]");
        assertNotNull(host.waitForEvent("didPeripheralConnect", TIMEOUT));
        // The instrument has now seen two connections: the connectTo above and this one.
        assertEquals(2, awaitReport(MUSE, r -> r.get("connections").getAsInt() == 2).get("connections").getAsInt());

        // an instrument that is not in range is searched for until the connect is halted
        call("connectTo", "[\"00:11:22:33:44:99\",false]");
        // An address with no instrument placed keeps an LE scan registered until haltConnect
        // removes it.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        call("haltConnect", "[]");
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void aConnectThatTimesOutFailsAndACancelledSearchStaysStopped() {
        startSdk();
        device("{\"device\":\"place\",\"type\":0,\"address\":\"" + MUSE + "\"}");
        // The instrument is switched off before connectTo, so the connect cannot complete and ends
        // with didError 9010.
        device("{\"device\":\"off\",\"peripheral_id\":\"" + MUSE + "\"}");
        call("connectTo", "[\"" + MUSE + "\",false]");
        JsonObject failed = host.waitForEvent("didError", TIMEOUT);
        assertNotNull("didError", failed);
        assertEquals("9010", failed.getAsJsonObject("body").get("code").getAsString());

        // a low-power search cancelled while its connect is pending does not search again when it fails
        call("discoverPeripherals", "[{\"low_power_scan\":{\"peripheral_id\":\"" + MUSE + "\"}}]");
        // The second search is started while the first one's connect is still pending.
        call("discoverPeripherals", "[{\"low_power_scan\":{\"peripheral_id\":\"00:11:22:33:44:99\"}}]");
        // Sixty idles of 100 ms give a failed connect time to trigger any renewed search.
        for (int i = 0; i < 60; i++) {
            JavaScriptHost.idle(100);
        }
        long attempts = events("connectionDidChangeState").stream().filter(state -> state.get("current_state").getAsInt() == 3).count();
        // The whole test must enter state 3 exactly twice. A renewed search by the cancelled
        // low-power scan would add another entry.
        assertEquals(2, attempts);
    }

    @Test
    public void disconnectDropsTheLink() {
        startSdk();
        device("{\"device\":\"place\",\"type\":0,\"address\":\"" + MUSE + "\"}");
        // isConnected answers through a callback array rather than resolve.
        assertEquals("[false]", call("isConnected", "[]").get("callback").toString());
        connect(MUSE);
        assertEquals("[true]", call("isConnected", "[]").get("callback").toString());

        assertTrue(call("disconnect", "[]").has("resolve"));
        JsonObject seen = report(MUSE);
        assertFalse(seen.get("connected").getAsBoolean());
        // The instrument itself counts one disconnection.
        assertEquals(1, seen.get("disconnections").getAsInt());
        assertEquals("[false]", call("isConnected", "[]").get("callback").toString());
        // Disconnecting again with no link rejects with 9900.
        assertEquals("9900", call("disconnect", "[]").getAsJsonObject("reject").get("code").getAsString());

        // the instrument, switched off, ends the link itself
        connect(MUSE);
        device("{\"device\":\"off\",\"peripheral_id\":\"" + MUSE + "\"}");
        // Switching the instrument off ends the link from its side, and didPeripheralDisconnect
        // names the dropped address.
        JsonObject dropped = host.waitForEvent("didPeripheralDisconnect", TIMEOUT);
        assertNotNull("didPeripheralDisconnect", dropped);
        assertEquals(MUSE, dropped.getAsJsonObject("body").get("peripheral_id").getAsString());
        assertEquals("[false]", call("isConnected", "[]").get("callback").toString());
    }

    @Test
    public void getDeviceInfoReportsWhatTheInstrumentTells() {
        startSdk();
        // The placed battery voltage, charging flag and firmware are what getDeviceInfo has to
        // report back.
        device("{\"device\":\"place\",\"type\":7,\"address\":\"" + MUSE_2 + "\",\"battery\":4.1,\"charging\":true,\"firmware\":\"1.21\"}");
        connect(MUSE_2);

        JsonObject info = call("getDeviceInfo", "[]").getAsJsonObject("resolve");
        assertEquals("074433221100", info.get("serial").getAsString());
        assertEquals(MUSE_2, info.get("peripheral_id").getAsString());
        assertEquals("1.21", info.get("firmware_version").getAsString());
        assertEquals("16.0", info.get("model").getAsString());
        assertTrue(info.has("batch"));
        assertTrue(info.getAsJsonObject("device_info").has("version"));
        // A freshly placed instrument reports no scans.
        assertEquals(0, info.get("scan_count").getAsInt());
        assertEquals(4.1, info.get("battery_voltage").getAsDouble(), 0.005);
        // The placed 4.1 V is reported as battery level 100, while is_charged stays false because
        // the instrument is still charging.
        assertEquals(100, info.get("battery_level").getAsInt());
        assertTrue(info.get("is_charging").getAsBoolean());
        assertFalse(info.get("is_charged").getAsBoolean());
    }

    @Test
    public void keepAliveConfirmsTheConnectionEveryNinetySeconds() {
        startSdk();
        device("{\"device\":\"place\",\"type\":0,\"address\":\"" + MUSE + "\"}");
        connect(MUSE);
        // Connecting confirms the connection once, so keep-alive counts from 1.
        assertEquals(1, report(MUSE).get("connection_confirms").getAsInt());

        call("setKeepAlive", "[true]");
        // Advancing the main looper by 90 seconds must trigger one more confirm. awaitReport is
        // used because the confirm reaches the instrument asynchronously.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertEquals(2, awaitReport(MUSE, r -> r.get("connection_confirms").getAsInt() == 2).get("connection_confirms").getAsInt());

        call("setKeepAlive", "[false]");
        // With keep-alive off, the same 90 seconds must add no confirm, and the link must stay up.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        JavaScriptHost.idle(200);
        assertEquals(2, report(MUSE).get("connection_confirms").getAsInt());
        assertTrue(report(MUSE).get("connected").getAsBoolean());
    }
}
