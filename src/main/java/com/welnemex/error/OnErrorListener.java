package com.welnemex.error;

/**
 * Receives the error of an asynchronous SDK operation.
 */
public interface OnErrorListener<T extends VariableException> {

  /**
   * T lets a listener accept only a narrower exception type.
   */
  void onError(T error);
}
