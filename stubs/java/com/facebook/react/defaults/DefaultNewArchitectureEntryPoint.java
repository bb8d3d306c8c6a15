/*
 * Stand-in for React Native's com.facebook.react.defaults.DefaultNewArchitectureEntryPoint. Fabric
 * is only turned on by the real entry point's load(), which needs React Native's native libraries;
 * here it stays off.
 */
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint {

    private static boolean fabricEnabled = false;

    public static boolean getFabricEnabled() {
        return fabricEnabled;
    }
}
