/*
 * Abstract base for connection errors that ties the Bluetooth device involved to a subclass-chosen
 * error code. The constructor is package-private, so only classes in this package can extend it.
 */
package com.welnemex.error;

import android.bluetooth.BluetoothDevice;

public abstract class ConnectionException extends VariableException {

  private final BluetoothDevice device;

  ConnectionException(BluetoothDevice device, int errorCode) {
    super(errorCode);
    this.device = device;
  }

  public BluetoothDevice getDevice() {
    return device;
  }
}
