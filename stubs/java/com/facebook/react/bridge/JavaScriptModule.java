/* Stand-in for React Native's com.facebook.react.bridge.JavaScriptModule (a JS-side interface). */
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
