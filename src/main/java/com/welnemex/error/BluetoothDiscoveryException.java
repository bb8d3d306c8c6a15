/*
 * Wraps a failed Bluetooth scan as a VariableException with the fixed code 8999, keeping the
 * Android scan callback error for the message and for callers.
 */
package com.welnemex.error;

public class BluetoothDiscoveryException extends VariableException {

  private final int scanError;

  public BluetoothDiscoveryException(int androidScanCallbackError) {
    super(8999);
    this.scanError = androidScanCallbackError;
  }

  @Override
  public String getMessage() {
    return "Failed to start discovery  android_error_code: {" + scanError + "}";
  }

  public int getScanError() {
    return scanError;
  }
}
