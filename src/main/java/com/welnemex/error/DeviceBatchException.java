/*
 * Signals a missing batch with the fixed code MISSING_BATCH, and keeps the device serial for
 * callers.
 */
package com.welnemex.error;

public class DeviceBatchException extends VariableException {

  private final String serial;

  public DeviceBatchException(String serial) {
    super(MISSING_BATCH);
    this.serial = serial;
  }

  public String getSerial() {
    return serial;
  }
}
