package com.welnemex.bluetooth;

/** An instrument whose readings belong to a calibration batch. */
public interface BatchableInstrument {
    /** The batch the instrument was calibrated in. */
    String getBatch();
}
