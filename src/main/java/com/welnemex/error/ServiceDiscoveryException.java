package com.welnemex.error;

import android.bluetooth.BluetoothDevice;

/**
 * The GATT services of a connected device could not be discovered.
 */
public class ServiceDiscoveryException extends ConnectionException {

  public ServiceDiscoveryException(BluetoothDevice device) {
    super(device, FAILED_GATT_SERVICE_DISCOVERY);
  }

  @Override
  public String getMessage() {
    // Fixed text, whatever message the superclass would give.
    return "failed gatt service discovery";
  }
}
