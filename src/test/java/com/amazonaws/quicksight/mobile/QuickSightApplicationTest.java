/*
 * Checks the start-up wiring in one launch. The observer's flag must be clear once the activity
 * runs, and React Native's networking client must carry the app's cookie jar container. The
 * package must expose both modules under their JavaScript names, and the flag must follow a stop
 * and a later start.
 */
package com.amazonaws.quicksight.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.amazonaws.quicksight.mobile.react.QuickSightCookieJarContainer;
import com.amazonaws.quicksight.mobile.react.QuickSightPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.network.OkHttpClientProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickSightApplicationTest {

    @Test
    public void appStartsRegistersModulesAndFollowsTheActivity() {
        QuickSightApplication app = (QuickSightApplication) RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<QuickSightActivity> controller =
                Robolectric.buildActivity(QuickSightActivity.class, launcher).setup();
        assertFalse(ActivityObserver.getInstance().isKilled());

        // createClient goes through the factory that QuickSightApplication.onCreate installed, so
        // this check fails if that call is removed.
        assertTrue(OkHttpClientProvider.createClient().cookieJar() instanceof QuickSightCookieJarContainer);

        List<NativeModule> modules = new QuickSightPackage().createNativeModules(new ReactApplicationContext(app));
        assertEquals("RNCookieManager", modules.get(0).getName());
        assertEquals("RNBiometrics", modules.get(1).getName());

        // Pause comes before stop, as in a real lifecycle; onActivityStopped sets the flag and the
        // following start clears it again.
        controller.pause().stop();
        assertTrue(ActivityObserver.getInstance().isKilled());
        controller.start().resume();
        assertFalse(ActivityObserver.getInstance().isKilled());
    }
}
