package com.welnemex.error;

/**
 * Raised under MISSING_CALIBRATION; the serial identifies which device had no calibration.
 */
public class CalibrationException extends VariableException {

  private final String serial;

  public CalibrationException(String serial) {
    // The serial is put into the message and also kept for getSerial.
    super(MISSING_CALIBRATION, "missing calibration for device " + serial);
    this.serial = serial;
  }

  public String getSerial() {
    return serial;
  }
}
