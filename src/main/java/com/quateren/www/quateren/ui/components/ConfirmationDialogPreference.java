package com.quateren.www.quateren.ui.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * A preference that asks before it acts: confirming stores true, which its listener acts on.
 */
public class ConfirmationDialogPreference extends DialogPreference {

    public ConfirmationDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Stores the answer. */
    public void setConfirmed(boolean confirmed) {
        persistBoolean(confirmed);
    }
}
