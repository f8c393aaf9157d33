/*
 * Robolectric tests of the biometrics module against a simulated device. setUp installs the
 * in-memory keystore provider, launches the activity and resumes a React context on it. It then
 * configures shadows for a granted fingerprint permission, a detected sensor, one enrolled finger,
 * a secure lock screen and a BiometricManager that can authenticate. Each test changes one of
 * those facts and checks which value resolves or which code rejects. This covers the capability
 * checks, the legacy fingerprint dialog found by its fragment tag, and the AndroidX prompt driven
 * through ShadowBiometricPrompt.
 */
package com.amazonaws.quicksight.mobile.react.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;

import com.amazonaws.quicksight.mobile.QuickSightActivity;
import com.amazonaws.quicksight.mobile.R;
import com.amazonaws.quicksight.mobile.SettledPromise;
import com.amazonaws.quicksight.mobile.react.QuickSightPackage;
import com.amazonaws.quicksight.mobile.stubs.AndroidKeyStoreStandIn;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BiometricsManagerModuleTest {

    /**
     * The test that passes only localizedTitle expects INVALID_CONFIGURATION_ERROR, so at least
     * one of the other keys is required.
     */
    private static final JavaOnlyMap CONFIG = JavaOnlyMap.of("localizedTitle", "Sign in",
            "localizedDescription", "Touch the sensor", "localizedCancel", "Not now",
            "localizedFailure", "Not recognised");

    private Application app;
    private ActivityController<QuickSightActivity> controller;
    private BiometricsManagerModule biometrics;
    private ShadowFingerprintManager fingerprints;

    @Before
    public void setUp() {
        // Robolectric's JVM has no AndroidKeyStore provider, so AndroidKeyStoreStandIn is
        // registered under that name before the module runs; install also drops keys kept from an
        // earlier test.
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(QuickSightActivity.class).setup();
        ReactApplicationContext context = new ReactApplicationContext(app);
        // Makes this activity the context's current one; fingerprintDialog() looks for the dialog
        // in this activity's fragment manager.
        context.onHostResume(controller.get());
        biometrics = (BiometricsManagerModule) new QuickSightPackage().createNativeModules(context).get(1);
        // Shadow.extract returns Robolectric's shadow of the platform FingerprintManager, through
        // which the tests set hardware and enrollment and trigger scan results.
        fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));

        // a device with a fingerprint sensor, an enrolled finger and a secure lock screen
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        setLockScreenSecure(true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    }

    private void setLockScreenSecure(boolean secure) {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
    }

    private SettledPromise call(String method) {
        SettledPromise settled = new SettledPromise();
        switch (method) {
            case "deviceHasProtectedLockScreen": biometrics.deviceHasProtectedLockScreen(settled.promise); break;
            case "getSupportedBiometry": biometrics.getSupportedBiometry(settled.promise); break;
            case "getSupportBiometryAndroidX": biometrics.getSupportBiometryAndroidX(settled.promise); break;
            case "authenticateWithConfig": biometrics.authenticateWithConfig(CONFIG, settled.promise); break;
            // Any other name, a misspelt one included, goes to the AndroidX path.
            default: biometrics.authenticateWithConfigUsingAndroidX(CONFIG, settled.promise); break;
        }
        // Runs work posted to the main looper, such as showing the dialog or delivering prompt
        // callbacks, so the result is in place when call returns.
        shadowOf(Looper.getMainLooper()).idle();
        return settled;
    }

    private Dialog fingerprintDialog() {
        BiometricsDialog dialog = (BiometricsDialog) controller.get().getSupportFragmentManager()
                .findFragmentByTag("fingerprint_dialog");
        // No fragment under that tag means no dialog is showing, which the success test uses to
        // check dismissal.
        return dialog == null ? null : dialog.getDialog();
    }

    private String text(int id) {
        return ((TextView) fingerprintDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void deviceHasProtectedLockScreenFollowsTheKeyguard() {
        assertEquals(Collections.singletonList(true), call("deviceHasProtectedLockScreen").resolved);
        setLockScreenSecure(false);
        assertEquals(Collections.singletonList(false), call("deviceHasProtectedLockScreen").resolved);
    }

    @Test
    public void getSupportedBiometryChecksPermissionHardwareEnrollmentAndLockScreen() {
        assertEquals(Collections.singletonList("TOUCH"), call("getSupportedBiometry").resolved);

        // The codes reveal the order of checks. An insecure lock screen or no enrolled finger
        // gives NOT_ENABLED_ERROR. A missing sensor gives NOT_SUPPORTED_ERROR although the lock
        // screen is still insecure, so hardware is checked before lock screen and enrollment. A
        // denied permission gives NOT_ENABLED_ERROR although there is no sensor, so permission is
        // checked first.
        setLockScreenSecure(false);
        assertEquals(Collections.singletonList("NOT_ENABLED_ERROR"), call("getSupportedBiometry").rejected);
        fingerprints.setHasEnrolledFingerprints(false);
        assertEquals(Collections.singletonList("NOT_ENABLED_ERROR"), call("getSupportedBiometry").rejected);
        fingerprints.setIsHardwareDetected(false);
        assertEquals(Collections.singletonList("NOT_SUPPORTED_ERROR"), call("getSupportedBiometry").rejected);
        shadowOf(app).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        assertEquals(Collections.singletonList("NOT_ENABLED_ERROR"), call("getSupportedBiometry").rejected);
    }

    @Test
    public void getSupportBiometryAndroidXFollowsBiometricManager() {
        assertEquals(Collections.singletonList("BIOMETRY"), call("getSupportBiometryAndroidX").resolved);

        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // Expects NOT_SUPPORTED_ERROR once BiometricManager reports it cannot authenticate, with
        // nothing else changed.
        assertEquals(Collections.singletonList("NOT_SUPPORTED_ERROR"), call("getSupportBiometryAndroidX").rejected);
    }

    @Test
    public void authenticateWithConfigShowsDialogUntilFingerRecognised() {
        SettledPromise settled = call("authenticateWithConfig");
        // Title, description and cancel label come straight from CONFIG; localizedFailure appears
        // only after a rejected scan.
        assertEquals("Sign in", text(R.id.text_title));
        assertEquals("Touch the sensor", text(R.id.text_description));
        assertEquals("Not now", text(R.id.button_cancel));

        fingerprints.authenticationFails();
        assertEquals("Not recognised", text(R.id.text_status));
        // A failed scan only updates the status text and leaves the promise pending, so the user
        // can try again.
        assertTrue(settled.resolved.isEmpty() && settled.rejected.isEmpty());

        fingerprints.authenticationSucceeds();
        // Idled again because the success is handled only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(null), settled.resolved);
        assertNull(fingerprintDialog());
    }

    @Test
    public void authenticateWithConfigRejectsCancelLockoutAndErrors() {
        // the device reports a cancelled scan, a lockout or another error to the callback it was handed
        SettledPromise cancelled = call("authenticateWithConfig");
        // The cancel click and the reported CANCELED error together leave exactly one code, so the
        // promise is settled once.
        fingerprintDialog().findViewById(R.id.button_cancel).performClick();
        BiometricsManager.getInstance().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Canceled");
        SettledPromise lockedOut = call("authenticateWithConfig");
        // Lockout maps to AUTHENTICATION_LOCKOUT_ERROR, while an error with no code of its own,
        // such as HW_UNAVAILABLE, maps to AUTHENTICATION_FAILED_ERROR.
        BiometricsManager.getInstance().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        SettledPromise failed = call("authenticateWithConfig");
        BiometricsManager.getInstance().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, "Unavailable");

        // the dialog is recreated with the activity, as on a rotation, before the user cancels
        SettledPromise cancelledAfterRotation = call("authenticateWithConfig");
        // recreate destroys and rebuilds the activity, and controller.get() then returns the new
        // one; the restored dialog must still settle the promise made before, as the fourth
        // assertion checks.
        controller.recreate();
        fingerprintDialog().findViewById(R.id.button_cancel).performClick();
        BiometricsManager.getInstance().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Canceled");

        assertEquals(Collections.singletonList("CANCELLED_ERROR"), cancelled.rejected);
        assertEquals(Collections.singletonList("AUTHENTICATION_LOCKOUT_ERROR"), lockedOut.rejected);
        assertEquals(Collections.singletonList("AUTHENTICATION_FAILED_ERROR"), failed.rejected);
        assertEquals(Collections.singletonList("CANCELLED_ERROR"), cancelledAfterRotation.rejected);
    }

    @Test
    public void authenticateWithConfigUsingAndroidXSettlesFromThePrompt() {
        SettledPromise succeeded = call("authenticateWithConfigUsingAndroidX");
        // Completes the prompt that is showing; idling then delivers the callback that the main
        // executor posted.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(null), succeeded.resolved);

        int[] errors = {BiometricPrompt.ERROR_NEGATIVE_BUTTON, BiometricPrompt.ERROR_LOCKOUT,
                BiometricPrompt.ERROR_LOCKOUT_PERMANENT, BiometricPrompt.ERROR_HW_UNAVAILABLE};
        String[] codes = new String[errors.length];
        for (int i = 0; i < errors.length; i++) {
            SettledPromise settled = call("authenticateWithConfigUsingAndroidX");
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(errors[i], "error");
            shadowOf(Looper.getMainLooper()).idle();
            // get(0) throws, failing the test, if the error left the promise unsettled.
            codes[i] = settled.rejected.get(0);
        }
        assertEquals(Arrays.asList("CANCELLED_ERROR", "AUTHENTICATION_LOCKOUT_ERROR",
                "AUTHENTICATION_LOCKOUT_PERMANENT_ERROR", "AUTHENTICATION_FAILED_ERROR"), Arrays.asList(codes));
    }

    @Test
    public void authenticateRejectsInvalidConfigAndKilledActivity() {
        SettledPromise invalid = new SettledPromise();
        biometrics.authenticateWithConfig(JavaOnlyMap.of("localizedTitle", "Sign in"), invalid.promise);
        SettledPromise invalidX = new SettledPromise();
        biometrics.authenticateWithConfigUsingAndroidX(JavaOnlyMap.of("localizedTitle", "Sign in"), invalidX.promise);
        // After pause and stop the observer's flag is set, so both authenticate paths reject with
        // ACTIVITY_KILLED_ERROR even with a valid config.
        controller.pause().stop();

        assertEquals(Collections.singletonList("INVALID_CONFIGURATION_ERROR"), invalid.rejected);
        assertEquals(Collections.singletonList("INVALID_CONFIGURATION_ERROR"), invalidX.rejected);
        assertEquals(Collections.singletonList("ACTIVITY_KILLED_ERROR"), call("authenticateWithConfig").rejected);
        assertEquals(Collections.singletonList("ACTIVITY_KILLED_ERROR"), call("authenticateWithConfigUsingAndroidX").rejected);
    }
}
