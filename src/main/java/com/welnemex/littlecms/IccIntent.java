package com.welnemex.littlecms;

/**
 * The four ICC rendering intents, in the order of their ICC numbers (ordinal 0 = perceptual), which
 * is also the intent number Little CMS takes.
 */
public enum IccIntent {
    PERCEPTUAL,
    RELATIVE_COLORIMETRIC,
    SATURATION,
    /**
     * The native calls receive ordinal(), so reordering these changes the intent numbers sent.
     */
    ABSOLUTE_COLORIMETRIC
}
