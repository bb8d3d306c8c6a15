/*
 * Stand-in for react-native-bootsplash's RNBootSplash: init puts the activity under its boot theme
 * (there is no JavaScript to hide the splash later).
 */
package com.zoontek.rnbootsplash;

import android.app.Activity;

public class RNBootSplash {

    public static void init(Activity activity, int themeResId) {
        activity.setTheme(themeResId);
    }
}
