package com.welnemex.color;

import java.util.Map;

/**
 * A batched colour held as a Lab colour.
 */
public interface BatchedLabColor extends BatchedColor, LabColor {

    /**
     * Map of batch, model and lab (L, a, b, illuminant, observer), as ColorReading.toMap writes
     * its batched labs.
     */
    static BatchedLabColor create(Map<String, ?> map) {
        // A missing batch or model becomes null, and a non-string value throws ClassCastException.
        return new BatchColor((String) map.get("batch"), (String) map.get("model"), LabColor.create(map));
    }
}
