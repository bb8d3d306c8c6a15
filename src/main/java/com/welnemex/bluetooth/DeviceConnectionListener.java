package com.welnemex.bluetooth;

import androidx.annotation.NonNull;

/** Follows a connection to an instrument until the instrument is ready. */
public interface DeviceConnectionListener {
    /**
     * The connection moved from one state to the next (a repeated state reports progress).
     * @param extras the progress or count of a repeated state, otherwise null
     */
    void onStateChange(int previousState, int currentState, Object extras);

    /** The instrument is connected and ready for use. */
    void onDeviceReady(@NonNull ColorInstrument device);
}
