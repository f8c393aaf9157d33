package com.amazonaws.quicksight.mobile.react.biometrics;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import com.amazonaws.quicksight.mobile.ActivityObserver;
import com.amazonaws.quicksight.mobile.QuickSightActivity;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

/*
 * A Biometrics Manager class to provide native bridge
 * access to Android Biometrics authentication API for the React Native context.
 * It is used by the BiometricsManagerModule.
 *
 * This class uses the AndroidX BiometricPrompt library; the prompt itself is
 * shown by the QuickSightActivity.
 *
 * - getSupportedBiometryType(context)
 * - authenticate(activity, context, dialogConfig, authCallback)
 * - onAuthenticationError(int errorCode, CharSequence errString)
 * - onAuthenticationFailed()
 * - onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
 */
@TargetApi(Build.VERSION_CODES.M)
public class BiometricsManagerAndroidX extends BiometricPrompt.AuthenticationCallback {

    /**
     * A single shared instance: each authenticate call overwrites the callback and config, so only
     * the latest request receives results.
     */
    private static BiometricsManagerAndroidX instance;
    private AtomicBoolean isActivityKilled = new AtomicBoolean(false);

    private BiometricsDialogConfig dialogConfig;

    // authentication callback
    private BiometricAuthCallback authCallback;

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized BiometricsManagerAndroidX getInstance() {
        if (instance == null) {
            instance = new BiometricsManagerAndroidX();
        }

        return instance;
    }

    // PRIVATE CLASS INSTANCE
    private BiometricsManagerAndroidX() { }

    //region CLASS PUBLIC METHODS

    /**
     * Returns a support biometry type or throws an exception
     *
     * @param context - the context
     * @throws BiometricsNotSupportedException - the biometrics are not supported
     * @throws BiometricsNotEnabledException - the biometrics are not enabled
     * @return the biometryType value
     */
    @NonNull
    public BiometryType getSupportedBiometryType(@NonNull Context context)
            throws BiometricsNotSupportedException, BiometricsNotEnabledException {
        // platform minimum requirements
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new BiometricsNotSupportedException("Minimum SDK not supported");
        }

        // USE_FINGERPRINT or USE_BIOMETRIC permission must be granted
        int usePermission = context.checkSelfPermission(android.Manifest.permission.USE_FINGERPRINT);
        // Either permission is enough; the check fails only when both are denied.
        int useBioPermission = context.checkSelfPermission(android.Manifest.permission.USE_BIOMETRIC);

        // fail only if neither permission is granted
        if (usePermission != PackageManager.PERMISSION_GRANTED && useBioPermission != PackageManager.PERMISSION_GRANTED) {
            throw new BiometricsNotEnabledException("USE_FINGERPRINT permission not granted");
        }

        // check to see if device can support biometrics
        int canAuthenticateResult = BiometricManager.from(context).canAuthenticate();

        // Only these three results reject. Any other result from canAuthenticate falls through and
        // is reported as supported.
        switch (canAuthenticateResult) {
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                // The hardware exists but cannot be used right now, so this counts as not enabled
                // rather than not supported.
                throw new BiometricsNotEnabledException("BIOMETRIC_ERROR_HW_UNAVAILABLE: Biometry hardware not available");
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                throw new BiometricsNotSupportedException("BIOMETRIC_ERROR_NO_HARDWARE: Biometry hardware not detected");
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                throw new BiometricsNotEnabledException("BIOMETRIC_ERROR_NONE_ENROLLED: No biometry enrolled");
            default:
                break;
        }

        // biometrics are supported
        return BiometryType.BIOMETRY;
    }

    //region CLASS INSTANCE LEADER INTERFACE

    // callback receiving the authentication results
    public interface BiometricAuthCallback {
        void onBiometricsNotSupported(Exception err);
        void onBiometricsNotEnabled(Exception err);
        void onAuthenticationFailed(Exception err);
        void onAuthenticationCancelled();
        void onAuthenticationSuccessful();
    }

    public void authenticate (@NonNull QuickSightActivity activity, @NonNull Context context,
                                @NonNull BiometricsDialogConfig dialogConfig,
                                @NonNull BiometricAuthCallback authCallback) {
        this.authCallback = authCallback;
        this.dialogConfig = dialogConfig;

        // A placeholder only; every path that leaves it unassigned returns from a catch.
        BiometryType biometryType = BiometryType.NONE;
        // attempt to check for support biometrics
        try {
            biometryType = getSupportedBiometryType(context);
        } catch (BiometricsNotSupportedException err) {
            this.authCallback.onBiometricsNotSupported(err);
            return;
        } catch (BiometricsNotEnabledException err) {
            this.authCallback.onBiometricsNotEnabled(err);
            return;
        }

        // currently only support biometry
        if (biometryType != BiometryType.BIOMETRY) {
            this.authCallback.onBiometricsNotSupported(
                    new BiometricsNotSupportedException("Touch is the only supported biometry type") );
            return;
        }

        Cipher cipher;
        try {
            // A cipher failure becomes an authentication failure without a message code.
            cipher = BiometricsCipher.getCipher();
        } catch (BiometricsCipher.CipherErrorException e) {
            this.authCallback.onAuthenticationFailed(e);
            return;
        }

        BiometricPrompt.CryptoObject cryptoObject =
                new BiometricPrompt.CryptoObject(cipher);

        // The prompt must be shown on the UI thread. The activity may be killed between the
        // module's check and this runnable, so the check is repeated here.
        UiThreadUtil.runOnUiThread(() -> {
            // if the Activity has been killed, cancel instead of showing the prompt
            boolean isActivityKilled = ActivityObserver.getInstance().isKilled();
            if (isActivityKilled) {
                // Reported as a cancellation, so the module rejects with CANCELLED_ERROR rather
                // than showing a prompt on a dead activity.
                this.authCallback.onAuthenticationCancelled();
                return;
            }

            // Only IllegalStateException is caught here. Any other exception from building or
            // showing the prompt propagates on the UI thread.
            try {
                activity.authenticateBiometrics(
                        new BiometricPrompt.PromptInfo.Builder()
                                .setTitle(this.dialogConfig.getTitleText())
                                .setDescription(this.dialogConfig.getDescriptionText())
                                .setNegativeButtonText(this.dialogConfig.getCancelText())
                                .build(),
                        cryptoObject);
            } catch (IllegalStateException e) {
                // the prompt could not be shown
                this.authCallback.onAuthenticationFailed(e);
            }
        });
    }

    //endregion

    // region FINGERPRINT AUTHENTICATION OVERRIDE METHODS

    // called when an unrecoverable error has been encountered and the operation is complete.
    @Override
    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);

        // the user pressed the negative (cancel) button
        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            // The negative button is the only code mapped to cancellation. Every other code
            // becomes a failure that keeps its code, so the module can map lockouts.
            this.authCallback.onAuthenticationCancelled();
            return;
        }

        this.authCallback.onAuthenticationFailed(
            new AuthErrorException(errorCode, errString.toString())
        );
    }

    // called when a biometric is recognized.
    @Override
    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);

        this.authCallback.onAuthenticationSuccessful();
    }

    // called when a biometric is valid but not recognized.
    @Override
    public void onAuthenticationFailed() {
        // An unrecognised biometric is not terminal. The prompt stays open and authCallback is not
        // notified.
        super.onAuthenticationFailed();
    }

    // region FINGERPRINT ERRORS
    public static class AuthErrorException extends Exception {

        /**
         * -1 marks an error without a framework code; the module maps it to the generic failure.
         */
        private int msgCode = -1;

        public AuthErrorException(int msgCode, String message) {
            super(message);
            this.msgCode = msgCode;
        }

        public AuthErrorException(String message) {
            super(message);
        }

        public int getMsgCode() { return this.msgCode; }
    }

    public static class BiometricsNotSupportedException extends Exception {
        public BiometricsNotSupportedException(String message) {
            super(message);
        }
    }

    public static class BiometricsNotEnabledException extends Exception {
        public BiometricsNotEnabledException(String message) {
            super(message);
        }
    }
    // endregion

    public enum BiometryType {
        /**
         * name() is sent to JavaScript, so renaming BIOMETRY changes the value JS receives.
         */
        BIOMETRY,
        NONE
    }
}
