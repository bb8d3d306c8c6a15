/* Stand-in for React Native's com.facebook.react.uimanager.ViewManager (native views; none here). */
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
