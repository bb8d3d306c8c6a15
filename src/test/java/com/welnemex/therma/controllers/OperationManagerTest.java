/*
 * Drives the Bluetooth LE service against a simulated instrument to check that GATT operations are
 * queued. A scan finds the placed instrument and the service connects. A burst of reads, writes
 * and an RSSI request must then reach the instrument strictly one at a time, in request order. The
 * instrument's JSON report, polled through awaitReport, gives the request log, the subscriptions,
 * an overlap count and the link state, while an EventBus subscriber counts battery readings.
 */
package com.welnemex.therma.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import stubs.instrument.InstrumentScript;

@RunWith(RobolectricTestRunner.class)
public class OperationManagerTest {

    private static final String ADDRESS = "00:11:22:33:44:A1";

    /**
     * Sends one action to the instrument script for the fixed address, used as peripheral id too,
     * so each action targets the same instrument.
     */
    private static JsonObject instrument(String action) {
        return InstrumentScript.handle(JsonParser.parseString("{\"device\":\"" + action + "\",\"address\":\"" + ADDRESS
                + "\",\"peripheral_id\":\"" + ADDRESS + "\",\"type\":0}").getAsJsonObject()).getAsJsonObject();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), and returns the last report even if
     * the condition never held, so the assertions that follow report the failure.
     */
    private static JsonObject awaitReport(Predicate<JsonObject> condition) throws InterruptedException {
        JsonObject report = instrument("report");
        for (int i = 0; i < 500 && !condition.test(report); i++) {
            Thread.sleep(10);
            // Runs callbacks queued on the main looper, which Robolectric holds back while the
            // instrument answers from its own thread.
            shadowOf(Looper.getMainLooper()).idle();
            report = instrument("report");
        }
        return report;
    }

    public static class Batteries {
        /**
         * A thread-safe list, since readings may arrive on a thread other than the test's.
         */
        final List<BatteryVoltageReadEvent> readings = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(BatteryVoltageReadEvent reading) {
            readings.add(reading);
        }
    }

    @Test
    public void operationsRunOneAtATimeInTheOrderRequested() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // a service destroyed before leaves the queue to the next one
        Robolectric.buildService(BluetoothLeService.class).create().destroy();
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        Batteries batteries = new Batteries();
        EventBus.getDefault().register(batteries);
        instrument("place");
        List<BluetoothDevice> found = new ArrayList<>();
        service.startLeScan(BluetoothLeService.getDeviceScanFilters(), new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                service.newBluetoothDevice(result);
                found.add(result.getDevice());
            }
        });
        // Filled during startLeScan, because the advertisement placed earlier also reaches scans
        // started later; if nothing matched the filters, get(0) throws.
        BluetoothDevice device = found.get(0);

        // the connection queues the discovery, the priority change and three subscriptions at once
        service.connectDevice(device);
        // Waits for three subscribed characteristics, so the connection's queued work is done
        // before the burst below.
        awaitReport(report -> report.getAsJsonArray("notifying").size() == 3);
        // a battery reading before the firmware read is reported too
        service.readCharacteristic(device, "4aecb80d-0f0a-45d4-a2da-4796f114b8d3");
        // a write the stack refuses (the firmware characteristic takes none) fails at once and the queue moves on
        service.writeCharacteristic(device, "591eddc9-0ebe-4512-af25-b83ce44d24de", new byte[]{1});
        // a read of a characteristic the instrument lacks fails at once and the queue moves on
        service.readCharacteristic(device, "591eddc9-0ebe-4512-af25-b83ce44d24de");
        service.writeCharacteristic(device, "3a796671-b41b-4b54-a929-00f880c8833b", new byte[]{1});
        service.readCharacteristic(device, "80db9d9a-6db9-43fa-ac23-c38062ef3c9e");
        service.readCharacteristic(device, "4aecb80d-0f0a-45d4-a2da-4796f114b8d3");
        service.requestSignalStrength(device);
        service.readCharacteristic(device, "9e60ce27-9f77-40f8-a916-2c0b5f606a68");

        // Twelve entries: six from connecting plus six of the eight requests below; the refused
        // write and the read of 80db9d9a leave none.
        JsonObject report = awaitReport(r -> r.getAsJsonArray("requests").size() == 12);
        List<String> requests = new ArrayList<>();
        for (com.google.gson.JsonElement request : report.getAsJsonArray("requests")) {
            // Keeps the text before the first hyphen: "read 4aecb80d-0f0a-…" becomes "read
            // 4aecb80d", while "discover services" stays whole.
            requests.add(request.getAsString().split("-")[0]);
        }
        assertEquals(List.of("connect", "discover services", "connection priority", "subscribe 4aecb80d", "subscribe 9e60ce27",
                "subscribe 4229bdb5", "read 4aecb80d", "read 591eddc9", "write 3a796671", "read 4aecb80d", "rssi", "read 9e60ce27"),
                requests);
        // Zero means each request arrived only after the previous one was answered.
        assertEquals(0, report.get("overlapping_requests").getAsInt());
        assertTrue(report.get("connected").getAsBoolean());
        // One reading for each of the two battery reads in the log.
        assertEquals(2, batteries.readings.size());
        // The default EventBus outlives this test, so the subscriber is removed.
        EventBus.getDefault().unregister(batteries);
    }
}
