/*
 * Tests MainService's programme-guide loading. The constructor serves both playlists and two XMLTV
 * guides, and stores the guide URLs in the epg_urls preference, one per line, the second with an
 * agent suffix. load runs the service with the guide enabled, and report takes the last broadcast
 * as the run's summary. The tests check the programmes table, the agent used per URL, the progress
 * and summary broadcasts, failure counts, the guide_cache_sig file, the time shift and re-use of
 * unchanged guides.
 */
package com.quateren.www.quateren.model.services;

import static com.quateren.www.quateren.model.services.MainServiceTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quateren.www.quateren.MainApplication;
import com.quateren.www.quateren.TestServer;
import com.quateren.www.quateren.model.io.models.database.AppDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuideLoadTest {

    static final long TEN = 1797588000000L; // 2026-12-18 10:00 UTC
    /**
     * GUIDE_1 has one programme for news1, which matches a tvg-id in PLAYLIST_A, and one for a
     * channel id that no playlist carries, which must not be stored.
     */
    static final String GUIDE_1 = "<tv><channel id=\"news1\"><display-name>News One</display-name></channel>"
            + "<programme start=\"20261218100000 +0000\" stop=\"20261218110000 +0000\" channel=\"news1\">"
            + "<title>News at ten</title><icon src=\"http://logo/ten.png\"/></programme>"
            + "<programme start=\"20261218100000 +0000\" stop=\"20261218110000 +0000\" channel=\"nobody\"><title>X</title></programme></tv>";
    /**
     * Channel s2 matches no tvg-id; it is expected to map to Sport Two by display name. Its times
     * are in +0100, so they fall at the same instant as TEN.
     */
    static final String GUIDE_2 = "<tv><channel id=\"s2\"><display-name>Sport Two</display-name></channel>"
            + "<programme start=\"20261218110000 +0100\" stop=\"20261218120000 +0100\" channel=\"s2\"><title>Match</title></programme></tv>";

    final TestServer server = new TestServer();
    final Context context = RuntimeEnvironment.getApplication();

    public GuideLoadTest() throws Exception {
        server.routes.put("/a.m3u", TestServer.PLAYLIST_A);
        server.routes.put("/b.m3u", TestServer.PLAYLIST_B);
        server.routes.put("/g1.xml", GUIDE_1);
        server.routes.put("/g2.xml", GUIDE_2);
        // Only the second URL carries an agent suffix; the first is fetched with
        // MainApplication.userAgent.
        guideUrls(server.url("/g1.xml") + "\n" + server.url("/g2.xml") + "|agent=GuideAgent");
    }

    @After
    public void tearDown() {
        server.close();
    }

    void guideUrls(String urls) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("epg_urls", urls).commit();
    }

    List<Intent> load() {
        return TestServer.runService(server.response(true, "/a.m3u", "/b.m3u"));
    }

    Intent report(List<Intent> broadcasts) {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void guideLandsForItsChannelsWithEachUrlsAgent() {
        List<Intent> broadcasts = load();

        // news1's row keeps its guide id as channel, while the s2 programme is stored under the
        // name Sport Two; a missing icon reads as "null". Both last one hour.
        assertEquals(Arrays.asList("news1|News at ten|http://logo/ten.png|" + TEN + "|" + (TEN + 3600000),
                "Sport Two|Match|null|" + TEN + "|" + (TEN + 3600000)),
                rows("SELECT channel, title, iconUrl, startMillis, endMillis FROM programs ORDER BY source"));
        assertEquals("GuideAgent", server.agents.get("/g2.xml"));
        assertEquals(MainApplication.userAgent, server.agents.get("/g1.xml"));
        assertEquals("com.model.services.MainService.LoadGuideProgress", broadcasts.get(1).getAction());
        // The third broadcast carries a count extra of 2.
        assertEquals(2, broadcasts.get(2).getIntExtra("count", -1));
        Intent done = report(broadcasts);
        assertEquals("com.model.services.MainService.LoadGuide", done.getAction());
        assertTrue(done.getBooleanExtra("success", false));
        assertEquals(2, done.getIntExtra("completed", -1));
        assertEquals(0, done.getIntExtra("failed", -1));
    }

    @Test
    public void failuresAndTheCacheFile() throws Exception {
        // With g2 unrouted, its fetch gets a 404; one failure out of two still counts as success.
        server.routes.remove("/g2.xml");
        Intent partial = report(load());
        assertTrue(partial.getBooleanExtra("success", false));
        assertEquals(1, partial.getIntExtra("failed", -1));
        // The cache file as written by the partly successful run, used to compare against the next
        // run.
        byte[] cache = Files.readAllBytes(context.getFileStreamPath("guide_cache_sig").toPath());

        server.routes.remove("/g1.xml");
        Intent failed = report(load());
        assertFalse(failed.getBooleanExtra("success", true));
        assertEquals(2, failed.getIntExtra("failed", -1));
        // A run in which every guide fails must leave guide_cache_sig byte for byte as it was.
        assertArrayEquals(cache, Files.readAllBytes(context.getFileStreamPath("guide_cache_sig").toPath()));

        // With no guide URLs the summary reports failure, with nothing completed and nothing
        // failed.
        guideUrls("");
        Intent none = report(load());
        assertFalse(none.getBooleanExtra("success", true));
        assertEquals(0, none.getIntExtra("completed", -1));
        assertEquals(0, none.getIntExtra("failed", -1));
    }

    @Test
    public void timeShiftMovesProgrammes() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("epg_time_shift", 660).commit();
        load();
        // With the shift preference set, news1's programme starts one hour after TEN.
        assertEquals(Arrays.asList(String.valueOf(TEN + 3600000)), rows("SELECT startMillis FROM programs WHERE channel = 'news1'"));
    }

    @Test
    public void unchangedGuideIsNotParsedAgain() {
        // Only playlist A is loaded, so Match has no channel and only News at ten is stored.
        TestServer.runService(server.response(true, "/a.m3u"));
        assertEquals(Arrays.asList("News at ten"), rows("SELECT title FROM programs"));
        // a channel that joins the playlist gets its programmes from the unchanged guide
        load();
        assertEquals(Arrays.asList("News at ten", "Match"), rows("SELECT title FROM programs ORDER BY source"));
        // Overwriting every title shows whether a later load rewrites rows: an unchanged guide
        // must leave "kept" in place.
        AppDatabase.getInstance(context).getOpenHelper().getWritableDatabase().execSQL("UPDATE programs SET title = 'kept'");
        load();
        assertEquals(Arrays.asList("kept", "kept"), rows("SELECT title FROM programs"));

        // Changing GUIDE_1 makes that guide load again, while GUIDE_2's row keeps its edited
        // title.
        server.routes.put("/g1.xml", GUIDE_1.replace("News at ten", "Late news"));
        load();
        assertEquals(Arrays.asList("Late news", "kept"), rows("SELECT title FROM programs ORDER BY source"));
    }
}
