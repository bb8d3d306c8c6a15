/* Stand-in for React Native's com.facebook.react.bridge.WindowFocusChangeListener. */
package com.facebook.react.bridge;

public interface WindowFocusChangeListener {
    void onWindowFocusChange(boolean hasFocus);
}
