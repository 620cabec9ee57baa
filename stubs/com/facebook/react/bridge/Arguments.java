// Stand-in for React Native's Arguments: plain Java maps and arrays in place of the native bridge's.
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        // React Native gives native maps and arrays here; this stub gives Java-only ones.
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
