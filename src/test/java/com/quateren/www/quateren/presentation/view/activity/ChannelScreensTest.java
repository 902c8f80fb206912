/*
 * Checks the guide and search screens opened over an already loaded playback screen. Each screen
 * lists channels from the four-channel test playlist. Choosing a row hands an intent back that
 * makes the playback screen request that channel's stream. Both tests call loaded() first, because
 * choose() delivers the intent through the controller that loaded() stores.
 */
package com.quateren.www.quateren.presentation.view.activity;

import static com.quateren.www.quateren.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quateren.www.quateren.TestServer;
import com.quateren.www.quateren.model.io.models.database.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelScreensTest extends PlaybackScreen {

    /**
     * Needed only because the PlaybackScreen constructor declares throws Exception; JUnit builds a
     * new instance for each test, so each test gets its own server and playlist.
     */
    public ChannelScreensTest() throws Exception {
    }

    /** Chooses the row, and hands the screen's intent to the playback screen, which plays it. */
    void choose(Activity screen, ListView list, int row, String path) {
        list.performItemClick(null, row, row);
        // The chosen row leaves the screen by starting an activity, and that started intent is the
        // one fed to the playback screen below.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertTrue(screen.isFinishing());
        // Both the guide and the search screen are expected to send group position 1 with the
        // chosen channel.
        assertEquals(1, intent.getIntExtra("group_position", -1));
        // newIntent followed by pause and resume delivers the intent to the playback activity that
        // loaded() built; if no test step called loaded(), controller is still null here.
        controller.newIntent(intent).pause().resume();
        // A channel at playlist position p is served at /live(p+1), so the awaited path names the
        // channel that actually played.
        await(() -> server.paths.contains(path));
    }

    @Test
    public void guideListsProgrammesAndPlaysChosenChannel() {
        loaded();
        TestServer.runFor(1000);
        long now = System.currentTimeMillis();
        // Morning news runs from ten minutes ago to ten minutes ahead, so it is current; Weather
        // starts where it ends and lasts ten more minutes, so it is next.
        AppDatabase.getInstance(app).getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO programs (channel, title, startMillis, endMillis) VALUES ('News One', 'Morning news', ?, ?), ('News One', 'Weather', ?, ?)",
                new Object[]{now - 600_000, now + 600_000, now + 600_000, now + 1200_000});
        EpgActivity guide = Robolectric.buildActivity(EpgActivity.class).setup().get();
        // There is one row per playlist channel, four in all, whether or not a channel has
        // programmes.
        assertEquals(4, guide.list.getAdapter().getCount());
        TextView first = guide.adapter.getView(0, null, guide.list).findViewById(android.R.id.text2);
        // Row 0 is News One; the pattern skips the shown times, which depend on the clock, and
        // needs two spaces before Next.
        assertTrue(first.getText().toString(), first.getText().toString().matches("Now: Morning news \\(.*\\)  Next: Weather \\(.*\\)"));
        TextView second = guide.adapter.getView(1, null, guide.list).findViewById(android.R.id.text2);
        // Sport, at row 1, has no rows in programs.
        assertEquals("No information available", second.getText().toString());
        // Row 2 is News Two, third in the playlist, so its stream is /live3.
        choose(guide, guide.list, 2, "/live3");
    }

    @Test
    public void searchListsMatchesOnlyAndPlaysChosenChannel() {
        loaded();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search.searchText.setText("xyz");
        assertEquals(0, search.adapter.getCount());
        // Lower-case news still finds News One and News Two, in playlist order, so the filter
        // ignores case.
        search.searchText.setText("news");
        assertEquals(2, search.adapter.getCount());
        assertEquals("News Two", search.adapter.getItem(1));
        // Row 1 of the filtered list is News Two, so the stream is /live3, not /live2 as row 1 of
        // the full list would give.
        choose(search, search.list, 1, "/live3");
    }
}
