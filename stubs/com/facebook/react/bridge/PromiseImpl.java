// Stand-in for React Native's PromiseImpl: the host builds it from two Callbacks, and only the
// first resolve or reject reaches JavaScript.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {

    private Callback resolve;
    private Callback reject;

    public PromiseImpl(Callback resolve, Callback reject) {
        this.resolve = resolve;
        this.reject = reject;
    }

    @Override
    public synchronized void resolve(Object value) {
        if (resolve != null) {
            resolve.invoke(value);
        }
        resolve = reject = null;
    }

    @Override
    public synchronized void reject(String code, String message) {
        if (reject != null) {
            // This passes code and message apart; React Native passes one map.
            reject.invoke(code, message);
        }
        resolve = reject = null;
    }

    @Override
    public void reject(Throwable throwable) {
        reject("EUNSPECIFIED", throwable.getMessage());
    }
}
