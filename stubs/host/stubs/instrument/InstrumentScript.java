/*
 * Stand-in for the instruments (devices) on Robolectric's Bluetooth shadows: what a script's
 * {"device": ...} entries ask of them (place one in range, press its button, ...).
 */
package stubs.instrument;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InstrumentScript {

    /** The instruments in range of the phone, by Bluetooth address. */
    private static final Map<String, Instrument> IN_RANGE = new LinkedHashMap<>();
    private static Application phone;

    /**
     * Carries out one {"device": action, ...} script entry; returns what it reports.
     * <ul>
     * <li>"place": an instrument comes into range: "type" 0 (ColorMuse) or 7 (ColorMuse 2),
     * "address" or "serial" (the address reversed), "rssi" (-60), "battery" volts (3.9),
     * "charging", "charged" (false), "firmware" ("1.20"). Reports its peripheral_id and serial.</li>
     * <li>"press": presses its button. Reports whether the phone was notified.</li>
     * <li>"off": it is switched off, ending its link from its side.</li>
     * <li>"report": what the instrument saw: link state, connections, disconnections, connection
     * confirms, subscribed notifications, button presses, scans, the phone's requests in order and
     * how many arrived before the previous one was answered.</li>
     * <li>"sample": lays a sample under its aperture, which its next scan measures: "lab" [L, a, b]
     * (D50, 2°) for the ColorMuse (its white tile is [95, 0, 2]); for the ColorMuse 2 "tile"
     * ("white", "green", "blue": its calibration tiles) or "reflectance" (32 values, 400..710 nm),
     * with "gloss" (0..1, 0) and "uv" (8 counts, zeros). Without any of them the sample is taken
     * away, and a scan fails.</li>
     * </ul>
     * "press", "off", "report" and "sample" name the instrument by "peripheral_id" or "serial".
     * <p>"bluetooth" is the phone's side, as its user sets it: "enabled" switches its Bluetooth on or
     * off, "allow" grants the app the Bluetooth permissions it asks for, "location" switches its
     * location setting (the GPS provider) on or off. Reports the state.
     */
    public static synchronized JsonElement handle(JsonObject entry) {
        if (phone != RuntimeEnvironment.getApplication()) {
            phone = RuntimeEnvironment.getApplication();
            IN_RANGE.clear();
        }
        String action = entry.get("device").getAsString();
        if (action.equals("place")) {
            return describe(place(entry));
        } else if (action.equals("bluetooth")) {
            return phoneBluetooth(entry);
        }
        Instrument instrument = find(entry);
        switch (action) {
            case "press":
                JsonObject pressed = describe(instrument);
                pressed.addProperty("pressed", instrument.pressButton());
                return pressed;
            case "off":
                instrument.switchOff();
                return describe(instrument);
            case "report":
                return report(instrument);
            case "sample":
                instrument.sample(sample(instrument, entry));
                return describe(instrument);
            default:
                throw new IllegalArgumentException("unknown device action " + action);
        }
    }

    private static Instrument place(JsonObject entry) {
        String address = entry.has("address") ? entry.get("address").getAsString() : toAddress(entry.get("serial").getAsString());
        String[] firmware = (entry.has("firmware") ? entry.get("firmware").getAsString() : "1.20").split("\\.");
        Instrument instrument = new Instrument(
                entry.has("type") ? entry.get("type").getAsInt() : 0,
                address,
                entry.has("rssi") ? entry.get("rssi").getAsInt() : -60,
                entry.has("battery") ? entry.get("battery").getAsDouble() : 3.9,
                entry.has("charging") && entry.get("charging").getAsBoolean(),
                entry.has("charged") && entry.get("charged").getAsBoolean(),
                new int[]{Integer.parseInt(firmware[0], 16), Integer.parseInt(firmware[1], 16)});
        IN_RANGE.put(address, instrument);
        instrument.advertise(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        return instrument;
    }

    private static Instrument.Sample sample(Instrument instrument, JsonObject entry) {
        Instrument.Sample sample = entry.has("tile") ? instrument.tile(entry.get("tile").getAsString()) : new Instrument.Sample();
        if (sample == null) {
            throw new IllegalArgumentException("no tiles for " + instrument.serial());
        }
        Gson gson = new Gson();
        if (entry.has("lab")) {
            sample.lab = gson.fromJson(entry.get("lab"), double[].class);
        }
        if (entry.has("reflectance")) {
            sample.reflectance = gson.fromJson(entry.get("reflectance"), float[].class);
        }
        if (entry.has("gloss")) {
            sample.gloss = entry.get("gloss").getAsFloat();
        }
        if (entry.has("uv")) {
            sample.uv = gson.fromJson(entry.get("uv"), int[].class);
        }
        return sample.lab == null && sample.reflectance == null ? null : sample;
    }

    private static JsonObject phoneBluetooth(JsonObject entry) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (entry.has("enabled")) {
            Shadows.shadowOf(adapter).setEnabled(entry.get("enabled").getAsBoolean());
        }
        if (entry.has("allow") && entry.get("allow").getAsBoolean()) {
            Shadows.shadowOf(phone).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        }
        LocationManager locations = (LocationManager) phone.getSystemService(Context.LOCATION_SERVICE);
        if (entry.has("location")) {
            Shadows.shadowOf(locations).setLocationEnabled(entry.get("location").getAsBoolean());
            Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, entry.get("location").getAsBoolean());
        }
        JsonObject state = new JsonObject();
        state.addProperty("enabled", adapter.isEnabled());
        state.addProperty("location", locations.isProviderEnabled(LocationManager.GPS_PROVIDER));
        state.addProperty("allowed", phone.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
        return state;
    }

    private static Instrument find(JsonObject entry) {
        String address = entry.has("peripheral_id") ? entry.get("peripheral_id").getAsString() : toAddress(entry.get("serial").getAsString());
        Instrument instrument = IN_RANGE.get(address);
        if (instrument == null) {
            throw new IllegalArgumentException("no instrument in range at " + address);
        }
        return instrument;
    }

    /** The address of the instrument with the serial: the serial is the address reversed. */
    private static String toAddress(String serial) {
        List<String> octets = new ArrayList<>();
        for (int i = 0; i < serial.length(); i += 2) {
            octets.add(serial.substring(i, i + 2));
        }
        Collections.reverse(octets);
        return String.join(":", octets);
    }

    private static JsonObject describe(Instrument instrument) {
        JsonObject description = new JsonObject();
        description.addProperty("peripheral_id", instrument.device.getAddress());
        description.addProperty("serial", instrument.serial());
        description.addProperty("type", instrument.type);
        return description;
    }

    private static JsonObject report(Instrument instrument) {
        JsonObject report = describe(instrument);
        synchronized (instrument) {
            report.addProperty("connected", instrument.isConnected());
            report.addProperty("connections", instrument.connections);
            report.addProperty("disconnections", instrument.disconnections);
            report.addProperty("connection_confirms", instrument.confirms);
            JsonArray notifying = new JsonArray();
            instrument.notifying().forEach(notifying::add);
            report.add("notifying", notifying);
            report.addProperty("button_presses", instrument.presses);
            report.addProperty("scans", instrument.scans);
            JsonArray requests = new JsonArray();
            instrument.requests.forEach(requests::add);
            report.add("requests", requests);
            report.addProperty("overlapping_requests", instrument.overlapping);
        }
        return report;
    }
}
