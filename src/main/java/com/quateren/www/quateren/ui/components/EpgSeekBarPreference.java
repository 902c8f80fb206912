package com.quateren.www.quateren.ui.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SeekBarPreference;

/**
 * The guide's time shift: the stored value is minutes offset by NO_SHIFT, so it stays positive.
 */
public class EpgSeekBarPreference extends SeekBarPreference {

    public static final int NO_SHIFT = 600;

    public EpgSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static int toMinutes(int value) {
        return value - NO_SHIFT;
    }
}
