/*
 * Hosts the React Native view named by getMainComponentName. Each call to authenticateBiometrics
 * builds a new AndroidX BiometricPrompt for this activity, and its callbacks go to the shared
 * BiometricsManagerAndroidX instance.
 */
package com.amazonaws.quicksight.mobile;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.amazonaws.quicksight.mobile.react.biometrics.BiometricsManagerAndroidX;
import com.facebook.react.ReactActivity;

/**
 * The app's only activity: it hosts the React Native view and shows the AndroidX biometric prompt.
 */
public class QuickSightActivity extends ReactActivity {

    /**
     * Name of the component that the app's JavaScript registers.
     */
    @Override
    protected String getMainComponentName() {
        return "QuickSight";
    }

    /**
     * Shows the biometric prompt for this activity; BiometricsManagerAndroidX receives the result.
     */
    public void authenticateBiometrics(BiometricPrompt.PromptInfo promptInfo,
                                       BiometricPrompt.CryptoObject cryptoObject) {
        // The main executor delivers the prompt's callbacks on the UI thread; the prompt belongs
        // to this activity instance, so callers must use the activity that is currently shown.
        new BiometricPrompt(this, ContextCompat.getMainExecutor(this), BiometricsManagerAndroidX.getInstance())
                .authenticate(promptInfo, cryptoObject);
    }
}
