/*
 * Stand-in for the instruments (devices) on Robolectric's Bluetooth shadows: what a script's
 * {"device": ...} entries ask of them (place one in range, press its button, ...).
 */
package stubs.instrument;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

public class InstrumentScript {

    /** Carries out one {"device": action, ...} script entry; returns what it reports. */
    public static JsonElement handle(JsonObject entry) {
        return JsonNull.INSTANCE;
    }
}
