package com.welnemex.color;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The raw UV channel counts of a scan, as the instrument reports them.
 */
public class UVMeasurement {

    private final int[] raw;

    public UVMeasurement(int[] raw) {
        // The array is kept as given, not copied, so toRaw returns this same array.
        this.raw = raw;
    }

    public UVMeasurement(JsonObject json) {
        this(new Gson().fromJson(json.get("raw"), int[].class));
    }

    /**
     * True when the JSON holds the raw array that toMap writes.
     */
    public static boolean isValidJSON(JsonObject json) {
        // Only the shape is checked here; the elements are not checked to be integers.
        return json.has("raw") && json.get("raw").isJsonArray();
    }

    public int[] toRaw() {
        return raw;
    }

    /**
     * Without raw values the map is empty, which isValidJSON rejects on the way back.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        if (raw != null) {
            map.put("raw", raw);
        }
        return map;
    }
}
