package com.welnemex.util;

/**
 * Receives the progress of a long operation, in percent.
 */
public interface ProgressListener {

    /**
     * Called with a percentage of the long operation's progress.
     */
    void onProgress(int progress);
}
