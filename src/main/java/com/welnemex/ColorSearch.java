/*
 * Turns a React Native bridge map into a color search term. parse picks HardwareColor when the map
 * has a "model" key and GeneralColor otherwise. GeneralColor reads an optional adjusted Lab color
 * and a list of batched Lab colors, and later returns only the batched colors that match a
 * requested illuminant and observer.
 */
package com.welnemex;

import com.facebook.react.bridge.ReadableMap;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.search.ColorInstrumentSearchDescriptor;
import com.welnemex.search.ColorSearchTerm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public abstract class ColorSearch {

    private static final String ADJUSTED_LAB = "adjusted_lab";
    private static final String BATCHED_LABS = "batched_labs";

    /**
     * Only the presence of "model" decides the subtype; its value is not checked here.
     */
    public static ColorSearchTerm parse(ReadableMap map) {
        if (map.hasKey("model")) {
            return new HardwareColor(map);
        } else {
            return new GeneralColor(map);
        }
    }


    public static class GeneralColor implements ColorSearchTerm {
        private LabColor adjustedLab;
        private List<BatchedLabColor> batchedLabColors;

        /**
         * A missing adjusted_lab key leaves adjustedLab null. If the key is present but its value
         * is null, requireNonNull throws.
         */
        public GeneralColor(ReadableMap map) {
            if (map.hasKey(ADJUSTED_LAB)) {
                adjustedLab = LabColor.create(
                        JSONUtility.recursivelyDeconstructReadableMap(
                                Objects.requireNonNull(map.getMap(ADJUSTED_LAB))
                        )
                );
            }
            if (map.hasKey(BATCHED_LABS)) {
                // Each array element must deconstruct to a map, or the cast in the loop throws
                // ClassCastException.
                List<?> list = JSONUtility.recursivelyDeconstructReadableArray(map.getArray(BATCHED_LABS));
                batchedLabColors = new ArrayList<>(list.size());
                for (Object o : list) {
                    batchedLabColors.add(BatchedLabColor.create((Map<String, ?>) o));
                }
            } else {
                // Starting with an empty list means getBatchedLabColors never has to handle a null
                // list.
                batchedLabColors = new ArrayList<>();
            }
        }

        @Override
        public LabColor getAdjustedLabColor() {
            return adjustedLab;
        }

        @Override
        public List<BatchedLabColor> getBatchedLabColors(Illuminants illuminant, Observer observer) {
            // Objects.equals lets a null illuminant or observer match colors that also have null.
            // Each call builds a new list, and collect keeps the stored order.
            return batchedLabColors.parallelStream().filter(color -> Objects.equals(color.getIlluminant(), illuminant) && Objects.equals(color.getObserverAngle(), observer)).collect(Collectors.toList());
        }
    }

    public static class HardwareColor extends GeneralColor implements ColorInstrumentSearchDescriptor {
        private final String model;

        public HardwareColor(ReadableMap map) {
            // The parent constructor runs first, so both colors are parsed before the model is
            // read.
            super(map);
            model = map.getString("model");
        }

        @Override
        public String getNativeModel() {
            return model;
        }
    }
}
