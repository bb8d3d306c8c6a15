package com.welnemex.therma;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.app.Application;
import android.os.Looper;
import com.google.gson.JsonParser;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.FirmwareReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.instrument.InstrumentScript;
import java.util.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchBtTest {
  List<String> seen = Collections.synchronizedList(new ArrayList<>());
  @Subscribe public void on(ConnectionStateChangedEvent e) { seen.add("state " + e.getConnectionState()); }
  @Subscribe public void on(FirmwareReadEvent e) { seen.add("fw " + e.getFirmwareText(null)); }
  @Subscribe public void on(BatteryVoltageReadEvent e) { seen.add("bat " + e.getVoltage()+" "+e.getPercent()); }
  @Test
  public void probe() throws Exception {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
    shadowOf(a).setEnabled(true);
    BluetoothLeService bls = Robolectric.buildService(BluetoothLeService.class).create().get();
    System.out.println("PROBE " + InstrumentScript.handle(JsonParser.parseString("{\"device\":\"place\",\"type\":0,\"serial\":\"112233445566\"}").getAsJsonObject()));
    EventBus.getDefault().register(this);
    List<ScanResult> results = new ArrayList<>();
    bls.startLeScan(BluetoothLeService.getDeviceScanFilters(), new ScanCallback() {
      @Override public void onScanResult(int t, ScanResult r) { System.out.println("PROBE scan " + r + " new=" + bls.newBluetoothDevice(r)); results.add(r);}
    });
    bls.connectDevice(results.get(0).getDevice());
    for (int i = 0; i < 100 && !seen.contains("state 6"); i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
    System.out.println("PROBE seen " + seen);
    bls.writeCharacteristic(results.get(0).getDevice(), "3a796671-b41b-4b54-a929-00f880c8833b", new byte[]{1});
    bls.readCharacteristic(results.get(0).getDevice(), "591eddc9-0ebe-4512-af25-b83ce44d24de");
    bls.readCharacteristic(results.get(0).getDevice(), "4aecb80d-0f0a-45d4-a2da-4796f114b8d3");
    for (int i = 0; i < 50; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
    System.out.println("PROBE seen " + seen);
    System.out.println("PROBE " + InstrumentScript.handle(JsonParser.parseString("{\"device\":\"report\",\"serial\":\"112233445566\"}").getAsJsonObject()));
    System.out.println("PROBE " + InstrumentScript.handle(JsonParser.parseString("{\"device\":\"press\",\"serial\":\"112233445566\"}").getAsJsonObject()));
    bls.disconnectDevice(results.get(0).getDevice());
    for (int i = 0; i < 50; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
    System.out.println("PROBE seen " + seen);
    System.out.println("PROBE " + InstrumentScript.handle(JsonParser.parseString("{\"device\":\"report\",\"serial\":\"112233445566\"}").getAsJsonObject()));
  }
}
