/*
 * Tests the playlist fragment of a loaded playback screen. It covers group switching and list
 * wrap-around with the D-pad, the programme info pane, and the long-press actions for favourite,
 * lock and group lock. It also covers reordering favourites and the playing-channel banner. The
 * helpers read the adapter's channel names in row order, send keys the way a focused view receives
 * them, open the long-press dialog and fire an action through the dialog's callback. Group
 * contents come from PlaybackScreen's playlist: News One and News Two are in G1, and Sport and
 * Movies are in G0.
 */
package com.quateren.www.quateren.presentation.view.activity;

import static com.quateren.www.quateren.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;


import app.iptv.client.core.hud.dialogs.actions.ActionItem;
import app.iptv.client.core.hud.dialogs.actions.ActionsDialog;

import com.quateren.www.quateren.MainApplication;
import com.quateren.www.quateren.TestServer;
import com.quateren.www.quateren.model.io.models.database.AppDatabase;
import com.quateren.www.quateren.model.io.models.playlist.channels.Channel;
import com.quateren.www.quateren.presentation.view.custom.VerticalLeanbackRecyclerView;
import com.quateren.www.quateren.presentation.view.fragments.PlaylistFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFragmentTest extends PlaybackScreen {

    public PlaylistFragmentTest() throws Exception {
    }

    static List<String> names(PlaylistFragment fragment) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fragment.playlistAdapter.getItemCount(); i++) {
            Channel channel = fragment.playlistAdapter.getChannel(i);
            // A row whose channel is not loaded shows as null, so a partly filled adapter stays
            // visible in the comparisons.
            names.add(channel == null ? null : channel.name);
        }
        return names;
    }

    static void key(PlaylistFragment fragment, int keyCode) {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        // The fragment's key listener gets the event first, and the list handles it only if the
        // listener does not consume it, as in view key dispatch.
        if (!fragment.new ChannelKeyListener().onKey(fragment.playlistView, keyCode, event)) {
            fragment.playlistView.onKeyDown(keyCode, event);
        }
    }

    @Test
    public void groupsRowAndDpadSwitchingAndWrap() {
        PlaylistFragment fragment = loaded().playlistFragment;
        TestServer.runFor(1000);
        assertEquals(4, names(fragment).size());
        await(() -> fragment.groupsAdapter.getItemCount() == 4);
        // Favorites and All channels come first, followed by the playlist's two groups.
        assertEquals("[Favorites, All channels, G1, G0]", fragment.groupsAdapter.differ.getCurrentList().toString());
        // The selection starts on All channels, at index 1.
        fragment.groupsRecyclerView.setSelectedPosition(1, false);

        // Right moves to the next group, G1, and the channel list restarts at row 0.
        key(fragment, KeyEvent.KEYCODE_DPAD_RIGHT);
        await(() -> "[News One, News Two]".equals(names(fragment).toString()));
        assertEquals(0, fragment.playlistView.getSelectedPosition());
        assertEquals("G1", fragment.getCurrentGroup());
        key(fragment, KeyEvent.KEYCODE_DPAD_RIGHT);
        await(() -> "[Sport, Movies]".equals(names(fragment).toString()));
        // Two presses left go back from G0 through G1 to All channels.
        key(fragment, KeyEvent.KEYCODE_DPAD_LEFT);
        key(fragment, KeyEvent.KEYCODE_DPAD_LEFT);
        await(() -> names(fragment).size() == 4);

        VerticalLeanbackRecyclerView list = fragment.playlistView;
        list.setSelectedPosition(0, false);
        // The list wraps: up from row 0 goes to row 3, the last of four, and down from row 3
        // returns to row 0.
        key(fragment, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(3, list.getSelectedPosition());
        key(fragment, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, list.getSelectedPosition());
        key(fragment, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, list.getSelectedPosition());
    }

    @Test
    public void infoPaneShowsProgrammeOfSelectedChannel() {
        // Cleared at the end of this test, and again by tearDown if an assert fails first.
        MainApplication.channelResponse = server.response(false, "/list.m3u");
        PlaylistFragment fragment = loaded().playlistFragment;
        long now = System.currentTimeMillis();
        // The programme runs from half an hour ago to half an hour ahead, so it is 60 minutes long
        // and half of it has passed.
        AppDatabase.getInstance(app).getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO programs (channel, title, startMillis, endMillis) VALUES ('News One', 'Morning news', ?, ?)",
                new Object[]{now - 1800_000, now + 1800_000});
        fragment.playlistView.setSelectedPosition(0, false);
        await(() -> "Morning news".equals(fragment.programTitle.getText().toString()));
        assertTrue(fragment.programHours.getText().toString().endsWith("| 60 Minutes"));
        // Progress is expected at 50 within 1, since 30 of 60 minutes have passed, with room for
        // the time that passes between insert and check.
        assertEquals(50, fragment.programProgress.getProgress(), 1);
        assertEquals(View.VISIBLE, fragment.programInfoPane.getVisibility());
        // the programme's letter tile draws
        Canvas canvas = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        fragment.programIcon.draw(canvas);
        // The tile draws the first letter of the title, M for Morning news.
        assertEquals("M", shadowOf(canvas).getDrawnTextEvent(0).text);

        fragment.playlistView.setSelectedPosition(1, false);
        await(() -> "No information available".equals(fragment.programTitle.getText().toString()));
        // With no programme, placeholders stand in for the hours, and the channel name follows.
        assertEquals("-- - -- | Sport", fragment.programHours.getText().toString());
        MainApplication.channelResponse = null;
    }

    ActionsDialog longPress(PlaylistFragment fragment, int position) {
        // Opens the actions dialog as a long press would, then idles so the dialog is built before
        // it is returned.
        fragment.playlistView.longClickListener.onItemLongClick(null, position);
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.actionsDialog;
    }

    void choose(ActionsDialog dialog, ActionItem.Type type) {
        for (int i = 0; i < dialog.items.size(); i++) {
            // The callback fires for every item of the given type, with the dialog's position and
            // channel, so a type listed twice would fire twice.
            if (dialog.items.get(i).type == type) dialog.callback.onAction(i, dialog.items.get(i), dialog.position, dialog.channel);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressActionsToggleFavoriteLockAndGroupLock() {
        PlaybackActivity activity = loaded();
        PlaylistFragment fragment = activity.playlistFragment;
        ActionsDialog dialog = longPress(fragment, 1);
        // A channel in All channels offers two actions; item 0 is the favourite action, and the
        // same dialog object shows it as checked after the choice.
        assertEquals(2, dialog.items.size());
        choose(dialog, ActionItem.Type.Favorite);
        await(() -> channel(1).favorite);
        assertTrue(dialog.items.get(0).checked);

        choose(longPress(fragment, 1), ActionItem.Type.Lock);
        // No PIN exists yet, so the lock asks for a new one.
        enterPin(activity, "Enter new PIN", "1234");
        await(() -> channel(1).locked);

        // Group row 3 is G0, which holds Sport and Movies.
        fragment.groupsRecyclerView.setSelectedPosition(3, false);
        await(() -> "G0".equals(fragment.getCurrentGroup()) && names(fragment).size() == 2);
        ActionsDialog group = longPress(fragment, 0);
        choose(group, ActionItem.Type.GroupLock);
        // A PIN now exists, so the group lock asks for it rather than for a new one.
        enterPin(activity, "Enter PIN", "1234");
        assertTrue(preferences.getStringSet("locked_groups", null).contains("G0"));
    }

    @Test
    public void moveInFavoritesStoresNewOrder() {
        PlaylistFragment fragment = loaded().playlistFragment;
        // Marks the rows with index 0 to 2 as favourites in playlist order: News One at position
        // 1, Sport at 2 and News Two at 3.
        AppDatabase.getInstance(app).getOpenHelper().getWritableDatabase().execSQL(
                "UPDATE channels SET favorite = 1, favoritePosition = `index` + 1 WHERE `index` < 3");
        fragment.groupsRecyclerView.setSelectedPosition(0, false);
        await(() -> "[News One, Sport, News Two]".equals(names(fragment).toString()));

        fragment.playlistView.setSelectedPosition(0, false);
        choose(longPress(fragment, 0), ActionItem.Type.MoveChannel);
        assertTrue(fragment.playlistView.isInMoveMode());
        // Two presses down carry News One from row 0 to row 2; the center key's up event then
        // drops it and leaves move mode.
        fragment.playlistView.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        fragment.playlistView.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        fragment.playlistView.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(fragment.playlistView.isInMoveMode());
        // The list then shows News One last, after Sport and News Two.
        await(() -> "[Sport, News Two, News One]".equals(names(fragment).toString()));
    }

    @Test
    public void channelNameShowsForThreeSeconds() {
        PlaylistFragment fragment = loaded().playlistFragment;
        fragment.showChannelName(channel(2));
        assertEquals(View.VISIBLE, fragment.channelPlaying.getVisibility());
        assertEquals("News Two", fragment.channelPlaying.getText().toString());
        // The banner hides after three seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, fragment.channelPlaying.getVisibility());
    }
}
