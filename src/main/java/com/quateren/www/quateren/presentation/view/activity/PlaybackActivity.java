/*
 * Runs full-screen channel playback by stacking a player, playlist, groups menu and volume
 * fragment in the window's content container and switching among them with fragment show and hide
 * transactions, driven by keys and fragment callbacks. Progress broadcasts from MainService are
 * received only between onResume and onPause and shown in the playlist fragment's notification
 * pane, and a failed or empty playlist load sends the user back to StartupActivity. Favorite and
 * lock toggles flip the channel object first, persist it on an io thread through AppDatabase and
 * JSON files, and flip it back on error. The last channel and group positions and a Base64-encoded
 * PlaybackState are kept in default shared preferences and replayed when the player reports it is
 * ready or asks for a restore, while PIN prompts share the LockState singleton through checkPin.
 */
package com.quateren.www.quateren.presentation.view.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.quateren.www.quateren.MainApplication;
import com.quateren.www.quateren.R;
import com.quateren.www.quateren.SettingsActivity;
import iptv.player.app.common.model.data.loader.EpgLoader;
import iptv.player.app.common.model.data.content.store.CacheEntry;
import com.quateren.www.quateren.model.io.IoHelper;
import com.quateren.www.quateren.model.io.cache.FavoritesTypeToken;
import com.quateren.www.quateren.model.io.cache.LockedTypeToken;
import com.quateren.www.quateren.model.io.models.ChannelResponse;
import com.quateren.www.quateren.model.io.models.database.AppDatabase;
import com.quateren.www.quateren.model.io.models.playlist.LockState;
import com.quateren.www.quateren.model.io.models.playlist.channels.Channel;
import com.quateren.www.quateren.model.io.models.playlist.channels.ChannelBase;
import com.quateren.www.quateren.model.services.MainService;
import app.iptv.client.core.presentation.main.adapters.PlaylistAdapter;
import com.quateren.www.quateren.presentation.view.custom.HorizontalLeanbackRecyclerView;
import com.quateren.www.quateren.presentation.view.fragments.GroupsFragment;
import com.quateren.www.quateren.presentation.view.fragments.PinDialogFragment;
import com.quateren.www.quateren.presentation.view.fragments.PlayerFragment;
import com.quateren.www.quateren.presentation.view.fragments.PlaylistFragment;
import com.quateren.www.quateren.presentation.view.fragments.VolumeFragment;
import app.ui.ViewHelper;
import com.google.android.exoplayer2.Format;
import com.google.gson.Gson;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

/**
 * The overridden methods further down are the callbacks of the three fragment interfaces named
 * here; most fields are public and are read or written directly by name from the code in this
 * class.
 */
public class PlaybackActivity extends AppCompatActivity implements PlayerFragment.PinCallback, PlaylistFragment.ChannelActionListener, GroupsFragment.PinCallback {

    /**
     * Work to run once a PIN is accepted or newly set in checkPin, or straight away when LockState
     * already holds a pending verification.
     */
    public interface OnPinVerified { void run(); }

    public ProgressDialog progressDialog;
    /**
     * The four fragment fields are assigned only in onCreate, and only when no fragments came back
     * from a restore; otherwise they stay null, which is why most methods below return early on a
     * null fragment.
     */
    public PlaylistFragment playlistFragment;
    public PlayerFragment playerFragment;
    public GroupsFragment groupsFragment;
    public VolumeFragment volumeFragment;
    /**
     * Set by showPlaylistPanel and cleared by hidePlaylist; the back key, onStart and
     * showPlaylistPanel branch on it to decide whether to hide or show the playlist.
     */
    public boolean playlistVisible = false;
    /**
     * True while the groups fragment is shown as the options menu after a back press; hideOptions
     * and onCreate reset it.
     */
    public boolean optionsVisible = false;
    /**
     * The channel last played or selected; restorePlayback plays it and saveState copies its index
     * into the saved state, so it must be set before either runs.
     */
    public Channel currentChannel;
    /**
     * Holds every Rx subscription made here; onDestroy disposes them so no result is delivered to
     * a destroyed activity.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Fallback index used when a playlist callback passes -1; onReady reloads it from the
     * "playlist_position" preference.
     */
    public int playlistPosition = 0;
    /**
     * Latest playback state, either received in saveState or decoded in restoreState;
     * restorePlayback hands it to the player as its pending state.
     */
    public PlayerFragment.PlaybackState playbackState;
    /**
     * Set after the onboarding dialog or by restoreState; onReady calls restorePlayback only when
     * it is true.
     */
    public boolean pendingPlayback = false;

    /**
     * Registered in onResume and unregistered in onPause, so it gets status only while the
     * activity is in the foreground.
     */
    @SuppressLint("ApplySharedPref")
    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("ApplySharedPref")
        public void onReceive(Context context, Intent intent) {
            // The first part refreshes the notification pane on every broadcast: progress text
            // while the service runs, and a hidden pane once it has stopped.
            if (MainService.isRunning()) {
                if (Objects.equals(intent.getAction(), "com.model.services.MainService.LoadGuideProgress")) {
                    // With a count extra of 42 this shows the guide-loading text followed by "
                    // (42)"; Locale.US keeps the digits ASCII whatever the device language.
                    showStatus(String.format(Locale.US, "%s (%d)", getString(R.string.loading_tv_guide), intent.getIntExtra("count", 0)));
                } else {
                    MainService.State state = MainService.state.get();
                    // A missing state counts as DONE, which shows the playlist-update text because
                    // only READING_EPG selects the guide text.
                    if (state == null) state = MainService.State.DONE;
                    showStatus(state == MainService.State.READING_EPG ? getString(R.string.loading_tv_guide) : getString(R.string.updating_playlist));
                }
            } else {
                hideStatus(PlaybackActivity.this);
            }
            // The second part reacts to the finishing broadcasts of the guide and the playlist
            // loads.
            if (Objects.equals(intent.getAction(), "com.model.services.MainService.LoadGuide")) {
                boolean success = intent.getBooleanExtra("success", false);
                if (!success) {
                    Toast.makeText(PlaybackActivity.this, getString(R.string.loading_tv_guide_failed), Toast.LENGTH_LONG).show();
                }
                hideStatus(PlaybackActivity.this);
                int failed = intent.getIntExtra("failed", 0);
                int completed = intent.getIntExtra("completed", 0);
                // Equal counts include 0 and 0, so a finished load with nothing counted still
                // shows the error; failed 2 of completed 5 shows the partial message, and failed 0
                // of completed 5 shows nothing.
                if (failed == completed) {
                    Toast.makeText(PlaybackActivity.this, getString(R.string.epg_error), Toast.LENGTH_LONG).show();
                } else if (failed != 0) {
                    Toast.makeText(PlaybackActivity.this, String.format(getString(R.string.partial_epg_error), failed, completed), Toast.LENGTH_LONG).show();
                }
            } else if (Objects.equals(intent.getAction(), "com.model.services.MainService.LoadList")) {
                boolean success = intent.getBooleanExtra("success", false);
                int parsed = intent.getIntExtra("parsed", 0);
                // commit writes the flag synchronously, so it is on disk before StartupActivity
                // starts; the return skips the partial-error and status handling for this
                // activity, which is finishing.
                if (!success || parsed == 0) {
                    // re-start service
                    PreferenceManager.getDefaultSharedPreferences(PlaybackActivity.this)
                            .edit()
                            .putBoolean("load_lock", true)
                            .commit();
                    Intent next = new Intent(PlaybackActivity.this, StartupActivity.class);
                    startActivity(next);
                    finish();
                    return;
                }
                int failed = intent.getIntExtra("failed", 0);
                int completed = intent.getIntExtra("completed", 0);
                if (failed != 0) {
                    // The first number is the count that loaded: completed 10 with failed 3
                    // reports 7 of 10.
                    Toast.makeText(PlaybackActivity.this, String.format(getString(R.string.partial_playlist_error), completed - failed, completed), Toast.LENGTH_LONG).show();
                }
                // the guide loads next when the activation asks for it
                if (MainApplication.activationResponse == null || !MainApplication.activationResponse.isActive()) {
                    // With no activation response, or an inactive one, the pane is hidden;
                    // otherwise the guide text stays until a LoadGuide broadcast hides it.
                    hideStatus(PlaybackActivity.this);
                } else {
                    showStatus(getString(R.string.loading_tv_guide));
                }
            }
        }
    };

    /**
     * Nothing is written to outState, so the framework stores no view or fragment state. The
     * fragment setup in onCreate therefore runs whenever no fragment was restored.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void onSaveInstanceState(Bundle outState) {
        // no call to super
    }

    /**
     * Clears the EPG loading flag; onUserInteraction posts it five seconds after the latest
     * interaction, so the flag stays raised while the user keeps pressing keys during a service
     * run.
     */
    public final Runnable clearFlagRunnable = () -> EpgLoader.loading.set(false);

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * it posts to the main looper; it runs the startup, flag-clearing and volume-hiding runnables.
     */
    public Handler handler = new Handler();
    /**
     * True only when the launching intent carried a ChannelResponse; onReady consumes it once to
     * restart MainService.
     */
    public boolean hasResponse = false;
    /**
     * Read from the launching intent; onStart shows the activation dialog once and then clears it.
     */
    public boolean needsOnBoarding = false;
    /**
     * Posted from onCreate when the application-wide activation asks for onboarding; if the
     * activity is not resumed when it fires it does nothing and is not posted again.
     */
    public Runnable startupRunnable = () -> {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            startActivity(new Intent(PlaybackActivity.this, StartupActivity.class));
            finish();
        }
    };
    /**
     * Activity-local copy of the response from the intent, separate from
     * MainApplication.activationResponse, which onCreate and the receiver read.
     */
    public ChannelResponse activationResponse;
    /**
     * These three defaults are replaced from the intent in onCreate; onStart uses the message if
     * it is non-empty and otherwise builds a notice from the code and the expiry date.
     */
    public String boardingCode = "";
    public String boardingMessage = "";
    public String boardingExpireDate = "";
    // butter knife
    public Unbinder unbinder;
    // view bindings
    @BindView(R.id.frame)
    public View content;

    @SuppressLint("ApplySharedPref")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Raised here and cleared at the end of onResume, so the flag spans creation up to the
        // first resume that has an intent.
        EpgLoader.loading.set(true);
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, which the framework
        // enforces by throwing if content was already added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemUi();
        // Each time the system bars reappear they are hidden again, but only when ViewHelper
        // reports d-pad navigation; any exception from that check is swallowed.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            try {
                if (ViewHelper.hasDpadNavigation(this)) {
                    hideSystemUi();
                }
            } catch (Exception exp) {
                // ignore
            }
        });
        ViewHelper.applyTvTheme(this);
        setContentView(R.layout.activity_playback);
        // bind views
        unbinder = ButterKnife.bind(this);
        // set keep screen on
        content.setKeepScreenOn(true);
        // has response?
        ChannelResponse response;
        hasResponse = false;
        Intent responseIntent = getIntent();
        if (responseIntent != null) {
            // A response extra is what later lets onReady restart MainService with it.
            response = (ChannelResponse) responseIntent.getSerializableExtra("response");
            if (response != null) {
                hasResponse = true;
                activationResponse = response;
            }
            needsOnBoarding = responseIntent.getBooleanExtra("needs_on_boarding", false);
            boardingCode = responseIntent.getStringExtra("boarding_code");
            boardingMessage = responseIntent.getStringExtra("boarding_message");
            boardingExpireDate = responseIntent.getStringExtra("boarding_expire_date");
        }
        // add fragments
        if (savedInstanceState == null || getSupportFragmentManager().getFragments().isEmpty()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // player
            playerFragment = new PlayerFragment();
            Bundle playerSettings = new Bundle();
            // resize mode from the aspect ratio setting
            int resizeMode = 3;
            if (pref != null) {
                String aspectRatio = pref.getString(getString(R.string.pref_aspectRatio), String.valueOf(0));
                if (aspectRatio != null) {
                    int ratio = Integer.valueOf(aspectRatio);
                    if (ratio == 1) {
                        resizeMode = 0;
                    } else if (ratio == 2) {
                        resizeMode = 4;
                    }
                }
            }
            playerSettings.putInt("RESIZE_MODE", resizeMode);
            int bufferTime = 2500;
            // SharedPreferences.getInt throws ClassCastException if the key holds another type, in
            // which case the 2500 default is kept.
            try {
                bufferTime = pref.getInt(getString(R.string.pref_bufferTime), 2500);
            } catch (Exception exp) {
                // ignore
            }
            playerSettings.putInt("BUFFER_SIZE", bufferTime);
            playerFragment.setArguments(playerSettings);
            // playlist
            playlistFragment = new PlaylistFragment();
            // volume fragment
            volumeFragment = new VolumeFragment();
            // The playlist starts on the saved group name and group index, defaulting to an empty
            // name and index 1.
            Bundle bundle = new Bundle();
            bundle.putString("group", pref.getString("group", ""));
            bundle.putInt("group_position", pref.getInt("group_position", 1));
            playlistFragment.setArguments(bundle);
            // categories
            groupsFragment = new GroupsFragment();
            // add fragments
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // All four fragments share android.R.id.content, so each later one is drawn over the
            // player; hiding the other three leaves only the player visible at start.
            transaction.add(android.R.id.content, playerFragment);
            transaction.add(android.R.id.content, playlistFragment);
            transaction.add(android.R.id.content, groupsFragment);
            transaction.add(android.R.id.content, volumeFragment);
            transaction.hide(playlistFragment);
            transaction.hide(groupsFragment);
            transaction.hide(volumeFragment);
            transaction.commit();
            ChannelResponse r = MainApplication.activationResponse;
            // The delay is five seconds plus the response timeout: timeoutSeconds 10 gives 15000
            // ms before StartupActivity is opened.
            if (r != null && r.showOnboarding) {
                handler.postDelayed(startupRunnable, 5000+(r.timeoutSeconds*1000L));
            }
        }
        optionsVisible = false;
    }

    @Override
    public void onDestroy() {
        // Subscriptions are disposed and the ButterKnife bindings released, and the pending
        // startup jump is removed so it cannot start an activity after this one is gone.
        super.onDestroy();
        // dispose
        disposables.dispose();
        // unbind view bindings
        unbinder.unbind();
        // remove handler callbacks
        if (handler != null) {
            handler.removeCallbacks(startupRunnable);
        }
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void onStart() {
        // Every return to the foreground starts with the playlist hidden and focus on the player.
        super.onStart();
        // hide navigation
        hideSystemUi();
        // hide playlist if it was visible
        if (playlistVisible) hidePlaylist();
        focusPlayer();
        // on boarding
        if (needsOnBoarding) {
            // start dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogDark);
            builder.setCancelable(false);
            // A server-supplied message is rendered as HTML; without one, the dialog lists the
            // activation code and expiry date from the intent.
            if (!TextUtils.isEmpty(boardingMessage)) {
                Spanned message = Html.fromHtml(boardingMessage);
                builder.setMessage(message);
            } else {
                builder.setTitle(getString(R.string.activation_notice_title));
                builder.setMessage(getString(R.string.activation_notice) + "\n\n" +
                        getString(R.string.activation_code) + ": " + boardingCode + "\n" +
                        getString(R.string.expiration_date) + ": " + boardingExpireDate);
            }
            // The confirm button only re-hides the system bars, which the dialog can bring back.
            builder.setNegativeButton(getString(R.string.confirm), (di, which) -> hideSystemUi());
            final AlertDialog dialog = builder.create();
            // block if needed
            if (!isFinishing()) {
                // set on show listener
                dialog.setOnShowListener(dialog1 -> {
                    //noinspection ConstantConditions
                    Button btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    // set focusable
                    btn.setFocusable(true);
                    btn.setFocusableInTouchMode(true);
                    btn.requestFocus();
                });
                final Window window = dialog.getWindow();
                if (window != null) {
                    // show without focus so the system ui flags can be copied first
                    window.setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    );
                    dialog.show();
                    dialog.getWindow().getDecorView().setSystemUiVisibility(
                            getWindow().getDecorView().getSystemUiVisibility()
                    );
                    // Once the activity's visibility flags are copied onto the dialog, the
                    // not-focusable flag is cleared so the confirm button can take focus.
                    dialog.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    );
                }
            }
            // The dialog shows only once per launch; pendingPlayback makes the next onReady
            // restore playback behind it.
            needsOnBoarding = false;
            pendingPlayback = true;
        }
        // check time shift
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // When the time-shift setting changed, the guide loader is reset, the flag is cleared with
        // a synchronous commit, and the app restarts through StartupActivity.
        if (pref.getBoolean("time_shift_changed", false)) {
            // reset
            EpgLoader.reset(this);
            // set false
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putBoolean("time_shift_changed", false)
                    .commit();
            // go startup again
            Intent nextActivity = new Intent(PlaybackActivity.this, StartupActivity.class);
            startActivity(nextActivity);
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A shown dialog is dismissed and dropped so it does not outlive the paused window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // unregister status receiver
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(statusReceiver);
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void onResume() {
        super.onResume();
        hideSystemUi();
        // register status receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.model.services.MainService.LoadList");
        filter.addAction("com.model.services.MainService.LoadGuide");
        filter.addAction("com.model.services.MainService.LoadGuideProgress");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(statusReceiver, filter);
        // get current state
        if (MainService.isRunning()) {
            MainService.State state = MainService.state.get();
            if (state == null) state = MainService.State.DONE;
            showStatus(getString(state == MainService.State.READING_EPG ? R.string.loading_tv_guide : R.string.updating_playlist));
        }
        // check intent
        final Intent intent = getIntent();
        // Without an intent the method returns here, before the loading flag is cleared at the
        // end.
        if (intent == null) return;
        // A playlist_position extra of -1, the default, means no channel was requested.
        final int playlistPosition = intent.getIntExtra("playlist_position", -1);
        final int groupPosition = intent.getIntExtra("group_position", 1);
        // clear intent
        setIntent(null);
        // play channel in intent
        if (playlistPosition != -1 && playlistFragment != null && playerFragment != null) {
            playlistFragment.selectGroup(groupPosition);
            playlistFragment.selectChannel(playlistPosition);
            // refresh playlist
            playlistFragment.refreshChannels(playlistPosition, groupPosition, (position, channel) -> {
                if (position == playlistPosition && channel != null && playlistFragment != null) {
                    onChannelPlayed(channel, playlistPosition, playlistFragment.getCurrentGroup(), playlistFragment.pendingGroupIndex);
                }
            });
        }
        EpgLoader.loading.set(false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any key or touch brings the player controls back.
        if (playerFragment != null && playerFragment.controlView != null) {
            playerFragment.controlView.showControls();
        }
        // While the service runs, each interaction raises the flag and pushes its clearing back:
        // interactions at 0 s and 3 s clear it at 8 s.
        if (MainService.isRunning()) {
            EpgLoader.loading.set(true);
            if (handler != null) {
                handler.removeCallbacks(clearFlagRunnable);
                handler.postDelayed(clearFlagRunnable, 5000L);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideSystemUi();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent runs before the following onResume, so the stored intent is the one onResume
        // reads for a requested channel.
        setIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // key back
        if (ViewHelper.isBackKey(keyCode)) {
            if (playlistVisible) {
                // hide playlist first if visible
                hidePlaylist();
                return true;
            } else {
                // hide controls first if visible
                if (playerFragment != null && playerFragment.controlView != null && playerFragment.controlView.isShowing()) {
                    if (playerFragment.controlView != null) {
                        playerFragment.controlView.hide();
                    }
                    return true;
                }
            }
            // hide options if visible, else show them
            if (optionsVisible) {
                hideOptions();
            } else if (groupsFragment != null) {
                // Opening the options shows the groups fragment and puts focus on the first grid
                // item so the d-pad starts at the top.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.show(groupsFragment);
                transaction.commit();
                // select first option
                GridView gridView = groupsFragment.gridView;
                if (gridView != null) {
                    gridView.requestFocus();
                    gridView.setSelection(0);
                }
                // set options visible
                optionsVisible = true;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys are handled on key down, including auto-repeat, and returning true consumes
        // them so the default volume handling does not run.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            int code = event.getKeyCode();
            switch (code) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // Each press cancels the pending hide and posts it again, so the bar stays up
                    // until three seconds after the last press.
                    handler.removeCallbacks(hideVolumeRunnable);
                    showVolume();
                    handler.postDelayed(hideVolumeRunnable, 3000L);
                    if (volumeFragment != null && volumeFragment.audioManager != null && volumeFragment.volumeBar != null) {
                        try {
                            // The music stream moves one step without sound or vibration, and the
                            // bar shows the resulting index; any failure is ignored and the key is
                            // still consumed.
                            volumeFragment.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            volumeFragment.volumeBar.setProgress(volumeFragment.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                        } catch (Throwable exp) {
                            // ignore
                        }
                    }
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    handler.removeCallbacks(hideVolumeRunnable);
                    showVolume();
                    handler.postDelayed(hideVolumeRunnable, 3000L);
                    if (volumeFragment != null && volumeFragment.audioManager != null && volumeFragment.volumeBar != null) {
                        try {
                            volumeFragment.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            volumeFragment.volumeBar.setProgress(volumeFragment.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                        } catch (Throwable exp) {
                            // ignore
                        }
                    }
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onChannelAction(Channel channel, int playlistIndex) {
        // Returns false with no change for a null channel, while the service is running, or before
        // the playlist fragment exists.
        if (channel == null) return false;
        // is running check
        if (MainService.isRunning()) {
            showStatus("Please wait");
            Toast.makeText(PlaybackActivity.this, "Please wait", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (playlistFragment == null) return false;
        // initialize db
        final AppDatabase db = AppDatabase.getInstance(getApplicationContext());
        // The flag is flipped before persisting so the list redraws at once; the error handler
        // below flips it back.
        channel.favorite = !channel.favorite;
        // check favorites
        boolean inFavoriteGroup = playlistFragment.favoritesGroup != null
                && Objects.equals(playlistFragment.getCurrentGroup(), playlistFragment.favoritesGroup);
        // Removing a favorite while viewing the favorites group moves the selection. With 3 items,
        // index 1 selects 0, index 0 selects the last item 2, and index 2 selects 1; with 1 item,
        // index 0 selects 0.
        if (inFavoriteGroup && !channel.favorite) {
            // removed from the shown favorites: move the selection
            if (playlistIndex == -1) {
                playlistIndex = playlistPosition;
            }
            PlaylistAdapter adapter = playlistFragment.playlistAdapter;
            if (adapter != null && playlistFragment.playlistView != null) {
                int lastPosition = adapter.getItemCount() - 1;
                int previous = Math.max(playlistIndex - 1, 0);
                if (previous < lastPosition) {
                    playlistFragment.playlistView.setSelectedPosition(previous == playlistIndex ? lastPosition : previous, false);
                } else if (lastPosition + 1 > 0) {
                    playlistFragment.playlistView.setSelectedPosition(0, false);
                }
            }
        } else {
            // just update favorite
            if (playlistIndex == -1) {
                playlistIndex = playlistPosition;
            }
            PlaylistAdapter adapter = playlistFragment.playlistAdapter;
            if (adapter != null) {
                adapter.notifyItemChanged(playlistIndex);
            }
        }
        // show toast
        if (channel.favorite) {
            Toast.makeText(PlaybackActivity.this, "Added `" + channel.name + "`", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(PlaybackActivity.this, "Removed `" + channel.name + "`", Toast.LENGTH_SHORT).show();
        }
        // Adding sets the favorite order to one past the highest in the database; removing also
        // drops the channel, keyed by name, from favorites_sync.json. An IOException, including a
        // missing file, skips that step and the database update still runs.
        Disposable disposable = Single.fromCallable(() -> {
                    if (channel.favorite) {
                        channel.favoritePosition = db.channelDao().nextFavoriteOrder() + 1;
                    } else {
                        // remove from synced favorites
                        String key = channel.name;
                        Type type = new FavoritesTypeToken().getType();
                        try (FileInputStream stream = openFileInput("favorites_sync.json")) {
                            Reader reader = new InputStreamReader(stream);
                            HashMap<String, CacheEntry> map = new Gson().fromJson(reader, type);
                            reader.close();
                            map.remove(key);
                            IoHelper.writeFavorites(PlaybackActivity.this, map);
                        } catch (IOException exp) {
                            // ignore
                        }
                    }
                    // update channel
                    return db.channelDao().update(channel);
                }
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((integer) -> {
                }, error -> {
                    // reverse
                    channel.favorite = !channel.favorite;
                    Toast.makeText(PlaybackActivity.this, "Could not add to favorite", Toast.LENGTH_SHORT).show();
                });
        disposables.add(disposable);
        return true;
    }

    @Override
    public void onReady() {
        // A response from the launching intent restarts MainService once, and only when it is not
        // already running; otherwise the response is kept for a later onReady.
        if (hasResponse && activationResponse != null) {
            if (!MainService.isRunning()) {
                stopService(new Intent(this, MainService.class));
                MainService.start(PlaybackActivity.this, activationResponse);
                showStatus(getString(R.string.updating_playlist));
                hasResponse = false;
                activationResponse = null;
            }
        }
        if (playlistFragment == null) return;
        // restore playlist position
        int group = 1;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The group index and then the channel index are restored from preferences, defaulting to
        // group 1 and channel 0.
        group = pref.getInt("group_position", 1);
        playlistFragment.selectGroup(group);
        if (playlistFragment.playlistAdapter != null) {
            playlistFragment.playlistAdapter.setGroupIndex(group);
        }
        // channel position
        playlistPosition = pref.getInt("playlist_position", 0);
        // load channels
        currentChannel = playlistFragment.selectChannel(playlistPosition);
        if (currentChannel == null) {
            // refresh playlist
            playlistFragment.refreshChannels(playlistPosition, group, (position, channel) -> {
                if (currentChannel != null) return;
                currentChannel = channel;
                // restore
                if (pendingPlayback) restorePlayback();
            });
        } else if (pendingPlayback) restorePlayback();
    }

    public void showStatus(String message) {
        // Nothing is shown until the playlist fragment and both of its notification views exist.
        if (playlistFragment == null) return;
        if (playlistFragment.notificationPane != null) {
            TextView notificationMessage = playlistFragment.notificationMessage;
            if (notificationMessage != null) {
                notificationMessage.setText(message);
                playlistFragment.notificationPane.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean isPlaylistVisible() {
        return playlistVisible;
    }

    public final void restoreState(String state) {
        // Decoding runs on a computation thread; Base64.decode throws IllegalArgumentException on
        // bad input, which is turned into a null result.
        Disposable disposable = Single.fromCallable(() -> {
                    byte[] data;
                    try {
                        data = Base64.decode(state, Base64.NO_WRAP);
                    } catch (Exception exp) {
                        return null;
                    }
                    return PlayerFragment.PlaybackState.fromBytes(data);
                }
        )
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((savedState, error) -> {
                    // No saved state, or one that fails to decode, arrives as an error and
                    // leaves savedState null: the channel then plays from the live position.
                    playbackState = savedState;
                    pendingPlayback = true;
                    // If no channel is set yet, the one at playlistPosition is selected; without
                    // one, playback waits for onReady.
                    if (currentChannel == null) {
                        currentChannel = playlistFragment.selectChannel(playlistPosition);
                    }
                    if (currentChannel != null) {
                        restorePlayback();
                    }
                });
        disposables.add(disposable);
    }

    @Override
    public void applyPlayerSettings() {
        // The settings are derived as in onCreate, but passed to the existing player through
        // applySettings instead of its arguments.
        if (playerFragment == null) return;
        // get setting
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Bundle settings = new Bundle();
        // resize mode from the aspect ratio setting
        int resizeMode = 3;
        if (pref != null) {
            String aspectRatio = pref.getString(getString(R.string.pref_aspectRatio), String.valueOf(0));
            if (aspectRatio != null) {
                int ratio = Integer.valueOf(aspectRatio);
                if (ratio == 1) {
                    resizeMode = 0;
                } else if (ratio == 2) {
                    resizeMode = 4;
                }
            }
        }
        settings.putInt("RESIZE_MODE", resizeMode);
        int bufferTime = 2500;
        try {
            bufferTime = pref.getInt(getString(R.string.pref_bufferTime), 2500);
        } catch (Exception exp) {
            // ignore
        }
        settings.putInt("BUFFER_SIZE", bufferTime);
        playerFragment.applySettings(settings);
    }

    @Override
    public void playNextChannel() {
        if (playlistFragment == null) return;
        if (playlistFragment.playlistAdapter != null) {
            // There is no wrap-around: with 5 items and item 4 selected, the next position 5
            // equals the count and nothing happens.
            int position = playlistFragment.selectedChannelPosition + 1;
            if (playlistFragment.playlistAdapter.getItemCount() == position) return;
            Channel channel = playlistFragment.selectChannel(position);
            if (channel != null) {
                playlistFragment.notifyChannelSelected(channel, position, playlistFragment.getCurrentGroup(), playlistFragment.pendingGroupIndex);
            }
        }
    }

    /**
     * Fades the volume fragment out; posted three seconds after the last volume key. A commit that
     * throws, for example after the state was saved, is ignored.
     */
    public Runnable hideVolumeRunnable = () -> {
        // hide volume
        if (volumeFragment != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
                transaction.hide(volumeFragment);
                transaction.commit();
            } catch (Throwable ignored) {
            }
        }
    };

    public final void focusPlayer() {
        // Putting focus on the player's focus layout sends later d-pad keys to the player.
        if (playerFragment == null) return;
        // focus to layout
        if (playerFragment.focusLayout != null) {
            playerFragment.focusLayout.requestFocus();
        }
    }

    public final void showVolume() {
        // check volume fragment
        if (volumeFragment == null) {
            return;
        }
        // commit throws IllegalStateException once the activity state has been saved; the volume
        // bar simply stays hidden then.
        try {
            // show volume bar
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
            transaction.show(volumeFragment);
            transaction.commit();
        } catch (IllegalStateException ignored) {
        }
    }

    public final void restorePlayback() {
        if (playerFragment == null) return;
        // A null playbackState is passed through as is, which is the case after a failed restore.
        playerFragment.pendingState = playbackState;
        playerFragment.play(currentChannel, true);
    }

    public final void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        // flags
        int flags = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // plain immersive mode on d-pad devices, sticky otherwise
        Configuration configuration = this.getResources().getConfiguration();
        // D-pad devices get plain immersive mode and other devices sticky immersive mode.
        boolean hasDpad = configuration != null && configuration.navigation == Configuration.NAVIGATION_DPAD;
        if (hasDpad) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        } else {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        // set flags
        decorView.setSystemUiVisibility(flags);
    }

    public final void hideOptions() {
        if (groupsFragment == null) return;
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(groupsFragment);
            transaction.commit();
            // The menu counts as hidden only after the commit succeeds; a thrown commit leaves
            // optionsVisible true.
            optionsVisible = false;
            // focus to player
            focusPlayer();
        } catch (Throwable ignored) {
        }
    }

    public final void hidePlaylist() {
        // While the service runs, the notification stays up so its progress remains visible.
        if (!MainService.isRunning()) {
            playlistFragment.hideNotification();
        }
        try {
            // hide channel name
            if (playlistFragment != null) {
                playlistFragment.hideChannelName();
            }
            // hide playlist
            FragmentTransaction hideTransaction = getSupportFragmentManager().beginTransaction();
            hideTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
            hideTransaction.hide(playlistFragment);
            hideTransaction.commit();
            playlistVisible = false;
            // sync group selection
            if (playlistFragment != null) {
                // If the highlighted group differs from the pending group index, the group row is
                // scrolled to the pending index and that index is recorded as selected.
                HorizontalLeanbackRecyclerView view = playlistFragment.groupsRecyclerView;
                if (view != null) {
                    int selected = playlistFragment.selectedGroupIndex;
                    if (selected != playlistFragment.pendingGroupIndex) {
                        view.setSelectedPosition(playlistFragment.pendingGroupIndex, true);
                        playlistFragment.selectedGroupIndex = playlistFragment.pendingGroupIndex;
                    }
                }
            }
            // focus player
            focusPlayer();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onChannelBackAction() {
        if (playlistFragment == null) return;
        if (playlistFragment.playlistAdapter != null) {
            // There is no wrap-around: with item 0 selected the position becomes -1 and nothing
            // happens.
            int position = playlistFragment.selectedChannelPosition - 1;
            if (position < 0 || playlistFragment.playlistAdapter.getItemCount() == 0) return;
            Channel channel = playlistFragment.selectChannel(position);
            if (channel != null) {
                playlistFragment.notifyChannelSelected(channel, position, playlistFragment.getCurrentGroup(), playlistFragment.pendingGroupIndex);
            }
        }
    }

    @Override
    public void onMenuSelected(int menu) {
        // hide menu
        hideOptions();
        // Menu indices: 0 opens the guide, 1 search, 2 settings, and 3 stops MainService and
        // closes the activity; any other value only hides the menu.
        if (menu == 0) {
            Intent tvGuide = new Intent(PlaybackActivity.this, EpgActivity.class);
            startActivity(tvGuide);
        } else if (menu == 1) {
            Intent search = new Intent(PlaybackActivity.this, SearchActivity.class);
            startActivity(search);
        } else if (menu == 2) {
            Intent settings = new Intent(PlaybackActivity.this, SettingsActivity.class);
            startActivity(settings);
        } else if (menu == 3) {
            stopService(new Intent(this, MainService.class));
            finish();
        }
    }

    @Override
    public void onChannelPlayed(Channel channel, int playlistIndex, String group, int groupIndex) {
        if (channel == null) return;
        // The channel and index are recorded even when the player fragment does not exist yet.
        currentChannel = channel;
        playlistPosition = playlistIndex;
        if (playerFragment == null) return;
        // Choosing the channel already in the player hides the playlist and updates the favorite
        // icon instead of restarting the stream.
        if (channel.equals(playerFragment.current)) {
            hidePlaylist();
            // check favorite
            if (playerFragment.current != null) {
                if (playerFragment.controlView != null && playerFragment.exoPlayer != null) {
                    // The icon is set only when the channel id differs from lastId; it is set to
                    // favorite exactly when currentId equals the current channel's id, and lastId
                    // is updated so repeated choices skip this.
                    if (playerFragment.lastId != playerFragment.current.id) {
                        boolean isFavorite = playerFragment.currentId != playerFragment.current.id;
                        playerFragment.controlView.setFavorite(!isFavorite);
                    }
                    playerFragment.lastId = playerFragment.current.id;
                }
            }
            return;
        }
        // show channel name
        if (playlistVisible) {
            if (playlistFragment != null) {
                playlistFragment.showChannelName(channel);
            }
        }
        // store position
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // apply saves the position asynchronously; onReady and onCreate read these keys on the
        // next launch.
        pref.edit()
                .putInt("playlist_position", playlistIndex)
                .putString("group", group)
                .putInt("group_position", groupIndex)
                .apply();
        // play url
        playerFragment.play(channel, true);
    }

    public void requestPin(OnPinVerified callback) {
        // check pin
        checkPin(callback, this);
    }

    @Override
    public void showPlaylistPanel() {
        // Toggles the playlist: hide if shown, otherwise show it and focus its list.
        if (playlistVisible) hidePlaylist();
        else {
            // hide navigation
            hideSystemUi();
            try {
                if (!MainService.isRunning()) {
                    playlistFragment.hideNotification();
                }
                // If commit throws after the state was saved, playlistVisible stays false and the
                // panel stays hidden.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
                transaction.show(playlistFragment);
                transaction.commit();
                // focus to view
                ViewGroup viewGroup = playlistFragment.playlistView;
                if (viewGroup != null) viewGroup.requestFocus();
                playlistVisible = true;
            } catch (IllegalStateException ignored) {
            }
        }
    }

    @Override
    public void selectPlaylistItem(final int index) {
        if (playlistFragment == null) return;
        // first load channels
        try {
            // Always switches to group 1 before selecting the index.
            playlistFragment.selectGroup(1);
            playlistFragment.selectChannel(index);
            // The callback plays with the requested index rather than the reported position, and
            // any Throwable from this setup is swallowed.
            PlaylistAdapter.RefreshCallback listener = (position, channel) -> {
                if (playlistFragment == null) return;
                onChannelPlayed(channel, index, playlistFragment.getCurrentGroup(), playlistFragment.pendingGroupIndex);
            };
            PlaylistAdapter adapter = playlistFragment.playlistAdapter;
            if (adapter != null) {
                adapter.refresh(index, 1, listener);
            }
        } catch (Throwable ignored) {
        }
    }

    // on unlock request
    @Override
    public void onUnlockRequested(OnPinVerified callback) {
        requestPin(callback);
    }

    @Override
    public void saveState(PlayerFragment.PlaybackState state) {
        // The state is kept in memory at once and encoded on a computation thread; nothing happens
        // without a current channel or state.
        if (currentChannel == null || state == null) return;
        playbackState = state;
        Disposable disposable = Single.fromCallable(() -> {
            // prepare state
            state.index = currentChannel.index;
            // write
            byte[] bytes = null;
            try {
                Parcel parcel = Parcel.obtain();
                state.writeToParcel(parcel, 0);
                bytes = parcel.marshall();
                parcel.recycle();
            } catch (Throwable ignored) {
            }
            // If marshalling fails an empty string is returned and stored.
            if (bytes == null) return "";
            // marshalled again for the encoded value
            byte[] encoded = null;
            try {
                Parcel parcel = Parcel.obtain();
                state.writeToParcel(parcel, 0);
                encoded = parcel.marshall();
                parcel.recycle();
            } catch (Throwable ignored) {
            }
            return Base64.encodeToString(encoded, Base64.NO_WRAP);
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(encoded -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) // update
                        .edit()
                        .putString("playback_state", encoded)
                        .apply());
        disposables.add(disposable);
    }

    @Override
    public void onFormatChanged(Format format) {
        if (playlistFragment == null) return;
        // A change of stream format hides the channel-name overlay.
        playlistFragment.hideChannelName();
    }

    /**
     * Static so any FragmentActivity can prompt; it works only on the shared LockState singleton
     * and default preferences.
     */
    public static void checkPin(OnPinVerified callback, FragmentActivity activity) {
        if (activity == null) return;
        // With no PIN set yet, the user picks a new one, which is saved as "pin" and runs the
        // callback; verified ends false, so the next check prompts.
        if (LockState.instance().pin == null) {
            // enter new pin
            PinDialogFragment.OnPinEntered listener = (dialog, newPin) -> {
                dialog.dismissAllowingStateLoss();
                // set ref
                LockState.instance().pin = newPin;
                LockState.instance().verified = true;
                // save pin
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                pref.edit()
                        .putString("pin", newPin)
                        .apply();
                // reset
                LockState.instance().pin = newPin;
                LockState.instance().verified = false;
                // run
                callback.run();
            };
            // create dialog
            PinDialogFragment fragment = new PinDialogFragment();
            fragment.listener = listener;
            fragment.setPrompt("Enter new PIN");
            fragment.show(activity.getSupportFragmentManager(), null);
        } else {
            // check verified
            LockState lockState = LockState.instance();
            // A verification is used up on read: after a correct PIN the next checkPin call runs
            // its callback without prompting and clears the flag, so the call after that prompts
            // again.
            boolean verified = lockState.verified;
            lockState.verified = false;
            // verify pin
            if (!verified) {
                // enter enabled pin
                PinDialogFragment.OnPinEntered verifyListener = (dialog, pin) -> {
                    // verify pin
                    if (!Objects.equals(pin, LockState.instance().pin)) {
                        // A wrong PIN keeps the dialog open with a new prompt; the callback runs
                        // only on a match.
                        dialog.setPrompt("Invalid PIN");
                    } else {
                        dialog.dismissAllowingStateLoss();
                        LockState.instance().verified = true;
                        callback.run();
                    }
                };
                // new instance
                PinDialogFragment dialog = new PinDialogFragment();
                dialog.listener = verifyListener;
                dialog.setPrompt("Enter PIN");
                dialog.show(activity.getSupportFragmentManager(), null);
            } else {
                callback.run();
            }
        }
    }

    @Override
    public boolean onChannelActionWithCallback(Channel channelItem, int playlistIndex, PlaylistFragment.ActionCallback callback) {
        // Refuses while the service runs; otherwise returns true at once, and the lock toggle
        // itself happens later in the PIN callback.
        if (channelItem == null || playerFragment == null || playlistFragment == null) return false;
        // is running check
        if (MainService.isRunning()) {
            showStatus("Please wait");
            Toast.makeText(PlaybackActivity.this, "Please wait", Toast.LENGTH_SHORT).show();
            return false;
        }
        // check pin
        requestPin(() -> {
            // As with favorites, the flag flips first, the row redraws, and the database update on
            // an io thread reverses it on error.
            channelItem.locked = !channelItem.locked;
            int position = playlistIndex;
            if (position == -1) {
                position = playlistPosition;
            }
            if (playlistFragment != null) {
                if (playlistFragment.playlistAdapter != null) {
                    playlistFragment.playlistAdapter.notifyItemChanged(position);
                }
            }
            final AppDatabase db = AppDatabase.getInstance(getApplicationContext());
            if (channelItem.locked) {
                Toast.makeText(PlaybackActivity.this, "Locked `" + channelItem.name + "`", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(PlaybackActivity.this, "Unlocked `" + channelItem.name + "`", Toast.LENGTH_SHORT).show();
            }
            Disposable disposable = Single.fromCallable(() -> {
                        // Unlocking also drops the channel, keyed by name, from locked.json; an
                        // IOException skips only that step.
                        if (!channelItem.locked) {
                            // remove from locked list
                            String name = channelItem.name;
                            Type type = new LockedTypeToken().getType();
                            try (FileInputStream stream = openFileInput("locked.json")) {
                                Reader reader = new InputStreamReader(stream);
                                HashMap<String, Integer> lockMap = new Gson().fromJson(reader, type);
                                reader.close();
                                lockMap.remove(name);
                                IoHelper.writeLocked(PlaybackActivity.this, lockMap);
                            } catch (IOException exp) {
                                // ignore
                            }
                        }
                        return db.channelDao().update(channelItem);
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((integer) -> {
                    }, error -> {
                        // reverse
                        channelItem.locked = !channelItem.locked;
                        Toast.makeText(PlaybackActivity.this, "Could not lock channel", Toast.LENGTH_SHORT).show();
                    });
            disposables.add(disposable);
            // set lock icon
            if (playerFragment != null) {
                // The lock icon follows the player's current channel, not necessarily the one just
                // toggled.
                if (playerFragment.controlView != null) {
                    if (playerFragment.current != null) {
                        playerFragment.controlView.setLocked(playerFragment.current.locked);
                        if (ChannelBase.isLocked(playerFragment.current)) {
                            playerFragment.controlView.showLockIcon();
                        } else {
                            playerFragment.controlView.hideLockIcon();
                        }
                    }
                }
                // notify
                if (callback != null) callback.onDone();
            }
        });
        return true;
    }

    @Override
    public boolean onGroupAction(String group, int index, PlaylistFragment.ActionCallback callback) {
        // check pin
        requestPin(() -> {
            LockState lockState = LockState.instance();
            if (lockState.lockedGroups.contains(group)) {
                // unlock
                lockState.lockedGroups.remove(group);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                pref.edit()
                        .putStringSet("locked_groups", lockState.lockedGroups)
                        .apply();
            } else {
                // lock
                lockState.lockedGroups.add(group);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                pref.edit()
                        .putStringSet("locked_groups", lockState.lockedGroups)
                        .apply();
            }
            if (callback != null) callback.onDone();
        });
        return false;
    }

    @Override
    public void onRestoreRequested() {
        // This passes null when no state was ever saved; restoreState then plays without a state.
        restoreState(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("playback_state", null));
    }

    public static void hideStatus(PlaybackActivity activity) {
        // hide notification
        if (activity.playlistFragment != null) {
            // Takes the activity as an argument so the broadcast receiver can call it with the
            // outer instance.
            activity.playlistFragment.hideNotification();
        }
    }

    /** Runs the task on the activity's main thread, if there is an activity. */
    public static void runOnActivity(Runnable runnable, Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }
}
