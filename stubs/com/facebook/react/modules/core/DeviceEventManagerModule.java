// Stand-in for React Native's DeviceEventManagerModule: only the JavaScript event emitter.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    /** JavaScript's DeviceEventEmitter; ReactContext.getJSModule hands out the host's side of it. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
