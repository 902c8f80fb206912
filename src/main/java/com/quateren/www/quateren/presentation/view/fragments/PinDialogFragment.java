/*
 * Shows a prompt with a PIN field and passes the dialog and the entered text to the listener when
 * OK is pressed. The dialog does not close itself, so the listener must dismiss it, or call
 * setPrompt to ask again.
 */
package com.quateren.www.quateren.presentation.view.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quateren.www.quateren.R;

/**
 * Asks for a PIN; the listener decides whether the dialog closes.
 */
public class PinDialogFragment extends DialogFragment {

    public interface OnPinEntered {
        void onPinEntered(PinDialogFragment dialog, String pin);
    }

    public OnPinEntered listener;
    /**
     * Kept so that a prompt set before the dialog view exists is shown when the dialog is created.
     */
    public String prompt = "";
    public TextView promptView;
    public EditText pinInput;

    public void setPrompt(String text) {
        prompt = text;
        // Once the view exists, a new prompt also clears the field, such as after a wrong PIN.
        if (promptView != null) {
            promptView.setText(text);
            pinInput.setText("");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_pin, null);
        promptView = view.findViewById(R.id.pin_prompt);
        pinInput = view.findViewById(R.id.pin_input);
        promptView.setText(prompt);
        // OK is a plain view in the layout rather than an AlertDialog button, so pressing it does
        // not close the dialog.
        view.findViewById(R.id.pin_ok).setOnClickListener(v -> {
            if (listener != null) listener.onPinEntered(this, pinInput.getText().toString());
        });
        return new AlertDialog.Builder(requireActivity(), R.style.AlertDialogDark).setView(view).create();
    }
}
