/*
 * Stateless helper that reports whether the device has a secure lock screen.
 */
package com.amazonaws.quicksight.mobile.react;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

/**
 * Device checks shared by the biometrics code.
 */
public final class DeviceUtilities {

    private DeviceUtilities() {}

    /**
     * True when the device is secured with a PIN, pattern or password. Callers have no SDK guard,
     * so before API 23 (no isDeviceSecure) the keyguard's own check is used.
     */
    public static boolean deviceHasProtectedLockScreen(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service yields false instead of a NullPointerException; below API 23,
        // isKeyguardSecure also answers true while a SIM card is locked, which isDeviceSecure
        // leaves out.
        return keyguardManager != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? keyguardManager.isDeviceSecure() : keyguardManager.isKeyguardSecure());
    }
}
