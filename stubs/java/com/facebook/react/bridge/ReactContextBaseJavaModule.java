/* Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule. */
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    protected final Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }

    /** Constants JavaScript reads from the module object; none unless a module gives some. */
    public Map<String, Object> getConstants() {
        return null;
    }
}
