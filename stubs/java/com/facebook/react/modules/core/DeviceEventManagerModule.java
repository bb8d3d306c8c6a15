/* Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule (its emitter interface). */
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {

    /** JavaScript's DeviceEventEmitter; ReactContext.getJSModule hands out the host's one. */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
