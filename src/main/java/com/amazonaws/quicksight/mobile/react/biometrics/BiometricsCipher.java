/*
 * Produces an AES/CBC/PKCS7 cipher in encrypt mode whose key lives in the Android keystore and
 * requires user authentication. getCipher first calls generateKey, which generates a key under the
 * fixed alias on every call, then loads the keystore, looks that key up and initializes the cipher
 * with it. Any failure along the way is wrapped in CipherErrorException.
 */
package com.amazonaws.quicksight.mobile.react.biometrics;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * KeyGenParameterSpec and the keystore options used here need API 23, so callers must check the
 * platform version before using this class.
 */
@TargetApi(Build.VERSION_CODES.M)
public final class BiometricsCipher {
    /**
     * Identifier for the key stored in the keystore. It will only be accessible in the future
     * when biometric authentication is successful.
     */
    private static final String KEY_NAME = "biometric_key";

    private BiometricsCipher() {}

    public static Cipher getCipher() throws CipherErrorException {
        try {
            KeyStore keyStore = generateKey();
            Cipher cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // The Android keystore must be loaded, with no stream or password, before getKey can
            // find the entry.
            keyStore.load(null);
            // Because the key was generated with user authentication required, this cipher can
            // only encrypt after the user authenticates with it.
            cipher.init(Cipher.ENCRYPT_MODE,
                    keyStore.getKey(KEY_NAME,
                            null));

            return cipher;
        }
        catch (Exception e) {
            throw new CipherErrorException("Failed to create cipher instance", e);
        }
    }

    /**
     * Returns the loaded keystore rather than the key, and getCipher reads the key back out of it
     * by alias.
     */
    private static KeyStore generateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

        keyStore.load(null);

        KeyGenParameterSpec.Builder keySpecBuilder = new KeyGenParameterSpec.Builder(
                KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT |
                        KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

        keyGenerator.init(keySpecBuilder.build());
        keyGenerator.generateKey();

        return keyStore;
    }

    public static class CipherErrorException extends Exception {
        public CipherErrorException(String message, Exception e) {
            super(message, e);
        }
    }
}
