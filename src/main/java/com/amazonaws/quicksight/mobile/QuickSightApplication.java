/*
 * Creates the React Native host with the core package and the app's own package. In onCreate it
 * sets up process-wide state before any activity exists: the OkHttp client factory used for
 * networking, and the lifecycle observer.
 */
package com.amazonaws.quicksight.mobile;

import android.app.Application;

import com.amazonaws.quicksight.mobile.react.QuickSightOKHttpClientFactory;
import com.amazonaws.quicksight.mobile.react.QuickSightPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

public class QuickSightApplication extends Application implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // False turns off the developer menu and loading from a development server, so the
            // JavaScript bundle shipped in the app is run.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new MainReactPackage(), new QuickSightPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // React Native's networking builds its client through this factory, with the app's cookie jar.
        OkHttpClientProvider.setOkHttpClientFactory(new QuickSightOKHttpClientFactory());
        // Registered in onCreate, ahead of the first activity, so the observer already sees that
        // activity's start and stop.
        registerActivityLifecycleCallbacks(ActivityObserver.getInstance());
    }
}
