// Stand-in for React Native's ReadableMap: a JavaScript object seen from Java.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);

    ReadableMap getMap(String name);

    HashMap<String, Object> toHashMap();
}
