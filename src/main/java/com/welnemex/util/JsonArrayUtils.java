/*
 * Converts Gson arrays element by element to and from double and float arrays, and groups a
 * product's colours into one map per composition index.
 */
package com.welnemex.util;

import com.google.gson.JsonArray;
import com.welnemex.product.Product;
import com.welnemex.product.ProductColor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Conversions between Gson arrays and plain Java arrays and lists.
 */
public class JsonArrayUtils {

    /**
     * Reads each element with getAsDouble, so the result has the array's length, and an element
     * that is not a number makes Gson throw.
     */
    public static double[] toDoubleArray(JsonArray array) {
        double[] values = new double[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).getAsDouble();
        }
        return values;
    }

    public static float[] toFloatArray(JsonArray array) {
        float[] values = new float[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).getAsFloat();
        }
        return values;
    }

    public static JsonArray toJsonArray(double[] values) {
        JsonArray array = new JsonArray();
        for (double value : values) {
            array.add(value);
        }
        return array;
    }

    /**
     * One entry per composition index, in index order: the "adjusted" color gives comp, hex, name
     * and lab, and every other batch of that index is listed under "mcs" with its batch, model and
     * lab.
     */
    public static List<Map<String, Object>> colorsOf(Product product) {
        // A TreeMap keeps the entries in ascending index order whatever order the colours arrive
        // in; for example, indexes 2, 0, 2 give entries for 0 and then 2.
        Map<Integer, Map<String, Object>> compositions = new TreeMap<>();
        for (ProductColor color : product.internalProductColors()) {
            Map<String, Object> composition = compositions.get(color.getIndex());
            if (composition == null) {
                composition = new LinkedHashMap<>();
                // Each entry starts with an empty mcs list, so measured batches can be added
                // before or after the adjusted colour arrives.
                composition.put("mcs", new ArrayList<Map<String, Object>>());
                compositions.put(color.getIndex(), composition);
            }
            // If two adjusted colours share an index, the later one overwrites comp, hex, name and
            // lab.
            if ("adjusted".equals(color.getBatch())) {
                composition.put("comp", color.getIndex());
                composition.put("hex", color.toHex());
                composition.put("name", color.getName());
                composition.put("lab", color.getAdjustedLabColor().toMap());
            } else {
                Map<String, Object> measuredColor = new LinkedHashMap<>();
                measuredColor.put("batch", color.getBatch());
                measuredColor.put("model", color.getModel());
                measuredColor.put("lab", color.getLabColor().toMap());
                ((List<Map<String, Object>>) composition.get("mcs")).add(measuredColor);
            }
        }
        // An index with only measured batches yields an entry holding just mcs, with no comp, hex,
        // name or lab.
        return new ArrayList<>(compositions.values());
    }
}
