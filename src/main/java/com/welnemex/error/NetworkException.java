package com.welnemex.error;

/**
 * A request to a remote service failed; the code tells which one (for example NETWORK_FAILURE).
 */
public class NetworkException extends VariableException {

  public NetworkException(int code, String message) {
    super(code, message);
  }

  /**
   * The failure that led to this one is kept as the cause.
   */
  public NetworkException(int code, String message, Throwable cause) {
    super(code, message, cause);
  }
}
