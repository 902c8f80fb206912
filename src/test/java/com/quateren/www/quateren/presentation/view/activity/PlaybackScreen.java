/*
 * Base class for the playback tests. Each instance starts a TestServer that serves a four-channel
 * M3U playlist at /list.m3u. Its helpers start PlaybackActivity with an activation response, load
 * the channels, play a row, read a channel from the database and answer the PIN dialog.
 * start(Intent) stores the activity's controller, which subclasses use to pause, stop, re-intent
 * or recreate the screen, so those calls act on the screen started last. tearDown closes the
 * server and clears static state that a test may have set, since static fields are not reset
 * between tests.
 */
package com.quateren.www.quateren.presentation.view.activity;

import static com.quateren.www.quateren.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.quateren.www.quateren.MainApplication;
import com.quateren.www.quateren.R;
import com.quateren.www.quateren.TestServer;
import com.quateren.www.quateren.model.io.models.ChannelResponse;
import com.quateren.www.quateren.model.io.models.database.AppDatabase;
import com.quateren.www.quateren.model.io.models.playlist.channels.Channel;
import com.quateren.www.quateren.model.services.MainService;
import com.quateren.www.quateren.presentation.view.fragments.PinDialogFragment;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/** The playback screen started as after an activation, on a local playlist of four channels. */
public abstract class PlaybackScreen {

    /**
     * Names in playlist order; the channel at index i is served at /live(i+1).
     */
    public static final String[] NAMES = {"News One", "Sport", "News Two", "Movies"};

    public final TestServer server = new TestServer();
    public final Application app = RuntimeEnvironment.getApplication();
    public final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    ActivityController<PlaybackActivity> controller;

    public PlaybackScreen() throws Exception {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        for (int i = 1; i <= 4; i++) {
            // i % 2 gives odd entries group G1 and even entries G0, so News One and News Two are
            // in G1, and Sport and Movies are in G0.
            playlist.append("#EXTINF:-1 group-title=\"G").append(i % 2).append("\",").append(NAMES[i - 1]).append('\n')
                    .append(server.url("/live" + i)).append('\n');
        }
        server.routes.put("/list.m3u", playlist.toString());
    }

    @After
    public void tearDown() {
        server.close();
        MainService.running.set(false);
        // Both static responses are cleared, so that a later test does not start with one set
        // here.
        MainApplication.activationResponse = MainApplication.channelResponse = null;
    }

    /** Starts the screen as an activation does, with the playlists at these paths. */
    public PlaybackActivity start(Intent extras, String... paths) {
        // putExtras runs after the response is put, so an extra with the key response in extras
        // would replace it.
        ChannelResponse response = server.response(false, paths);
        return start(new Intent(app, PlaybackActivity.class).putExtra("response", response).putExtras(extras));
    }

    public PlaybackActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible before returning.
        controller = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
        PlaybackActivity activity = controller.get();
        // Returns once the activity has consumed its response or is finishing, as happens when its
        // only playlist fails.
        await(() -> !activity.hasResponse || activity.isFinishing());
        return activity;
    }

    /** Starts the screen and loads the four channels. */
    public PlaybackActivity loaded() {
        PlaybackActivity activity = start(new Intent(), "/list.m3u");
        // Runs the loading service the activity started, so the channels reach the database and
        // the adapter.
        TestServer.runStartedService();
        // A channel at row 3 means all four channels are in the adapter.
        await(() -> activity.playlistFragment.playlistAdapter.getChannel(3) != null);
        return activity;
    }

    public void play(PlaybackActivity activity, int position) {
        // Clicks the row as the playlist does, then waits for the request for that row's stream,
        // so position 2 waits for /live3.
        activity.playlistFragment.new ChannelClickListener().onItemClick(null, position);
        await(() -> server.paths.contains("/live" + (position + 1)));
    }

    public Channel channel(int index) {
        // Rows are read fresh on each call, because reloads and edits in the tests change them.
        return AppDatabase.getInstance(app).channelDao().allChannels().get(index);
    }

    public PinDialogFragment enterPin(PlaybackActivity activity, String prompt, String pin) {
        // Idling first lets a PIN dialog shown by posted work be added before the search.
        shadowOf(Looper.getMainLooper()).idle();
        PinDialogFragment dialog = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The last added PinDialogFragment is used; if none is added, dialog stays null and
            // the prompt check throws a NullPointerException.
            if (fragment instanceof PinDialogFragment && fragment.isAdded()) dialog = (PinDialogFragment) fragment;
        }
        assertEquals(prompt, dialog.promptView.getText().toString());
        dialog.pinInput.setText(pin);
        dialog.getDialog().findViewById(R.id.pin_ok).performClick();
        // Idles again so that the result of the OK click, such as a stream start or a new prompt,
        // is in place before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
