/*
 * Code-only VariableException fixed at 9007; it has no message, so getMessage returns "Unknown
 * Error".
 */
package com.welnemex.error;

public class ZeroColorimetersDiscoveredException extends VariableException {

  public ZeroColorimetersDiscoveredException() {
    super(9007);
  }
}
