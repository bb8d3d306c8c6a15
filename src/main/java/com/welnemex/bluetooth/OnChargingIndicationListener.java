package com.welnemex.bluetooth;

/** Receives the charging state of the instrument. */
public interface OnChargingIndicationListener {
    /**
     * The two flags come as separate values, with the sender identifying the instrument.
     */
    void onChargeIndication(ColorInstrument sender, boolean isChargingComplete, boolean isCharging);
}
