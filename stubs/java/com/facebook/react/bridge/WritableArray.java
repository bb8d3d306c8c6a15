/* Stand-in for React Native's com.facebook.react.bridge.WritableArray. */
package com.facebook.react.bridge;

/**
 * Lacks React Native's pushNull and pushInt.
 */
public interface WritableArray extends ReadableArray {
    void pushBoolean(boolean value);

    void pushDouble(double value);

    void pushString(String value);

    void pushArray(ReadableArray array);

    void pushMap(ReadableMap map);
}
