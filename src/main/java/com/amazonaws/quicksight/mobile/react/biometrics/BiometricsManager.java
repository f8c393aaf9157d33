package com.amazonaws.quicksight.mobile.react.biometrics;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.quicksight.mobile.react.DeviceUtilities;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

/*
* A Biometrics Manager class to provide native bridge
* access to Android fingerprint authentication for the React Native context.
* It is used by the BiometricsManagerModule.
*
* This class uses the FingerprintManager API and shows its own
* BiometricsDialog while authentication is in progress.
*
* - getSupportedBiometryType(context)
* - authenticate(activity, context, dialogConfig, authCallback)
* - onAuthenticationError(int errMsgCode, CharSequence error)
* - onAuthenticationHelp(int helpMsgId, CharSequence help)
* - onAuthenticationFailed()
* - onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
*/
@TargetApi(Build.VERSION_CODES.M)
public class BiometricsManager extends FingerprintManager.AuthenticationCallback
        implements BiometricsDialog.DialogListener {

    /**
     * A single shared instance: each authenticate call overwrites the callback, config, dialog and
     * cancellation signal. Only the most recent request receives results.
     */
    private static BiometricsManager instance;
    private AtomicBoolean isActivityKilled = new AtomicBoolean(false);
    private CancellationSignal cancellationSignal;

    private BiometricsDialogConfig dialogConfig;

    // fingerprint dialog
    private BiometricsDialog biometricsDialog;
    // authentication callback
    private BiometricAuthCallback authCallback;

    /**
     * Synchronized so two threads racing on the first call cannot each create an instance.
     */
    public static synchronized BiometricsManager getInstance() {
        if (instance == null) {
            instance = new BiometricsManager();
        }

        return instance;
    }

    // PRIVATE CLASS INSTANCE
    private BiometricsManager() { }

    //region CLASS PUBLIC METHODS

    /**
    * Returns a support biometry type or throws an exception
     *
     * @param context - the context
     * @throws BiometricsNotSupportedException - the biometrics are not supported
     * @throws BiometricsNotEnabledException - the biometrics are not enabled
     * @return the biometryType value
    */
    @NonNull public BiometryType getSupportedBiometryType(@NonNull Context context)
            throws BiometricsNotSupportedException, BiometricsNotEnabledException {
        // platform minimum requirements
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Checked first because Context.checkSelfPermission below needs API 23.
            throw new BiometricsNotSupportedException("Minimum SDK not supported");
        }

        // USE_FINGERPRINT or USE_BIOMETRIC permission must be granted
        int usePermission = context.checkSelfPermission(android.Manifest.permission.USE_FINGERPRINT);
        // Either permission is enough, so a manifest that declares only one of them still passes.
        int useBioPermission = context.checkSelfPermission(android.Manifest.permission.USE_BIOMETRIC);

        // fail only if neither permission is granted
        if (usePermission != PackageManager.PERMISSION_GRANTED && useBioPermission != PackageManager.PERMISSION_GRANTED) {
            throw new BiometricsNotEnabledException("USE_FINGERPRINT permission not granted");
        }

        // mobile device may not be a phone and may not exactly support fingerprint
        FingerprintManager fingerprintManager =
                context.getSystemService(FingerprintManager.class);
        // check to see if device has fingerprint scanner
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            // Hardware is checked before enrollment, so a device without a sensor reports
            // NotSupported rather than NotEnabled. A null service counts as no hardware.
            throw new BiometricsNotSupportedException("Fingerprint hardware not detected");
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            // check to see if the user has a registered fingerprint
            throw new BiometricsNotEnabledException("No fingerprint enrolled");
        }

        // check to see if the device has a protected lock screen
        if (!DeviceUtilities.deviceHasProtectedLockScreen(context)) {
            // Reached only when hardware and enrollment both pass. A missing secure lock screen is
            // reported as not enabled, not as unsupported.
            throw new BiometricsNotEnabledException("Device is not lock screen protected");
        }

        // biometrics are supported
        return BiometryType.TOUCH;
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

    public void authenticate(@NonNull AppCompatActivity activity, @NonNull Context context,
                                @NonNull BiometricsDialogConfig dialogConfig,
                                @NonNull BiometricAuthCallback authCallback) {
        this.authCallback = authCallback;
        this.dialogConfig = dialogConfig;

        // NONE is only a placeholder: every path that leaves it unassigned returns from a catch.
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

        // currently only support touch_id
        if (biometryType != BiometryType.TOUCH) {
            // Guards the fingerprint flow against any BiometryType other than TOUCH.
            this.authCallback.onBiometricsNotSupported(
                    new BiometricsNotSupportedException("Touch is the only supported biometry type") );
            return;
        }

        Cipher cipher;
        try {
            // A cipher failure is reported as an authentication failure without an
            // AuthErrorException, so it carries no framework message code.
            cipher = BiometricsCipher.getCipher();
        } catch (BiometricsCipher.CipherErrorException e) {
            this.authCallback.onAuthenticationFailed(e);
            return;
        }

        // The scan is bound to this cipher. The framework authorises the wrapped cipher only when
        // a fingerprint matches.
        FingerprintManager.CryptoObject cryptoObject =
                new FingerprintManager.CryptoObject(cipher);
        FingerprintManager fingerprintManager =
                context.getSystemService(FingerprintManager.class);
        // cancellation/error callbacks
        this.cancellationSignal = new CancellationSignal();

        // Flags must be 0 and this object receives the callbacks. The signal is kept so that
        // cancelling the dialog can stop the scan.
        fingerprintManager.authenticate(cryptoObject, this.cancellationSignal, 0, this, null);
        // show the fingerprint dialog
        this.biometricsDialog = BiometricsDialog.newInstance(this.dialogConfig, this);
        this.biometricsDialog.show(activity.getSupportFragmentManager(), "fingerprint_dialog");
    }

    //endregion

    //region FINGERPRINT DIALOG HANDLING

    @Override
    public void onBiometricsDialogCancel() {
        // Cancelling the signal makes the framework report an error through onAuthenticationError.
        // There, isCanceled() separates a user cancel from a real error.
        this.cancellationSignal.cancel();
    }

    //endregion

    // region FINGERPRINT AUTHENTICATION OVERRIDE METHODS

    // called when an unrecoverable error has been encountered and the operation is complete.
    @Override
    public void onAuthenticationError(int errMsgCode, CharSequence error) {
        // check for callback cancellation
        if (this.cancellationSignal.isCanceled()) {
            // Once the signal is cancelled, any error is reported as a cancellation, whatever its
            // code.
            this.authCallback.onAuthenticationCancelled();
        } else {
            super.onAuthenticationError(errMsgCode, error);
            // Dismiss only while the dialog is resumed. Allowing state loss avoids an exception if
            // the activity has already saved its state.
            if (this.biometricsDialog.isResumed()) {
                this.biometricsDialog.dismissAllowingStateLoss();
            }

            this.authCallback.onAuthenticationFailed(new AuthErrorException(
                    errMsgCode,
                    error.toString()
            ));
        }
    }

    // called when a recoverable error has been encountered during authentication.
    // The help string is provided to give the user guidance for what went wrong.
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence help) {
        super.onAuthenticationHelp(helpMsgId, help);
        // Help is recoverable, so the scan keeps running and only the dialog text changes.
        // String.valueOf turns a null help into the text "null".
        this.biometricsDialog.setStatusText(String.valueOf(help));
    }

    // called when a fingerprint is recognized.
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);

        // dismiss fingerprint dialog
        if (this.biometricsDialog.isResumed()) {
            this.biometricsDialog.dismissAllowingStateLoss();
        }

        this.authCallback.onAuthenticationSuccessful();
    }

    // called when a fingerprint is valid but not recognized.
    @Override
    public void onAuthenticationFailed() {
        // An unrecognised finger is not terminal. The scan continues, the dialog shows the failure
        // text, and authCallback is not called.
        super.onAuthenticationFailed();

        // show the failure text in the biometrics dialog
        this.biometricsDialog.setStatusText(this.dialogConfig.getFailureText());
    }

    // region FINGERPRINT ERRORS
    public static class AuthErrorException extends Exception {

        /**
         * -1 marks an error created without a framework code. The module sends such errors to its
         * generic failure rejection.
         */
        private int msgCode = -1;

        public AuthErrorException(int msgCode, String message) {
            super(message);
            this.msgCode = msgCode;
        }

        /**
         * Leaves msgCode at -1.
         */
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
         * The module sends name() to JavaScript, so renaming TOUCH changes the value JS receives.
         * getSupportedBiometryType never returns NONE.
         */
        TOUCH,
        NONE
    }
}
