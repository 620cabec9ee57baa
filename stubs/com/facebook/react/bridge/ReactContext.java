// Stand-in for React Native's ReactContext: the host calls onHostResume/onHostPause/onHostDestroy
// as its activity does, and reads the events emitted to JavaScript with getEmittedEvents.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

    private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
    private final List<Object[]> emittedEvents = new CopyOnWriteArrayList<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.add(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        currentActivity = null;
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostDestroy();
        }
    }

    /** The only JavaScript module asked for is the device event emitter. */
    public <T> T getJSModule(Class<T> jsInterface) {
        // Events are recorded here, not sent to JavaScript as in React Native; other interfaces
        // fail the cast.
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> emittedEvents.add(new Object[]{name, data});
        return jsInterface.cast(emitter);
    }

    /** Each event as {name, data}, in the order JavaScript received them. */
    public List<Object[]> getEmittedEvents() {
        return emittedEvents;
    }
}
