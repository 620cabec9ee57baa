// Stand-in for React Native's ViewManager: this library registers none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
