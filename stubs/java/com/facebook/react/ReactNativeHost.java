/*
 * Stand-in for React Native's com.facebook.react.ReactNativeHost: on first use it makes the
 * ReactApplicationContext and registers the modules of every package the application lists.
 * There is no JavaScript engine; JavaScript's part is played by bridge.JavaScriptHost.
 */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public abstract class ReactNativeHost {

    private final Application application;
    private ReactApplicationContext reactContext;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    public synchronized ReactApplicationContext getCurrentReactContext() {
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : getPackages()) {
                reactContext.registerNativeModules(reactPackage.createNativeModules(reactContext));
            }
        }
        return reactContext;
    }
}
