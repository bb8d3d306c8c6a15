/*
 * Stand-in for React Native's com.facebook.react.ReactActivityDelegate: starts the application's
 * React context and passes the activity's life cycle, results and focus changes on to it.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReactContext;

public class ReactActivityDelegate {

    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost();
    }

    public ReactContext getCurrentReactContext() {
        return getReactNativeHost().getCurrentReactContext();
    }

    public void onCreate(Bundle savedInstanceState) {
        getCurrentReactContext();
    }

    public void onResume() {
        getCurrentReactContext().onHostResume(activity);
    }

    public void onDestroy() {
        getCurrentReactContext().onHostDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getCurrentReactContext().onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        getCurrentReactContext().onNewIntent(activity, intent);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        getCurrentReactContext().onWindowFocusChange(hasFocus);
    }
}
