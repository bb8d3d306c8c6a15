package com.welnemex.littlecms;

import java.util.ArrayList;
import java.util.List;

/**
 * An ICC profile file read through Little CMS 2 (native library "littlecms"). Each call opens the
 * file again, so no native handle outlives a call.
 */
public class IccProfile {

    static {
        // Runs once, when the class is first used; the native methods below cannot be called until
        // the library is loaded.
        System.loadLibrary("littlecms");
    }

    private final String path;

    private IccProfile(String path) {
        this.path = path;
    }

    /**
     * @return the profile at path, or null when Little CMS cannot open it as a profile.
     */
    public static IccProfile fromPath(String path) {
        // Checked once here. Later calls open the file again, so they see it as it is at that
        // time.
        if (path == null || !canOpen(path)) {
            return null;
        }
        return new IccProfile(path);
    }

    public String path() {
        return path;
    }

    /**
     * @return the rendering intents this profile supports as an output profile.
     */
    public List<IccIntent> availableIntents() {
        List<IccIntent> intents = new ArrayList<>();
        for (IccIntent intent : IccIntent.values()) {
            // ordinal() is the ICC intent number, as IccIntent describes. The list is empty when
            // no intent is supported.
            if (isIntentSupported(path, intent.ordinal())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /**
     * Converts one D50 Lab colour to this (CMYK output) profile.
     *
     * @param lab L, a, b
     * @return c, m, y, k in percent (0 to 100)
     */
    public float[] lab2cmyk(float[] lab, IccIntent intent) {
        // The length of lab is not checked here.
        return lab2cmyk(path, intent.ordinal(), lab);
    }

    private static native boolean canOpen(String path);

    private static native boolean isIntentSupported(String path, int intent);

    private static native float[] lab2cmyk(String path, int intent, float[] lab);
}
