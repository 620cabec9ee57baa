// Stand-in for React Native's Promise: the JavaScript promise a @ReactMethod settles.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(Throwable throwable);
}
