/*
 * Registers the app's native modules with React Native: createNativeModules builds one instance of
 * each of the five modules for the given context, and createViewManagers adds no native views.
 */
package com.welnemex.spectro;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.welnemex.spectro.devicepolicy.DevicePolicyModule;
import com.welnemex.spectro.info.AppInfoModule;
import com.welnemex.spectro.intent.IntentLauncherModule;
import com.welnemex.spectro.littlecms.LittleCmsModule;
import com.welnemex.spectro.zip.VIZipArchiveModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules.
 */
public class SpectroPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call makes a new set of modules bound to the context passed in, and Arrays.asList
        // gives a fixed-size list.
        return Arrays.asList(
                new NativeModule[]{
                        new AppInfoModule(reactContext),
                        new DevicePolicyModule(reactContext),
                        new IntentLauncherModule(reactContext),
                        new LittleCmsModule(reactContext),
                        new VIZipArchiveModule(reactContext),
                });
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Empty, because the package supplies no native UI components.
        return Collections.emptyList();
    }
}
