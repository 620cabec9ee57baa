// Stand-in for React Native's ReactContextBaseJavaModule.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    public final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    @Override
    public void initialize() {
    }

    /** Values JavaScript reads as the module's constants; none by default. */
    public Map<String, Object> getConstants() {
        return null;
    }
}
