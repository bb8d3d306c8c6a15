package com.welnemex;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaScriptHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.spectro.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.instrument.InstrumentScript;
import stubs.server.StubServer;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchColorimeterTest {
  static JsonObject dev(String json) { return InstrumentScript.handle(JsonParser.parseString(json).getAsJsonObject()).getAsJsonObject(); }
  @Test
  public void probe() throws Exception {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    StubServer server = StubServer.start();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    Robolectric.buildActivity(MainActivity.class).setup();
    JavaScriptHost host = JavaScriptHost.of((ReactApplication) RuntimeEnvironment.getApplication());
    System.out.println("PROBE " + host.call("VariableColor", "start", ("[{\"session_token\":\"session-1\",\"subscription_id\":11,\"package_id\":7,\"platform_id\":\"platform-1\",\"device_api_key\":\"device-key-1\",\"urls\":{\"search_service\":\"" + server.url() + "ss/\",\"product_download\":[\"" + server.url() + "cdn/\"]}}]")).await(30_000));
    System.out.println("PROBE " + dev("{\"device\":\"place\",\"type\":0,\"serial\":\"014433221100\",\"rssi\":-70}"));
    System.out.println("PROBE " + dev("{\"device\":\"place\",\"type\":7,\"serial\":\"074433221100\",\"rssi\":-50}"));
    System.out.println("PROBE " + host.call("Colorimeter", "discoverPeripherals", "[{\"devices\":[]}]").await(5_000));
    host.waitForEvent("didDiscoverPeripheral", 5000); JavaScriptHost.idle(300); System.out.println("PROBE " + host.events());
    System.out.println("PROBE " + host.call("Colorimeter", "stopDiscovery", "[]").await(5_000));
    System.out.println("PROBE " + host.call("Colorimeter", "connectTo", "[\"00:11:22:33:44:01\", false]").await(5_000));
    System.out.println("PROBE " + host.waitForEvent("didPeripheralConnect", 20000));
    System.out.println("PROBE events " + host.events());
    System.out.println("PROBE " + host.call("Colorimeter", "getDeviceInfo", "[]").await(10_000));
    System.out.println("PROBE " + host.call("Colorimeter", "isConnected", "[]").await(10_000));
    System.out.println("PROBE " + dev("{\"device\":\"press\",\"serial\":\"014433221100\"}"));
    System.out.println("PROBE " + host.waitForEvent("didPressButton", 5000));
    System.out.println("PROBE " + host.call("Colorimeter", "disconnect", "[]").await(10_000));
    System.out.println("PROBE " + dev("{\"device\":\"report\",\"serial\":\"014433221100\"}"));
    System.out.println("PROBE " + host.call("Colorimeter", "connectTo", "[\"00:11:22:33:44:07\", false]").await(5_000));
    System.out.println("PROBE " + host.waitForEvent("didPeripheralConnect", 30000));
    System.out.println("PROBE events " + host.events());
    server.stop();
  }
}
