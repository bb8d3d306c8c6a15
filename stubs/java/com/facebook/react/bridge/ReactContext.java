/*
 * Stand-in for React Native's com.facebook.react.bridge.ReactContext: the context the modules see.
 * It keeps the current activity, the activity-event and window-focus listeners (fired by
 * ReactActivity, or by a host through the on... methods), the registered native modules, and the
 * device event emitter, whose events go to the observers a host adds.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiConsumer;

/**
 * Differs from React Native's ReactContext in two ways: getJSModule supports only the device event
 * emitter, and the host lifecycle calls only track the current activity.
 */
public class ReactContext extends ContextWrapper {

    private final CopyOnWriteArraySet<ActivityEventListener> activityEventListeners =
            new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<WindowFocusChangeListener> windowFocusChangeListeners =
            new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<BiConsumer<String, Object>> eventObservers =
            new CopyOnWriteArraySet<>();
    private final Map<String, NativeModule> nativeModules = new ConcurrentHashMap<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter =
            (eventName, data) -> {
                for (BiConsumer<String, Object> observer : eventObservers) {
                    observer.accept(eventName, data);
                }
            };
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public ReactContext(Context base) {
        super(base);
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Only the device event emitter is handed out and any other interface throws, whereas
        // React Native returns a proxy for each JavaScript module.
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return (T) deviceEventEmitter;
        }
        throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
    }

    /** Host: observes every event emitted through the device event emitter. */
    public void addEventObserver(BiConsumer<String, Object> observer) {
        eventObservers.add(observer);
    }

    /** Host: registers the modules the packages created, under their getName(). */
    public void registerNativeModules(Collection<NativeModule> modules) {
        for (NativeModule module : modules) {
            nativeModules.put(module.getName(), module);
        }
    }

    public NativeModule getNativeModule(String moduleName) {
        return nativeModules.get(moduleName);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : nativeModules.values()) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return false;
        }
        activity.startActivityForResult(intent, code, bundle);
        return true;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.remove(listener);
    }

    public void addWindowFocusChangeListener(WindowFocusChangeListener listener) {
        windowFocusChangeListeners.add(listener);
    }

    public void removeWindowFocusChangeListener(WindowFocusChangeListener listener) {
        windowFocusChangeListeners.remove(listener);
    }

    /**
     * Only stores the activity, while React Native's onHostResume also notifies its lifecycle
     * event listeners, which this class does not have.
     */
    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public void onHostDestroy() {
        currentActivity = new WeakReference<>(null);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        currentActivity = new WeakReference<>(activity);
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onNewIntent(intent);
        }
    }

    public void onWindowFocusChange(boolean hasFocus) {
        for (WindowFocusChangeListener listener : windowFocusChangeListeners) {
            listener.onWindowFocusChange(hasFocus);
        }
    }
}
