/*
 * Tests MainService's playlist loading against TestServer: the channels stored, the agent used per
 * URL, and the extras of the first broadcast, which is the load report. Further tests cover
 * failure messages, the one-time migration of favorites.json, and how favorites_sync.json and
 * locked.json keep entries across loads and age out ones no longer seen. rows is static so
 * GuideLoadTest can reuse it.
 */
package com.quateren.www.quateren.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.quateren.www.quateren.MainApplication;
import com.quateren.www.quateren.TestServer;
import com.quateren.www.quateren.model.io.models.ChannelResponse;
import com.quateren.www.quateren.model.io.models.database.AppDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    final TestServer server = new TestServer();
    final Context context = RuntimeEnvironment.getApplication();

    public MainServiceTest() throws Exception {
        server.routes.put("/a.m3u", TestServer.PLAYLIST_A);
        server.routes.put("/b.m3u", TestServer.PLAYLIST_B);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Runs a query on the app database and joins each row's columns with '|'; null columns after
     * the first read as "null", so the first selected column must not be null.
     */
    static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).query(sql, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder(cursor.getString(0));
                for (int i = 1; i < cursor.getColumnCount(); i++) row.append('|').append(cursor.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Replaces a file in the app's private files directory with the given text.
     */
    void write(String file, String text) throws Exception {
        try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(text.getBytes());
        }
    }

    @Test
    public void loadsPlaylistsWithEachUrlsAgent() {
        ChannelResponse response = server.response(false, "/a.m3u", "/b.m3u");
        // A single agent for two URLs: the first is fetched with AgentA, while the second falls
        // back to MainApplication.userAgent.
        response.userAgents = new String[]{"AgentA"};
        Intent report = TestServer.runService(response).get(0);

        // epgId is the tvg-id when one is given and the channel name otherwise; rows follow the
        // playlist order across both files.
        assertEquals(Arrays.asList(
                "News One|http://stream/news1|News|http://logo/news.png|news1",
                "News Two|http://stream/news2|News|null|News Two",
                "Sport One|http://stream/sport1|Sports|null|sport1",
                "Sport Two|http://stream/sport2|Sports|null|Sport Two"),
                rows("SELECT name, url, `group`, logo, epgId FROM channels ORDER BY `index`"));
        assertEquals("AgentA", server.agents.get("/a.m3u"));
        assertEquals(MainApplication.userAgent, server.agents.get("/b.m3u"));
        assertTrue(report.getBooleanExtra("success", false));
        assertEquals(2, report.getIntExtra("completed", -1));
        assertEquals(0, report.getIntExtra("failed", -1));
        // 4 parsed = 2 channels from each playlist.
        assertEquals(4, report.getIntExtra("parsed", -1));
        // After the run, the service must have stopped or reached DONE.
        assertFalse(MainService.isRunning() && MainService.state.get() != MainService.State.DONE);
    }

    @Test
    public void failuresAreReported() {
        // One missing playlist still gives success, with 1 failed and the other playlist's 2
        // channels parsed.
        Intent partial = TestServer.runService(server.response(false, "/a.m3u", "/missing.m3u")).get(0);
        assertTrue(partial.getBooleanExtra("success", false));
        assertEquals(1, partial.getIntExtra("failed", -1));
        assertEquals(2, partial.getIntExtra("parsed", -1));

        Intent http = TestServer.runService(server.response(false, "/missing.m3u")).get(0);
        assertFalse(http.getBooleanExtra("success", true));
        assertEquals("could not load playlist - HTTP 404", http.getStringExtra("error_message"));

        // A URL on port 1 of localhost, where the test expects the connection to fail, must give
        // the IO error message and not an HTTP one.
        ChannelResponse refused = server.response(false);
        refused.playlistUrls = new String[]{"http://localhost:1/x.m3u"};
        assertEquals("could not load playlist - IO error", TestServer.runService(refused).get(0).getStringExtra("error_message"));

        // A header with no entries counts as success, but reports 0 parsed with a warning message.
        server.routes.put("/empty.m3u", "#EXTM3U\n");
        Intent empty = TestServer.runService(server.response(false, "/empty.m3u")).get(0);
        assertTrue(empty.getBooleanExtra("success", false));
        assertEquals(0, empty.getIntExtra("parsed", -1));
        assertEquals("The playlist is empty or may contain invalid entries", empty.getStringExtra("error_message"));
    }

    @Test
    public void oldFavoritesFileIsMigratedOnce() throws Exception {
        // Gone is in no playlist, so only Sport One and News Two become favourites, at their
        // stored positions; the old file is deleted once it has been read.
        write("favorites.json", "{\"Sport One\":{\"key\":\"Sport One\",\"position\":1},"
                + "\"News Two\":{\"key\":\"News Two\",\"position\":2},\"Gone\":{\"key\":\"Gone\",\"position\":3}}");
        TestServer.runService(server.response(false, "/a.m3u", "/b.m3u"));

        assertEquals(Arrays.asList("Sport One|1", "News Two|2"),
                rows("SELECT name, favoritePosition FROM channels WHERE favorite = 1 ORDER BY favoritePosition"));
        assertFalse(context.getFileStreamPath("favorites.json").exists());

        // Unreadable JSON leaves the file in place, so migration is not marked as done.
        write("favorites.json", "{\"Sport One\":");
        TestServer.runService(server.response(false, "/a.m3u", "/b.m3u"));
        assertTrue(context.getFileStreamPath("favorites.json").exists());
    }

    @Test
    public void favoritesAndLocksOutliveReloadsAndAge() throws Exception {
        // Sport Two is present, at position 7, age 3; Gone is absent, at age 49. Locks: News Two
        // is present, and Old and Older are absent at ages 49 and 48.
        write("favorites_sync.json", "{\"Sport Two\":{\"key\":\"Sport Two\",\"position\":7,\"age\":3},"
                + "\"Gone\":{\"key\":\"Gone\",\"position\":1,\"age\":49}}");
        write("locked.json", "{\"News Two\":10,\"Old\":49,\"Older\":48}");
        ChannelResponse response = server.response(false, "/a.m3u", "/b.m3u");
        TestServer.runService(response);

        assertEquals(Arrays.asList("Sport Two|1"), rows("SELECT name, favoritePosition FROM channels WHERE favorite = 1"));
        assertEquals(Arrays.asList("News Two"), rows("SELECT name FROM channels WHERE locked = 1"));
        String favorites = TestServer.read(context, "favorites_sync.json");
        // After one load, Sport Two is renumbered to position 1 and its age reset to 0, while Gone
        // ages from 49 to 50.
        assertTrue(favorites, favorites.contains("\"Sport Two\",\"position\":1,\"age\":0") && favorites.contains("\"age\":50"));
        // News Two resets to 0, Older ages from 48 to 49, and Old reaches 50 and is dropped.
        assertEquals("{\"News Two\":0,\"Older\":49}", TestServer.read(context, "locked.json"));

        // a favourite and a lock set in the app are kept by the next load; what was missed 50 times is dropped
        AppDatabase.getInstance(context).getOpenHelper().getWritableDatabase()
                .execSQL("UPDATE channels SET favorite = 1, favoritePosition = 2 WHERE name = 'News One'");
        TestServer.runService(response);
        assertEquals(Arrays.asList("Sport Two|1", "News One|2"),
                rows("SELECT name, favoritePosition FROM channels WHERE favorite = 1 ORDER BY favoritePosition"));
        assertFalse(TestServer.read(context, "favorites_sync.json").contains("Gone"));
        // Older reaches 50 on this load and is dropped, leaving only News Two.
        assertEquals("{\"News Two\":0}", TestServer.read(context, "locked.json"));
    }
}
