/*
 * Shows the confirmation dialog for a ConfirmationDialogPreference that SettingsFragment opened.
 * On attach it takes the preference from the target fragment's confirmationPreference field. On
 * close it passes the result through the preference's change listener and, if accepted, stores it
 * with setConfirmed.
 */
package app.hud.settings;

import android.app.Activity;
import android.content.Context;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.quateren.www.quateren.ui.components.ConfirmationDialogPreference;

import app.hud.SettingsFragment;

public class ConfirmationDialogFragment extends PreferenceDialogFragmentCompat {

    public ConfirmationDialogPreference preference;

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // callChangeListener is true when no listener is set or the listener accepts the value; a
        // null preference, left when the target isn't a SettingsFragment, makes closing a no-op.
        if (preference != null && preference.callChangeListener(positiveResult)) {
            preference.setConfirmed(positiveResult);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (getTargetFragment() instanceof SettingsFragment) {
                preference = ((SettingsFragment)getTargetFragment()).confirmationPreference;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Both onAttach overloads read the preference, so it is set whichever one the framework calls;
     * an exception is swallowed and leaves the field unchanged.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            if (getTargetFragment() instanceof SettingsFragment) {
                preference = ((SettingsFragment)getTargetFragment()).confirmationPreference;
            }
        } catch (Exception e) {

        }
    }

}
