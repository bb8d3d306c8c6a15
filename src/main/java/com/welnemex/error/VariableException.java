/*
 * Defines the SDK's base checked exception, which pairs a numeric code with a message, plus the
 * code constants and prebuilt shared instances used across the error package. Subclasses pass just
 * a code, then either override getMessage or fall back to the "Unknown Error" default. Shared
 * instances can be thrown as they are or passed through copy, which keeps the code but gives a new
 * exception with another message.
 */
package com.welnemex.error;

import android.text.TextUtils;

/**
 * Base class for SDK errors. Each VariableException is identified with a numeric code.
 */
public class VariableException extends Exception {
  public static final int INITIALIZATION_FAILED = 9002;
  public static final int USER_CALIBRATION_MISSING = 9008;
  public static final int CALIBRATION_FAILURE = 9009;
  public static final int FAILED_GATT_SERVICE_DISCOVERY = 9010;
  public static final int ALIGNMENT_DOWNLOAD_FAILED = 9011;
  public static final int MISSING_CALIBRATION = 9012;
  public static final int MISSING_BATCH = 9013;
  public static final int DOWNLOAD_CALIBRATION_FAILED = 9014;
  public static final int BLUETOOTH_SCAN_FAILED = 9016;
  /**
   * These static instances are created once when the class loads, so every throw of one reuses the
   * same object and the stack trace recorded at that moment.
   */
  public static final VariableException GREEN_VERIFICATION_ERROR =
      new VariableException(9021, "Green Tile Verification Error");
  public static final VariableException BLUE_VERIFICATION_ERROR =
      new VariableException(9022, "Blue Tile Verification Error");

  public static final VariableException INVALID_ALGORITHM =
      new VariableException(9031, "invalid algorithm");

  // NETWORK ERRORS
  public static final int NETWORK_FAILURE = 9004;

  public static final int DEVICE_NOT_CONNECTED = 9900;

  public static final VariableException BLUETOOTH_ADAPTER_MISSING =
      new VariableException(8998, "bluetooth-adapter-missing");
  public static final VariableException BLUETOOTH_DISABLED =
      new VariableException(9005, "bluetooth-disabled");

  public static final VariableException INCOMPATIBLE_MODE =
    new VariableException(9030, "invalid scan mode for instrument");

  public static final VariableException MISSING_ANDROID_PERMISSION =
    new VariableException(8995, "missing android permission");

  private final String message;
  private final int code;

  public VariableException(int code, String message) {
    super(message, null);
    this.message = message;
    this.code = code;
  }

  public VariableException(int code, String message, Throwable cause) {
    super(message, cause);
    this.message = message;
    this.code = code;
  }

  /**
   * Leaves the message empty, so getMessage reports "Unknown Error" unless a subclass overrides
   * it.
   */
  public VariableException(int code) {
    super("", null);
    this.message = "";
    this.code = code;
  }

  /**
   * Builds a new exception with this code and no cause, and leaves the receiver unchanged, so the
   * shared constants are never altered.
   */
  public VariableException copy(String message) {
    return new VariableException(this.code, message);
  }

  public int getCode() {
    return code;
  }

  @Override
  public String getMessage() {
    // TextUtils.isEmpty treats null and "" alike, so a null message passed to a constructor also
    // yields "Unknown Error".
    if (TextUtils.isEmpty(this.message)) {
      return "Unknown Error";
    } else {
      return this.message;
    }
  }
}
