package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/** Receives the instruments a discovery found, strongest signal first. */
public interface OnDiscoveryListener {
    /**
     * The list keeps the signal order stated above, so index 0 is strongest.
     */
    void onDiscoveryComplete(List<BluetoothDevice> devices);
}
