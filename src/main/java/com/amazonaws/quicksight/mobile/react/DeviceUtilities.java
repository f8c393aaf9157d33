package com.amazonaws.quicksight.mobile.react;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Device checks shared by the biometrics code.
 */
public final class DeviceUtilities {

    private DeviceUtilities() {}

    /**
     * True when the device is secured with a PIN, pattern or password.
     */
    public static boolean deviceHasProtectedLockScreen(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isDeviceSecure();
    }
}
