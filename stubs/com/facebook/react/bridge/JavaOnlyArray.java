// Stand-in for React Native's JavaOnlyArray: a WritableArray that holds its values in a Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class JavaOnlyArray implements WritableArray {

    private final ArrayList<Object> values = new ArrayList<>();

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(values);
    }

    @Override
    public void pushNull() {
        values.add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        values.add(value);
    }

    @Override
    public void pushDouble(double value) {
        values.add(value);
    }

    @Override
    public void pushInt(int value) {
        // This stub stores an Integer, where React Native's JavaOnlyArray stores the int as a
        // Double.
        values.add(value);
    }

    @Override
    public void pushString(String value) {
        values.add(value);
    }

    @Override
    public void pushArray(ReadableArray array) {
        values.add(array);
    }

    @Override
    public void pushMap(ReadableMap map) {
        values.add(map);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
