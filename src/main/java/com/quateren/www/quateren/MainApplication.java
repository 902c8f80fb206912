/*
 * Sets process-wide state at start: the default user agent, the parental lock restored from the
 * default preferences, and WorkManager.
 */
package com.quateren.www.quateren;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.quateren.www.quateren.model.io.models.ChannelResponse;
import com.quateren.www.quateren.model.io.models.playlist.LockState;

import java.util.HashSet;

public class MainApplication extends Application {

    /** Default user agent of playlist and guide requests. */
    public static String userAgent;
    /** The last activation answer. */
    public static ChannelResponse activationResponse;
    /** The activation answer whose playlists are shown. */
    public static ChannelResponse channelResponse;

    @Override
    public void onCreate() {
        super.onCreate();
        // For example, with Android release 11 this gives the app name followed by "/1.0 (Linux;
        // Android 11)".
        userAgent = getString(R.string.app_name) + "/1.0 (Linux; Android " + Build.VERSION.RELEASE + ")";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        LockState lockState = LockState.instance();
        lockState.pin = preferences.getString("pin", null);
        // Each process start clears the verification, so the PIN is asked for again after a
        // restart.
        lockState.verified = false;
        // Copied because the set that SharedPreferences returns must not be modified; a missing
        // key gives an empty set.
        lockState.lockedGroups = new HashSet<>(preferences.getStringSet("locked_groups", new HashSet<>()));
        try {
            WorkManager.initialize(this, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // one WorkManager serves the whole process
        }
    }
}
