/* Stand-in for React Native's com.facebook.react.bridge.Promise (settles a JS promise once). */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(Throwable throwable);

    void reject(String code, String message, Throwable throwable);
}
