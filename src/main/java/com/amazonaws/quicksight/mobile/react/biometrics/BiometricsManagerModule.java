package com.amazonaws.quicksight.mobile.react.biometrics;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;

import com.amazonaws.quicksight.mobile.ActivityObserver;
import com.amazonaws.quicksight.mobile.QuickSightActivity;
import com.amazonaws.quicksight.mobile.react.DeviceUtilities;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

/*
 * The BiometricsManagerModule class provides native bridge access to biometric
 * authentication for the React Native context.
 *
 * - getName()
 * - deviceHasProtectedLockScreen(promise)
 * - getSupportedBiometry(promise)
 * - getSupportBiometryAndroidX(promise)
 * - authenticateWithConfig(config, promise)
 * - authenticateWithConfigUsingAndroidX(config, promise)
 */
public class BiometricsManagerModule extends ReactContextBaseJavaModule {

    public BiometricsManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
    * Name to expose native class to RN layer.
    *
    * @return String instance name of class
     */
    @Override
    public String getName() { return "RNBiometrics"; }

    @ReactMethod
    public void deviceHasProtectedLockScreen(Promise promise) {
        // Resolves a boolean and has no SDK guard, unlike the methods below.
        promise.resolve(DeviceUtilities.deviceHasProtectedLockScreen(this.getReactApplicationContext()));
    }

    /*
    * Public React Native method to verify if biometrics are supported and can be used
    *
    * @param promise - Promise to be resolved on metrics being complete
    */
    @ReactMethod
    public void getSupportedBiometry(Promise promise) {
        // check for support (outside of try/catch)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Rejects before the manager is used, with the same code the manager's not-supported
            // path produces. JS sees one code for both cases.
            promise.reject("NOT_SUPPORTED_ERROR",
                    "Biometric auth not supported");
            return;
        }

        // process touch id support for non-UI
        BiometricsManager biometricsManager = BiometricsManager.getInstance();
        BiometricsManager.BiometryType biometryType;
        ReactApplicationContext context = this.getReactApplicationContext();

        // attempt to check for biometric type
        try {
            biometryType = biometricsManager.getSupportedBiometryType(context);
            // Resolves the enum name, here always "TOUCH".
            promise.resolve(biometryType.name());
        } catch (BiometricsManager.BiometricsNotSupportedException err) {
            promise.reject("NOT_SUPPORTED_ERROR", "Biometric auth not supported", err);
        } catch (BiometricsManager.BiometricsNotEnabledException err) {
            promise.reject("NOT_ENABLED_ERROR", "Biometric auth not enabled", err);
        }
    }

    /**
    * Public React Native method to verify if biometrics are supported and can be used
    * with the native AndroidX version
    *
    * @param promise - Promise to be resolved on metrics being complete
    */
    @ReactMethod
    public void getSupportBiometryAndroidX(Promise promise) {
        // check for support (outside of try/catch)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            promise.reject("NOT_SUPPORTED_ERROR",
                    "Biometric auth not supported");
            return;
        }

        // process biometry support for non-UI
        BiometricsManagerAndroidX biometricsManager = BiometricsManagerAndroidX.getInstance();
        BiometricsManagerAndroidX.BiometryType biometryType;
        ReactApplicationContext context = this.getReactApplicationContext();

        // attempt to check for biometric type
        try {
            biometryType = biometricsManager.getSupportedBiometryType(context);
            // Resolves the enum name, here always "BIOMETRY".
            promise.resolve(biometryType.name());
        } catch (BiometricsManagerAndroidX.BiometricsNotSupportedException err) {
            promise.reject("NOT_SUPPORTED_ERROR", "Biometric auth not supported", err);
        } catch (BiometricsManagerAndroidX.BiometricsNotEnabledException err) {
            promise.reject("NOT_ENABLED_ERROR", "Biometric auth not enabled", err);
        }
    }

    @ReactMethod
    public void authenticateWithConfig(ReadableMap config, Promise promise) {
        // check for support (outside of try/catch)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            promise.reject("NOT_SUPPORTED_ERROR", "Biometric auth not supported");
            return;
        }

        BiometricsManager biometricsManager = BiometricsManager.getInstance();

        // if the Activity has been killed, fail immediately instead of showing the dialog
        boolean isActivityKilled = ActivityObserver.getInstance().isKilled();
        // Checked before the config is parsed, so a killed activity takes precedence over an
        // invalid configuration.
        if (isActivityKilled) {
            promise.reject("ACTIVITY_KILLED_ERROR",
                "App was backgrounded before Biometrics Screen could show");
            return;
        }

        // The cast requires the current activity to be an AppCompatActivity, because the manager
        // shows its dialog through the support fragment manager.
        AppCompatActivity activity = (AppCompatActivity) getCurrentActivity();
        ReactApplicationContext context = this.getReactApplicationContext();

        // parse config or reject with exception
        BiometricsDialogConfig dialogConfig;
        try {
            // A config that cannot be parsed rejects before any biometric check runs.
            dialogConfig = BiometricsDialogConfig.newInstance(config);
        } catch (BiometricsDialogConfig.BiometricsConfigException err) {
            promise.reject("INVALID_CONFIGURATION_ERROR",
                    "Invalid configuration provided", err);
            return;
        }

        // Each callback settles the promise. The codes match getSupportedBiometry, so JS handles
        // the check and the authentication alike.
        biometricsManager.authenticate(activity, context, dialogConfig,
                new BiometricsManager.BiometricAuthCallback() {

                    @Override
                    public void onBiometricsNotSupported(Exception err) {
                        promise.reject("NOT_SUPPORTED_ERROR",
                                "Biometric auth not supported", err);
                    }

                    @Override
                    public void onBiometricsNotEnabled(Exception err) {
                        promise.reject("NOT_ENABLED_ERROR",
                                "Biometric auth not enabled", err);
                    }

                    @Override
                    public void onAuthenticationFailed(Exception err) {
                        // switch case for errors
                        int errMsgCode = -1;
                        // Errors without a framework code, such as cipher errors, keep -1 and fall
                        // through to the default rejection.
                        if (err instanceof BiometricsManager.AuthErrorException) {
                            errMsgCode = ((BiometricsManager.AuthErrorException) err).getMsgCode();
                        }

                        // switch based on error codes
                        switch (errMsgCode) {
                            // In this path only the temporary lockout gets its own code. Every
                            // other code, including a permanent lockout, becomes
                            // AUTHENTICATION_FAILED_ERROR.
                            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                                promise.reject("AUTHENTICATION_LOCKOUT_ERROR",
                                        "Locked out due to too many failed attempts",
                                        err);
                                return;
                        }

                        // default rejection
                        promise.reject("AUTHENTICATION_FAILED_ERROR",
                                "Authentication failed", err);
                    }

                    @Override
                    public void onAuthenticationCancelled() {
                        // A cancel from the dialog and an activity kill reported as cancellation
                        // both end here.
                        promise.reject("CANCELLED_ERROR",
                                "Biometric authentication was cancelled");
                    }

                    @Override
                    public void onAuthenticationSuccessful() {
                        // Success resolves with no value; JS should rely on resolution, not on a
                        // payload.
                        promise.resolve(null);
                    }
                }
        );
    }

    /**
    * Public React Native method to prompt biometric authentication on the UI thread
    * with the native AndroidX version
    * @param promise - Promise to be resolved on metrics being complete
    */
    @ReactMethod
    public void authenticateWithConfigUsingAndroidX(ReadableMap config, Promise promise) {
        // check for support (outside of try/catch)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            promise.reject("NOT_SUPPORTED_ERROR", "Biometric auth not supported");
            return;
        }

        BiometricsManagerAndroidX biometricsManager = BiometricsManagerAndroidX.getInstance();

        // if the Activity has been killed, fail immediately instead of showing the prompt
        boolean isActivityKilled = ActivityObserver.getInstance().isKilled();
        // This check runs on the bridge thread. The manager checks again on the UI thread before
        // showing the prompt.
        if (isActivityKilled) {
            promise.reject("ACTIVITY_KILLED_ERROR",
                    "App was backgrounded before Biometrics Screen could show");
            return;
        }

        // The cast requires the current activity to be a QuickSightActivity, because that activity
        // shows the BiometricPrompt.
        QuickSightActivity activity = (QuickSightActivity) getCurrentActivity();
        // A missing activity is reported with the same code as a killed one.
        if (activity == null) {
            promise.reject("ACTIVITY_KILLED_ERROR",
                    "App was backgrounded before Biometrics Screen could show");
            return;
        }

        ReactApplicationContext context = this.getReactApplicationContext();

        // parse config or reject with exception
        BiometricsDialogConfig dialogConfig;
        try {
            dialogConfig = BiometricsDialogConfig.newInstance(config);
        } catch (BiometricsDialogConfig.BiometricsConfigException err) {
            promise.reject("INVALID_CONFIGURATION_ERROR",
                    "Invalid configuration provided", err);
            return;
        }

        biometricsManager.authenticate(activity, context, dialogConfig,
            new BiometricsManagerAndroidX.BiometricAuthCallback() {

                @Override
                public void onBiometricsNotSupported(Exception err) {
                    promise.reject("NOT_SUPPORTED_ERROR",
                            "Biometric auth not supported", err);
                }

                @Override
                public void onBiometricsNotEnabled(Exception err) {
                    promise.reject("NOT_ENABLED_ERROR",
                            "Biometric auth not enabled", err);
                }

                @Override
                public void onAuthenticationFailed(Exception err) {
                    // switch case for errors
                    int errMsgCode = -1;
                    // Errors without a framework code, such as cipher or prompt errors, keep -1
                    // and reach the default rejection.
                    if (err instanceof BiometricsManagerAndroidX.AuthErrorException) {
                        errMsgCode = ((BiometricsManagerAndroidX.AuthErrorException) err).getMsgCode();
                    }

                    // switch based on error codes
                    switch (errMsgCode) {
                        // Temporary and permanent lockouts get separate codes, so JS can tell a
                        // retry later from a lockout that needs device credentials.
                        case BiometricPrompt.ERROR_LOCKOUT:
                            promise.reject("AUTHENTICATION_LOCKOUT_ERROR",
                                    "Locked out due to too many failed attempts",
                                    err);
                            return;
                        case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                            promise.reject("AUTHENTICATION_LOCKOUT_PERMANENT_ERROR",
                                    "Locked out permanently due to too many failed attempts",
                                    err);
                            return;
                    }

                    // default rejection
                    promise.reject("AUTHENTICATION_FAILED_ERROR",
                            "Authentication failed", err);
                }

                @Override
                public void onAuthenticationCancelled() {
                    promise.reject("CANCELLED_ERROR",
                        "Biometric authentication was cancelled");
                }

                @Override
                public void onAuthenticationSuccessful() {
                    // Resolves with no value on success.
                    promise.resolve(null);
                }
            }
        );
    }

}
