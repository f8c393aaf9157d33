package com.facebook.react;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's JavaScript engine: ReactActivity starts it through loadApp, and it
 * needs native libraries that load only on a device. Under Robolectric the activity runs without it.
 */
@Implements(ReactActivityDelegate.class)
public class ShadowReactActivityDelegate {

    /**
     * The body is empty, whereas React Native's loadApp creates a root view, starts the app in it
     * and sets it as the activity's content.
     */
    @Implementation
    protected void loadApp(String appKey) { }
}
