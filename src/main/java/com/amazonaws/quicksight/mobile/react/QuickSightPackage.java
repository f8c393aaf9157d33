/*
 * Lists the native modules React Native creates for an application context, as new instances on
 * every call, and contributes no view managers.
 */
package com.amazonaws.quicksight.mobile.react;

import com.amazonaws.quicksight.mobile.react.biometrics.BiometricsManagerModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's native modules: RNCookieManager and RNBiometrics.
 */
public class QuickSightPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The tests and the example depend on this order: they take index 0 as the cookie module
        // and index 1 as the biometrics module.
        return Arrays.<NativeModule>asList(
                new CookieManagerModule(reactContext),
                new BiometricsManagerModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
