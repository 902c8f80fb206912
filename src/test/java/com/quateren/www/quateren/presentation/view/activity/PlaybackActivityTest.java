/*
 * Drives the playback activity through its main features on the four-channel playlist served by
 * PlaybackScreen. The features are the load and guide status reports, restoring and switching
 * channels, back-key and menu navigation, and the volume overlay. The tests also cover favourites
 * and PIN locks, saved state and settings, and the onboarding and time-shift paths. Each test
 * starts the screen with start() or loaded(), then acts through the activity's fragments or by
 * dispatching keys and local broadcasts. Robolectric runs the main looper paused, so the tests
 * idle it after anything that posts work and use await() for results from background work or the
 * test server. Channel position p plays stream /live(p+1).
 */
package com.quateren.www.quateren.presentation.view.activity;

import static com.quateren.www.quateren.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.quateren.www.quateren.R;
import com.quateren.www.quateren.SettingsActivity;
import com.quateren.www.quateren.TestServer;
import com.quateren.www.quateren.model.io.models.database.AppDatabase;
import com.quateren.www.quateren.model.services.MainService;
import com.quateren.www.quateren.presentation.view.fragments.PinDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest extends PlaybackScreen {

    /**
     * Needed only because the PlaybackScreen constructor declares throws Exception.
     */
    public PlaybackActivityTest() throws Exception {
    }

    @Test
    public void statusAndLoadReports() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The response lists one playlist the test server has a route for and one path it has no
        // route for.
        startup.onAnswer("1234", server.response(false, "/list.m3u", "/missing.m3u"));
        // The startup screen passes the response on in the intent it starts, and start() runs that
        // intent as the playback screen.
        PlaybackActivity activity = start(shadowOf(startup).getNextStartedActivity());
        assertEquals("Updating playlist", activity.playlistFragment.notificationMessage.getText().toString());
        // Runs the load the activity started; the second playlist fails, so the toast counts one
        // of two.
        TestServer.runStartedService();
        assertEquals(View.GONE, activity.playlistFragment.notificationPane.getVisibility());
        assertEquals("1 of 2 playlists loaded", ShadowToast.getTextOfLatestToast());

        // The progress message is checked with the service flag set, and the final report with it
        // cleared.
        MainService.running.set(true);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.sendBroadcast(new Intent("com.model.services.MainService.LoadGuideProgress").putExtra("count", 5));
        // LocalBroadcastManager delivers through a handler on the main looper, so the receivers
        // run only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Loading TV guide (5)", activity.playlistFragment.notificationMessage.getText().toString());
        MainService.running.set(false);
        // With completed 2 and failed 2, the screen reports the guide as not loaded rather than
        // giving a partial count.
        broadcasts.sendBroadcast(new Intent("com.model.services.MainService.LoadGuide").putExtra("completed", 2).putExtra("failed", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.playlistFragment.notificationPane.getVisibility());
        assertEquals("The TV guide could not be loaded", ShadowToast.getTextOfLatestToast());

        // When the only playlist fails, the screen goes back to startup and sets load_lock;
        // StartupActivityTest shows that this flag stops an automatic retry there.
        PlaybackActivity failing = start(new Intent(), "/missing.m3u");
        TestServer.runStartedService();
        assertTrue(failing.isFinishing());
        assertEquals(StartupActivity.class.getName(), shadowOf(failing).getNextStartedActivity().getComponent().getClassName());
        assertTrue(preferences.getBoolean("load_lock", false));
    }

    @Test
    public void restoresPositionAndPlaysChosenChannel() {
        // The saved group 1 and row 2 should restore News Two at row 2, whose stream is /live3.
        preferences.edit().putInt("group_position", 1).putInt("playlist_position", 2).commit();
        PlaybackActivity activity = loaded();
        await(() -> activity.currentChannel != null);
        assertEquals("News Two", activity.currentChannel.name);
        assertEquals(2, activity.playlistFragment.selectedChannelPosition);
        await(() -> server.paths.contains("/live3"));

        // With the panel open, playing a different channel keeps it open (checked below), while
        // clicking the channel already playing closes it.
        activity.showPlaylistPanel();
        play(activity, 1);
        // Playing a channel saves its row as playlist_position.
        assertEquals(1, preferences.getInt("playlist_position", -1));
        assertEquals("Sport", activity.playerFragment.current.name);
        assertTrue(activity.playlistVisible);
        activity.playlistFragment.new ChannelClickListener().onItemClick(null, 1);
        assertFalse(activity.playlistVisible);

        // At the last row, next leaves the selection on row 3, and at the first row, back leaves
        // it on 0; only the selection is checked here.
        activity.playlistFragment.selectChannel(3);
        activity.playNextChannel();
        assertEquals(3, activity.playlistFragment.selectedChannelPosition);
        activity.playlistFragment.selectChannel(0);
        activity.onChannelBackAction();
        assertEquals(0, activity.playlistFragment.selectedChannelPosition);
        // Cleared so that the await below sees only requests made by the next step.
        server.paths.clear();
        activity.playlistFragment.selectChannel(1);
        activity.playNextChannel();
        // From row 1 the next channel is row 2, News Two at /live3, and its row is saved too.
        await(() -> server.paths.contains("/live3") && preferences.getInt("playlist_position", -1) == 2);
    }

    /**
     * Sends the down and the up event of one press, then idles the main looper so any work they
     * post has run before the caller asserts.
     */
    static void back(PlaybackActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backKeyAndOptionsMenu() {
        PlaybackActivity activity = loaded();
        activity.showPlaylistPanel();
        // Each back press closes one layer: first the playlist, which leaves the player controls
        // showing, then the controls.
        back(activity);
        assertFalse(activity.playlistVisible);
        assertTrue(activity.playerFragment.controlView.isShowing());
        back(activity);
        assertFalse(activity.playerFragment.controlView.isShowing());
        assertFalse(activity.optionsVisible);
        // With nothing open, the third press opens the options with the groups fragment, and the
        // fourth closes them.
        back(activity);
        assertTrue(activity.optionsVisible);
        assertFalse(activity.groupsFragment.isHidden());
        back(activity);
        assertFalse(activity.optionsVisible);

        // Grid items 0 to 2 open the guide, search and settings screens, in that order.
        Class<?>[] screens = {EpgActivity.class, SearchActivity.class, SettingsActivity.class};
        for (int i = 0; i < 3; i++) {
            activity.groupsFragment.gridView.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Menu item 3 finishes the activity and stops MainService.
        activity.onMenuSelected(3);
        assertTrue(activity.isFinishing());
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void volumeKeysShowOverlayAndChangeVolume() {
        PlaybackActivity activity = loaded();
        AudioManager audio = activity.volumeFragment.audioManager;
        // Starts from a known volume of 3, so that each key's step of one can be checked.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(Looper.getMainLooper()).idle();
        // The overlay is shown only after the looper runs what the key posted.
        assertFalse(activity.volumeFragment.isHidden());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, activity.volumeFragment.volumeBar.getProgress());
        // No idle is needed before this check, because the volume changes during key dispatch.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // idleFor advances the paused looper's clock, so the overlay's three-second hide runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.volumeFragment.isHidden());
    }

    @Test
    public void favoriteFromControlsAndLockWithPin() throws Exception {
        PlaybackActivity activity = loaded();
        play(activity, 1);
        // a reload gives the rows new ids while the player keeps the channel it plays
        TestServer.runService(server.response(false, "/list.m3u"));
        // Favouriting the playing channel marks row 1 in the database as the first favourite, at
        // position 1, even after the reload above.
        activity.playerFragment.controlView.favoriteButton.performClick();
        await(() -> channel(1).favorite);
        assertEquals(1, channel(1).favoritePosition);
        // The test writes the sync file itself, so that removing the favourite can be seen to drop
        // Sport's entry from it.
        try (FileOutputStream out = app.openFileOutput("favorites_sync.json", 0)) {
            out.write("{\"Sport\":{\"key\":\"Sport\"},\"Movies\":{\"key\":\"Movies\"}}".getBytes());
        }
        activity.playerFragment.controlView.favoriteButton.performClick();
        await(() -> !channel(1).favorite);
        assertFalse(TestServer.read(app, "favorites_sync.json").contains("Sport"));
        // While MainService is marked running, the favourite button only shows Please wait.
        MainService.running.set(true);
        activity.playerFragment.controlView.favoriteButton.performClick();
        assertEquals("Please wait", ShadowToast.getTextOfLatestToast());
        MainService.running.set(false);

        // No PIN is stored yet, so locking asks for a new one, which is saved under pin and marks
        // the channel in both the database and the adapter.
        activity.playerFragment.controlView.lockButton.performClick();
        enterPin(activity, "Enter new PIN", "1234");
        await(() -> channel(1).locked && activity.playlistFragment.playlistAdapter.getChannel(1).locked);
        assertEquals("1234", preferences.getString("pin", null));

        // a locked channel plays only after the PIN; a wrong one keeps asking
        play(activity, 3);
        // Movies plays first, so choosing Sport next is a real switch; clearing paths makes the
        // /live2 checks see only requests made after this point.
        server.paths.clear();
        activity.playlistFragment.new ChannelClickListener().onItemClick(null, 1);
        PinDialogFragment dialog = enterPin(activity, "Enter PIN", "0000");
        // A wrong PIN keeps the dialog open, changes its prompt and starts no stream.
        assertEquals("Invalid PIN", dialog.promptView.getText().toString());
        assertFalse(server.paths.contains("/live2"));
        // The retry finds the prompt reading Invalid PIN, and the right PIN plays Sport at /live2.
        enterPin(activity, "Invalid PIN", "1234");
        await(() -> server.paths.contains("/live2"));

        // the correct PIN lets the next protected action through once
        try (FileOutputStream out = app.openFileOutput("locked.json", 0)) {
            // Sport's entry should leave this file when the channel is unlocked, while the Movies
            // entry stays.
            out.write("{\"Sport\":0,\"Movies\":3}".getBytes());
        }
        // Unlocking right after the correct PIN goes through without a PIN dialog.
        activity.playerFragment.controlView.lockButton.performClick();
        await(() -> !channel(1).locked);
        assertEquals("{\"Movies\":3}", TestServer.read(app, "locked.json"));
        // That pass is now spent, so a group action asks for the PIN again; once the PIN is
        // entered, G1 joins locked_groups.
        activity.onGroupAction("G1", 2, null);
        enterPin(activity, "Enter PIN", "1234");
        assertTrue(preferences.getStringSet("locked_groups", null).contains("G1"));
    }

    @Test
    public void stateIsRestoredAndSettingsReachPlayer() {
        // Aspect ratio setting 2 should give the cropping scale mode, and buffer_time 4000 should
        // reach the player's buffer size.
        preferences.edit().putString("aspect_ratio", "2").putInt("buffer_time", 4000).commit();
        PlaybackActivity activity = loaded();
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING, activity.playerFragment.exoPlayer.getVideoScalingMode());
        assertEquals(4000, activity.playerFragment.bufferSize);
        play(activity, 2);
        // Pausing and stopping stores playback_state, which may not be written at once, hence the
        // await before the activity is destroyed.
        controller.pause().stop();
        await(() -> preferences.getString("playback_state", null) != null);
        controller.destroy();

        server.paths.clear();
        // A new screen built on the same preferences plays News Two again.
        PlaybackActivity next = start(new Intent(), "/list.m3u");
        await(() -> server.paths.contains("/live3"));
        assertEquals("News Two", next.playerFragment.current.name);

        // a configuration change builds the screen again
        PlaybackActivity recreated = controller.recreate().get();
        assertTrue(recreated.playerFragment.isAdded() && recreated.playlistFragment.isHidden());
    }

    @Test
    public void onboardingDialogAndTimeShiftRestart() {
        // start(Intent, String...) merges these onboarding extras into the playback intent.
        PlaybackActivity activity = start(new Intent().putExtra("needs_on_boarding", true)
                .putExtra("boarding_code", "C-42").putExtra("boarding_expire_date", "2027-01-01"), "/list.m3u");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Activation code: C-42") && message.contains("Expiration date: 2027-01-01"));
        // pendingPlayback is still set while the onboarding dialog is open.
        assertTrue(activity.pendingPlayback);

        // A changed time shift, with a programme stored, should make the next start clear the
        // guide, reset the flag and return to startup.
        preferences.edit().putBoolean("time_shift_changed", true).commit();
        AppDatabase.getInstance(app).getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO programs (channel, title, startMillis, endMillis) VALUES ('x', 'y', 0, 1)");
        PlaybackActivity shifted = start(new Intent(), "/list.m3u");
        assertTrue(shifted.isFinishing());
        assertEquals(StartupActivity.class.getName(), shadowOf(shifted).getNextStartedActivity().getComponent().getClassName());
        assertFalse(preferences.getBoolean("time_shift_changed", true));
        // An empty result here is taken to mean that the programme row inserted above was deleted.
        assertTrue(AppDatabase.getInstance(app).epgDao().getPrograms(0, 0).isEmpty());
        // The ternary turns a leftover guide_cache_sig file into a failure message that names the
        // cause.
        assertNull(app.getFileStreamPath("guide_cache_sig").exists() ? "cache kept" : null);
    }
}
