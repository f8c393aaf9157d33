/*
 * Holds the four localized strings the biometrics dialog shows, read from a React Native map and
 * Parcelable so the dialog can save and restore them across recreation. newInstance is the only
 * public way in, and it throws BiometricsConfigException unless the map has all four keys. After
 * that the fields are only read through the getters, or written to and read from a Parcel.
 */
package com.amazonaws.quicksight.mobile.react.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableMap;

public final class BiometricsDialogConfig implements Parcelable {
    /**
     * Keys the configuration map must provide.
     */
    private static final String LOCALIZED_TITLE_KEY = "localizedTitle";
    private static final String LOCALIZED_CANCEL_KEY = "localizedCancel";
    private static final String LOCALIZED_DESCRIPTION_KEY = "localizedDescription";
    private static final String LOCALIZED_FAILURE_KEY = "localizedFailure";

    private String titleText;
    private String cancelText;
    private String descriptionText;
    private String failureText;

    /**
     * Parcelable classes need this public static field named CREATOR; the framework uses it to
     * rebuild the config from a saved bundle.
     */
    public static final Creator<BiometricsDialogConfig> CREATOR = new Creator<BiometricsDialogConfig>() {
        public BiometricsDialogConfig createFromParcel(Parcel parcel) {
            return new BiometricsDialogConfig(parcel);
        }

        public BiometricsDialogConfig[] newArray(int size) {
            return new BiometricsDialogConfig[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel writes them, title, cancel, description,
     * failure; changing either order alone would swap the texts after a restore.
     */
    private BiometricsDialogConfig(Parcel parcel) {
        this.titleText = parcel.readString();
        this.cancelText = parcel.readString();
        this.descriptionText = parcel.readString();
        this.failureText = parcel.readString();
    }

    /**
     * Private so outside code goes through newInstance and its key check.
     */
    private BiometricsDialogConfig() {}

    public static BiometricsDialogConfig newInstance(ReadableMap dialogMap) throws BiometricsConfigException {
        BiometricsDialogConfig config = new BiometricsDialogConfig();
        config.initWithMap(dialogMap);
        return config;
    }

    private void initWithMap(ReadableMap dialogInfo) throws BiometricsConfigException {
        // Presence of every key is checked before any field is assigned, and the message does not
        // say which key is absent.
        if (!dialogInfo.hasKey(LOCALIZED_TITLE_KEY) || !dialogInfo.hasKey(LOCALIZED_DESCRIPTION_KEY) || !dialogInfo.hasKey(LOCALIZED_CANCEL_KEY) || !dialogInfo.hasKey(LOCALIZED_FAILURE_KEY)) {
            throw new BiometricsConfigException("configuration must provide localized text for title, cancel, description and failure");
        }

        this.titleText = dialogInfo.getString(LOCALIZED_TITLE_KEY);
        this.descriptionText = dialogInfo.getString(LOCALIZED_DESCRIPTION_KEY);
        this.cancelText = dialogInfo.getString(LOCALIZED_CANCEL_KEY);
        this.failureText = dialogInfo.getString(LOCALIZED_FAILURE_KEY);
    }

    public String getTitleText() {
        return this.titleText;
    }

    public String getDescriptionText() {
        return this.descriptionText;
    }

    public String getCancelText() {
        return this.cancelText;
    }

    public String getFailureText() {
        return this.failureText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.titleText);
        dest.writeString(this.cancelText);
        dest.writeString(this.descriptionText);
        dest.writeString(this.failureText);
    }

    /**
     * Checked exception carrying only a message, thrown when a required text key is absent.
     */
    public static class BiometricsConfigException extends Exception {
        public BiometricsConfigException(String message) {
            super(message);
        }
    }
}
