/*
 * Registers this SDK's two native modules with React Native and no JavaScript modules or view
 * managers. Creating the modules also switches ThreadMarshaller out of main-thread dispatch.
 */
package com.welnemex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.welnemex.util.ThreadMarshaller;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VariableColorSdkPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Runs each time React Native asks for the native modules, before the modules are
        // constructed.
        ThreadMarshaller.disableMainThreadDispatch();
        return Arrays.asList(
                new NativeModule[]{
                        new VariableColorModule(reactContext),
                        new ColorInstrumentModule(reactContext),
                });
    }

    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
