package com.amazonaws.quicksight.mobile.react.biometrics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.amazonaws.quicksight.mobile.R;

/**
 * Dialog fragment that prompts for biometrics input.
 * <p>
 * The dialog listens for the cancel button being pressed and any back press. In either of those
 * situations, the {@link DialogListener} is notified.
 * <p>
 * Error or status messages can be shown through the status text of the dialog view.
 */
public class BiometricsDialog extends DialogFragment {

    /**
     * Key for the config in the saved bundle. onCreateView reads it back after the fragment is
     * recreated.
     */
    private static final String BUNDLE_KEY_DIALOG_CONFIG = "dc";

    private BiometricsDialogConfig dialogConfig;
    private DialogListener dialogListener;
    private TextView statusText;

    public interface DialogListener {
        void onBiometricsDialogCancel();
    }

    /**
     * Static factory. The config and listener are set on the new instance rather than passed as
     * fragment arguments.
     */
    @NonNull
    static BiometricsDialog newInstance(@NonNull BiometricsDialogConfig dialogBiometricsConfig, @NonNull DialogListener dialogListener) {
        BiometricsDialog dialog = new BiometricsDialog();
        dialog.init(dialogBiometricsConfig, dialogListener);

        return dialog;
    }

    private void init(@NonNull BiometricsDialogConfig dialogBiometricsConfig, @NonNull DialogListener dialogListener) {
        this.dialogConfig = dialogBiometricsConfig;
        this.dialogListener = dialogListener;
    }

    /**
     * Works only after onCreateView has bound statusText.
     */
    public void setStatusText(String text) {
        this.statusText.setText(text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.BiometricsDialog);
    }

    /**
     * Dialog that treats a back press as cancel.
     */
    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        // A back press goes through onCancel, so the listener is notified instead of the dialog
        // just closing.
        return new AppCompatDialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                onCancel();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.biometric_auth_dialog, container, false);

        // After recreation the config field is empty, so it is read back from the bundle. The
        // class loader must be set first so the Parcelable can be unmarshalled. The listener
        // cannot be saved, so it is the shared BiometricsManager, the one that showed the dialog.
        if (dialogConfig == null && savedInstanceState != null) {
            savedInstanceState.setClassLoader(DialogFragment.class.getClassLoader());
            dialogConfig = savedInstanceState.getParcelable(BUNDLE_KEY_DIALOG_CONFIG);
            dialogListener = BiometricsManager.getInstance();
        }

        TextView textCaption = view.findViewById(R.id.text_title);
        textCaption.setText(dialogConfig.getTitleText());

        TextView description = view.findViewById(R.id.text_description);
        description.setText(dialogConfig.getDescriptionText());

        statusText = view.findViewById(R.id.text_status);

        Button cancelButton = view.findViewById(R.id.button_cancel);
        cancelButton.setText(dialogConfig.getCancelText());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        // Touching outside does not dismiss the dialog. The cancel button and back press are then
        // the only ways out, and both notify the listener.
        getDialog().setCanceledOnTouchOutside(false);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Counterpart to the restore in onCreateView.
        savedInstanceState.putParcelable(BUNDLE_KEY_DIALOG_CONFIG, dialogConfig);
    }

    /**
     * Dismisses the dialog first, then notifies the listener.
     */
    private void onCancel() {
        dismiss();
        this.dialogListener.onBiometricsDialogCancel();
    }
}
