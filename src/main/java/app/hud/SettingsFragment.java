/*
 * Shows the app's preference screen and, while resumed, reacts to three keys. A reset flag wipes
 * preferences, the database, caches and files, then restarts at StartupActivity. A clear-cache
 * flag runs ClearCacheTask, and the EPG time-shift key raises a changed flag. Confirmation
 * preferences open a ConfirmationDialogFragment, which reads the clicked preference back from
 * confirmationPreference, so that field must be set before the dialog attaches.
 */
package app.hud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import androidx.preference.PreferenceFragmentCompat;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.CancelWorkRunnable;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.quateren.www.quateren.R;
import com.quateren.www.quateren.model.io.models.database.AppDatabase;
import com.quateren.www.quateren.model.services.MainService;
import com.quateren.www.quateren.presentation.view.activity.PlaybackActivity;
import com.quateren.www.quateren.presentation.view.activity.StartupActivity;
import com.quateren.www.quateren.ui.components.ConfirmationDialogPreference;

import app.hud.settings.ConfirmationDialogFragment;

import com.bumptech.glide.Glide;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import com.quateren.www.quateren.model.io.models.playlist.LockState;

import java.io.File;
import java.lang.ref.WeakReference;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds the reset subscription; disposing it in onDestroy stops its main-thread callback from
     * running once the fragment is gone.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The last confirmation preference whose dialog was requested; ConfirmationDialogFragment
     * reads it when it attaches.
     */
    public ConfirmationDialogPreference confirmationPreference;

    /**
     * Upper-cases only the first character, e.g. "tv guide" becomes "Tv guide". Null or empty
     * input gives "", and a string that already starts upper-case comes back unchanged.
     */
    public final String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof ConfirmationDialogPreference) {
            confirmationPreference = (ConfirmationDialogPreference) preference;
            final String key = confirmationPreference.getKey();

            ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
            Bundle args = new Bundle(1);
            // The base dialog class reads the preference key from this argument and resolves it
            // through the target fragment set below.
            args.putString("key", key);
            fragment.setArguments(args);
            fragment.setTargetFragment(this, 0);
            fragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The lines that follow need epg_urls to be an EditTextPreference and a pin preference to
        // exist, or the cast or call throws; the epg_urls edit box is made multi-line.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        ((EditTextPreference) findPreference("epg_urls")).setOnBindEditTextListener(editText -> editText.setSingleLine(false));
        findPreference("pin").setOnPreferenceClickListener(this::onPinPreferenceClick);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Starts StartupActivity in a new task kept out of recents, then finishes this activity and
     * every activity below it that shares its affinity, so the app restarts from that screen.
     */
    public static void openStartupActivity(Activity activity) {
        Intent intent = new Intent(activity, StartupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
        activity.finishAffinity();
    }

    /**
     * Sets LockState.instance().pin to null and shows a toast, both through
     * PlaybackActivity.runOnActivity; returning true marks the click as handled.
     */
    public boolean onPinPreferenceClick(Preference preference) {
        PlaybackActivity.runOnActivity(() -> {
            LockState.instance().pin = null;
            PlaybackActivity.runOnActivity(() -> Toast.makeText(getActivity(), "PIN Code set successfully", Toast.LENGTH_LONG).show(), getActivity());
        }, getActivity());
        return true;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static boolean deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list()) {
                boolean success = deleteRecursively(new File(fileOrDirectory, child));
                if (!success) {
                    return false;
                }
            }

            return fileOrDirectory.delete();

        } else if (fileOrDirectory != null && fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        }

        return false;
    }

    /**
     * Clears Glide's memory cache on the main thread, then Glide's disk cache and the cache
     * directory in the background, then restarts the app. The activity is held weakly, and if it
     * is gone those steps and the restart are skipped.
     */
    public static class ClearCacheTask extends AsyncTask<Void, Object, Void> {

        public final WeakReference<Activity> activityRef;
        public final ProgressDialog progressDialog;

        public ClearCacheTask(Activity activity) {
            this.progressDialog = new ProgressDialog(activity);
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Void doInBackground(Void... v) {
            Activity activity = activityRef.get();
            if (activity != null) {
                Glide.get(activity).clearDiskCache();
                deleteRecursively(activity.getCacheDir());
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            progressDialog.setMessage("Clearing disk cache, please wait.");
            progressDialog.show();

            Activity activity = activityRef.get();
            if (activity != null) {
                // Glide clears its memory cache only on the main thread, so that happens here and
                // not in doInBackground.
                Glide.get(activity).clearMemory();
            }
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Activity activity = activityRef.get();
            if (activity != null) {
                Toast.makeText(activity, "Disk cache cleared successfully", Toast.LENGTH_SHORT).show();
                openStartupActivity(activity);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is registered only between onResume and onPause, so changes made while the
        // screen isn't resumed are never handled.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key matches no handled preference and would make the equals calls below throw.
        if (key == null) return;

        // reset application
        if (key.equals(getString(R.string.pref_resetApplication))) {
            // Only a true value starts the reset; a false value, or a missing key read as the
            // default false, does nothing.
            boolean value = sharedPreferences.getBoolean(key, false);
            if (value) {
                final Activity activity = getActivity();

                final ProgressDialog progressDialog = new ProgressDialog(activity);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                preferences.edit().clear().apply();
                progressDialog.setMessage("Resetting application, please wait.");
                progressDialog.show();

                Glide.get(activity).clearMemory();

                // The callable runs on an io thread and its result arrives on the main thread.
                // There the dialog closes and the app restarts the same way openStartupActivity
                // does.
                disposables.add(Single.fromCallable(() -> {
                    activity.stopService(new Intent(activity, MainService.class));
                    // A missing WorkManager ends the callable with an error, so the success
                    // callback below never runs.
                    WorkManagerImpl workManager = WorkManagerImpl.getInstance();
                    if (workManager == null) {
                        throw new IllegalStateException("WorkManager is not initialized properly.  The most likely cause is that you disabled WorkManagerInitializer in your manifest but forgot to call WorkManager#initialize in your Application#onCreate or a ContentProvider.");
                    }
                    // Hand the "parse-epg" work task to the work manager's background executor
                    CancelWorkRunnable workTask = CancelWorkRunnable.forName("parse-epg", workManager, true);
                    ((WorkManagerTaskExecutor) workManager.getWorkTaskExecutor()).getBackgroundExecutor().execute(workTask);
                    AppDatabase.getInstance(activity.getApplicationContext()).keyValueDao();

                    // Delete database
                    AppDatabase.instance = null;
                    AppDatabase.secondaryInstance = null;
                    activity.deleteDatabase("tv_database");

                    Glide.get(activity).clearDiskCache();

                    // Deletion errors are swallowed so the callable still returns true and the
                    // restart runs. Each false result is ignored too, so a failure in the cache
                    // directory doesn't stop the files directory.
                    try {
                        deleteRecursively(activity.getCacheDir());
                        deleteRecursively(activity.getFilesDir());
                    } catch (Exception e) {

                    }

                    return true;
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(deleted -> {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Intent intent = new Intent(activity, StartupActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    activity.startActivity(intent);
                    activity.finishAffinity();
                }));
            }
        } else if (key.equals(getString(R.string.pref_clearDiskCache))) {
            boolean value = sharedPreferences.getBoolean(key, false);
            if (value) {
                // The flag goes back to false before the task starts, so the switch can fire again
                // later. That write triggers this listener once more, and the false value then
                // does nothing.
                sharedPreferences.edit().putBoolean(key, false).apply();
                new ClearCacheTask(getActivity()).execute();
            }
        } else if (key.equals(getString(R.string.pref_epgTimeShift))) {
            // Records the change in a separate boolean key; this method sets it but never clears
            // it.
            sharedPreferences.edit().putBoolean("time_shift_changed", true).apply();
        }
    }
}
