package com.welnemex.util;

/**
 * A running operation that its starter can stop.
 */
public interface CancelableTask {

    /**
     * The interface sets no rule for calling cancel twice or after the task has ended.
     */
    void cancel();

    boolean isRunning();
}
