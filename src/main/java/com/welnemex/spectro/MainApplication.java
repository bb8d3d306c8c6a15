/*
 * Serves as the Android application object React Native asks for its host; the host lists the
 * native packages whose modules the JavaScript side can call.
 */
package com.welnemex.spectro;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.welnemex.VariableColorSdkPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Built once with the application, so every getReactNativeHost call returns the same host and
     * package list.
     */
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // The app's own modules and the colour SDK's modules.
            return Arrays.asList(
                    new ReactPackage[]{
                            new SpectroPackage(),
                            new VariableColorSdkPackage(),
                    });
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
