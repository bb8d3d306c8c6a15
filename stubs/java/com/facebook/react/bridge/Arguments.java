/*
 * Stand-in for React Native's com.facebook.react.bridge.Arguments: creates the Java-backed maps and
 * arrays of this stand-in and converts between maps and Bundles as React Native does (numbers go
 * into a Bundle as doubles, arrays as an ArrayList, maps as nested Bundles).
 */
package com.facebook.react.bridge;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    public static Bundle toBundle(ReadableMap readableMap) {
        if (readableMap == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    bundle.putString(key, null);
                    break;
                case Boolean:
                    bundle.putBoolean(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    bundle.putDouble(key, readableMap.getDouble(key));
                    break;
                case String:
                    bundle.putString(key, readableMap.getString(key));
                    break;
                case Map:
                    bundle.putBundle(key, toBundle(readableMap.getMap(key)));
                    break;
                case Array:
                    bundle.putSerializable(key, toList(readableMap.getArray(key)));
                    break;
            }
        }
        return bundle;
    }

    private static ArrayList<Object> toList(ReadableArray array) {
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            switch (array.getType(i)) {
                case Null:
                    list.add(null);
                    break;
                case Boolean:
                    list.add(array.getBoolean(i));
                    break;
                case Number:
                    list.add(array.getDouble(i));
                    break;
                case String:
                    list.add(array.getString(i));
                    break;
                case Map:
                    list.add(toBundle(array.getMap(i)));
                    break;
                case Array:
                    list.add(toList(array.getArray(i)));
                    break;
            }
        }
        return list;
    }

    public static WritableMap fromBundle(Bundle bundle) {
        WritableNativeMap map = new WritableNativeMap();
        for (String key : bundle.keySet()) {
            map.put(key, fromValue(bundle.get(key)));
        }
        return map;
    }

    private static Object fromValue(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String) {
            return value;
        } else if (value instanceof Number) {
            return value instanceof Integer ? value : ((Number) value).doubleValue();
        } else if (value instanceof Bundle) {
            return fromBundle((Bundle) value);
        }
        WritableNativeArray array = new WritableNativeArray();
        if (value instanceof List) {
            for (Object element : (List<?>) value) {
                array.push(fromValue(element));
            }
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                array.push(fromValue(Array.get(value, i)));
            }
        } else {
            throw new IllegalArgumentException("Could not convert " + value.getClass());
        }
        return array;
    }
}
