/*
 * Runs one playlist import per queued intent on the IntentService worker thread, using the
 * playlist URLs, user agents and guide flag carried by a ChannelResponse. Parsed channels stream
 * into the channel store in batches, then saved favorites, history and locked keys are matched
 * onto the new rows before finishImport closes the import. Only after that is the outcome
 * reported, and the program guide is loaded last if enabled. Progress is kept in the static
 * running and state fields for polling, and results leave as local broadcasts whose actions end in
 * LoadList, LoadGuide and LoadGuideProgress.
 */
package com.quateren.www.quateren.model.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quateren.www.quateren.MainApplication;
import com.quateren.www.quateren.R;
import com.quateren.www.quateren.model.io.IoHelper;
import com.quateren.www.quateren.model.io.exceptions.HttpException;
import com.quateren.www.quateren.model.io.models.database.AppDatabase;
import com.quateren.www.quateren.ui.components.EpgSeekBarPreference;

import iptv.player.app.common.model.data.batch.Batcher;
import com.quateren.www.quateren.model.io.models.ChannelResponse;
import iptv.player.app.common.model.data.content.store.CacheEntry;
import iptv.player.app.common.model.data.content.store.dao.ChannelStore;
import com.quateren.www.quateren.model.io.models.playlist.channels.Channel;
import iptv.player.app.common.model.data.loader.EpgLoader;
import iptv.player.app.common.model.data.loader.PlaylistParser;
import iptv.player.app.common.model.data.loader.StreamLoader;
import iptv.player.app.common.model.net.http.client.HttpClient;
import app.ui.ViewHelper;

import okhttp3.Request;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.nustaq.serialization.FSTObjectInput;

public class MainService extends IntentService implements PlaylistParser.ParseListener {

    /**
     * Import phases in the order onHandleIntent sets them; NONE is also what onDestroy leaves
     * behind.
     */
    public enum State {
        READING_PLAYLIST, READING_EPG, DONE, NONE
    }

    /**
     * Static so callers can check for an import without a service reference; it is true from the
     * start of onHandleIntent until onDestroy.
     */
    public static final AtomicBoolean running = new AtomicBoolean();

    /**
     * Static flag that onHandleIntent resets to false at the start of each intent.
     */
    public static final AtomicBoolean parsing = new AtomicBoolean();

    /**
     * Current phase, static so screens can poll it while the broadcasts are pending.
     */
    public static final AtomicReference<State> state = new AtomicReference<>();

    public MainService() {
        // IntentService uses this name for its worker thread.
        super("MainService");
    }

    /**
     * The response must be Serializable, because onHandleIntent reads it back with
     * getSerializableExtra under the same "response" key; intents queue on one worker, so imports
     * run one after another.
     */
    public static void start(Context context, ChannelResponse response) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("response", response);
        context.startService(intent);
    }

    @Override
    public void onDestroy() {
        // Reset here because the static fields outlive the service instance.
        running.set(false);
        state.set(State.NONE);
        super.onDestroy();
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onHandleIntent(Intent intent) {
        // Flags are reset before the null check, so a null intent still leaves state at NONE.
        running.set(true);
        parsing.set(false);
        state.set(State.NONE);

        if (intent == null) return;
        ChannelResponse response = (ChannelResponse) intent.getSerializableExtra("response");

        state.set(State.READING_PLAYLIST);

        AppDatabase db = AppDatabase.getInstance(getApplicationContext());
        // Fallback agent for playlists without their own, empty when the application has none.
        String userAgentDef = MainApplication.userAgent;
        if (userAgentDef == null) {
            userAgentDef = "";
        }

        StreamLoader streamLoader = new StreamLoader(new HttpClient ());
        PlaylistParser parser = new PlaylistParser(streamLoader, db.channelStore());
        parser.listener = this;

        String[] m3uEntries = response.playlistUrls;
        if (m3uEntries == null) {
            m3uEntries = new String[0];
        }

        // User agents are padded to one per playlist URL; with three URLs and agents ["A"] the
        // list becomes ["A", def, def], and with no agents it becomes [def, def, def].
        ArrayList<String> userAgentList = new ArrayList<>(Arrays.asList(response.getUserAgents()));
        ArrayList<Request> requestList = new ArrayList<>();

        if (userAgentList.size() == 0)
            userAgentList.add(userAgentDef);
        if (m3uEntries.length > userAgentList.size()) {
            int l = m3uEntries.length - userAgentList.size();
            for (int n = 0; n < l; n++) {
                userAgentList.add(userAgentDef);
            }
        }

        // A URL that the builder rejects is skipped, so requests can be shorter than m3uEntries;
        // agents are still picked by the URL index n, and a null agent falls back to the first
        // one.
        for (int n = 0; n < m3uEntries.length; n++) {
            try {
                Request.Builder builder = new Request.Builder();
                builder.url(m3uEntries[n]);
                String userAgent = userAgentList.get(n) == null ? userAgentList.get(0) : userAgentList.get(n);
                builder.addHeader("User-Agent", userAgent);
                requestList.add(builder.build());
            } catch (Exception e) {
                // invalid playlist entries are skipped
            }
        }

        Request[] requests = requestList.toArray(new Request[0]);
        parser.started = true;
        // parsed channels are saved in batches of 100
        Batcher<Channel> batcher = new Batcher<>(100);
        batcher.consumer = parser::saveBatch;
        StreamLoader loader = parser.streamLoader;
        StreamLoader.LoadResult result = loader.load(this, requests, item -> parser.onParsed(batcher, item));
        // Flushed after load returns so a last partial batch is handed to saveBatch before the
        // store is read below.
        batcher.flush();
        // Favorites, history and locks are only carried over when the load was not aborted; the
        // reporting further down runs either way.
        if (!result.aborted) {
            ChannelStore channels = parser.store;
            boolean favoritesMigrated = false;
            if (ViewHelper.fileExists(this, "favorites.json")) {
                Set<String> favoriteNames;
                boolean favoritesRead = true;
                try {
                    // If reading or saving fails, the empty key set still flows through findByKeys
                    // and update, which then touch no rows.
                    favoriteNames = IoHelper.saveFavorites(this, IoHelper.readOldFavorites(this, channels), 100);
                } catch (Exception e) {
                    favoriteNames = new HashSet<>();
                    favoritesRead = false;
                }

                List<Channel> entries = channels.findByKeys(favoriteNames);
                // Favorite positions are numbered from 1 in the order findByKeys returns the
                // channels.
                int position = 1;
                for (Channel channel : entries) {
                    channel.favoritePosition = position++;
                }
                channels.update(entries);

                // The file is deleted after migration so that the migration runs at most once. It
                // is only reached when findByKeys and update do not throw, and only when the file
                // was read, so a failed read keeps it for the next load.
                if (favoritesRead) {
                    deleteFile("favorites.json");
                    favoritesMigrated = true;
                }
            }
            // the history cache is only applied when no old favorites file was migrated
            if (!favoritesMigrated) {
                Map<String, CacheEntry> cache = new HashMap<>();
                List<CacheEntry> entries = channels.getCacheEntries();
                try {
                    cache = IoHelper.mergeFavorites(this, entries);
                } catch (Exception e) {
                }
                // Matched channels take their cached positions, are sorted with compareByHistory
                // and renumbered without gaps, so cached positions 3, 7 and 9 become 1, 2 and 3.
                if (cache.size() != 0) {
                    List<Channel> channelEntries = channels.findByKeys(cache.keySet());
                    for (Channel entry : channelEntries) {
                        entry.recent = true;
                        entry.historyPosition = cache.get(entry.key).position;
                    }
                    Collections.sort(channelEntries, IoHelper::compareByHistory);
                    int position = 1;
                    for (Channel entry : channelEntries) {
                        entry.historyPosition = position;
                        CacheEntry cEntry = cache.get(entry.key);
                        cEntry.position = position;
                        // Marks the entry as matched so the aging loop below writes it back with
                        // age 0.
                        cEntry.age = -1;
                        position++;
                    }
                    channels.update(channelEntries);
                    // matched entries start over at 0, the others age and are dropped at 50
                    HashMap<String, CacheEntry> cacheOut = new HashMap<>();
                    // The age test runs before the increment on the same object, so an unmatched
                    // entry at 49 is written as 50 and is left out on the next import.
                    for (CacheEntry entry : cache.values()) {
                        if (entry.age < 50) {
                            cacheOut.put(entry.key, entry);
                        }
                        if (entry.age == -1) {
                            entry.age = 0;
                        } else {
                            entry.age++;
                        }
                    }
                    try {
                        // A write failure is ignored; the channel rows were already updated.
                        IoHelper.writeFavorites(this, cacheOut);
                    } catch (IOException e) {
                    }
                }
            }
            channels = parser.store;
            // Locked keys follow the same aging scheme with plain integer ages: matched keys are
            // set to -1 and stored as 0, an unmatched age of 48 is stored as 49, and 49 is
            // dropped.
            List<String> lockedKeys = channels.getLockedKeys();
            Map<String, Integer> blackList = new HashMap<>();
            try {
                blackList = IoHelper.mergeLocked(this, lockedKeys);
            } catch (Exception e) {
            }
            if (blackList.size() != 0) {
                List<Channel> channelEntries = channels.findByKeys(blackList.keySet());
                for (Channel entry : channelEntries) {
                    entry.blacklisted = true;
                    blackList.put(entry.key, -1);
                }
                channels.update(channelEntries);
                HashMap<String, Integer> cacheOut = new HashMap<>();
                for (String key : blackList.keySet()) {
                    Integer age = blackList.get(key);
                    // A null age drops the key from the written map.
                    if (age == null) {
                        continue;
                    } else if (age == -1) {
                        cacheOut.put(key, 0);
                    } else {
                        Integer next = age + 1;
                        if (next < 50) {
                            cacheOut.put(key, next);
                        }
                    }
                }
                try {
                    IoHelper.writeLocked(this, cacheOut);
                } catch (IOException e) {
                }
            }
            // Called only after the favorites, history and lock updates, closing the import for
            // this load.
            parser.store.finishImport();
        }
        // Counts requests, not channels: with 2 requests and 2 errors, or with no requests at all,
        // reportError is sent; with 2 requests and 1 error, reportLoaded is.
        if (result.total - result.getErrors().size() <= 0) {
            PlaylistParser.ParseListener parseListener = parser.listener;
            if (parseListener != null) {
                parseListener.reportError(result.getErrors());
            }
        } else {
            // The channel count comes from the store after the import, so it reflects the rows
            // stored, not the number of parse callbacks.
            int loadedChannels = parser.store.count();
            PlaylistParser.ParseListener parseListener = parser.listener;
            if (parseListener != null) {
                parseListener.reportLoaded(result.total, result.getErrors().size(), loadedChannels);
            }
        }
        if (response.isGuideEnabled()) {
            state.set(State.READING_EPG);
            EpgLoader epgLoader = new EpgLoader();
            epgLoader.progressListener = this::reportGuideProgress;
            // Guide requests use the system http.agent property and fall back to the application
            // agent, which may be null.
            String guideUserAgent = System.getProperty("http.agent");
            if (TextUtils.isEmpty(guideUserAgent)) {
                guideUserAgent = MainApplication.userAgent;
            }

            // Any failure reading the previous guide cache leaves it null, so the guide loads
            // without earlier data.
            EpgLoader.GuideCache previousCache = null;

            FSTObjectInput  in = null;
            try {
                in = new FSTObjectInput(this.getApplicationContext().openFileInput("guide_cache_sig"));
                previousCache = (EpgLoader.GuideCache) in.readObject();
            } catch (FileNotFoundException e){

            } catch (IOException e) {

            } catch (ClassNotFoundException e) {

            } catch (Throwable e) {
                // an unreadable guide cache is ignored
            } finally{
                // Closed in finally so the file stream is released on both the success and failure
                // paths.
                try{
                    if(in!=null)
                        in.close();
                } catch(IOException ex){
                }
            }

            EpgLoader.GuideResult guideResult;
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

                // Newline-separated guide URLs; an empty value gives a result of 0 total and 0
                // failed.
                String xmlUrls = preferences.getString("epg_urls", "");
                long timeShift = 0L;
                try {
                    // The seek bar value is turned into minutes and then milliseconds; any failure
                    // keeps a shift of 0.
                    timeShift = TimeUnit.MINUTES.toMillis(EpgSeekBarPreference.toMinutes(preferences.getInt(getString(R.string.pref_epgTimeShift), EpgSeekBarPreference.NO_SHIFT)));
                } catch (Exception e) {
                }

                epgLoader.timeShift = timeShift;
                if (xmlUrls != null && !"".equals(xmlUrls)) {
                    // each line is "url" or "url|agent=<user agent>"
                    String[] xmlUrlsArray = xmlUrls.split("\n");
                    String[] xmlUserAgents = new String[xmlUrlsArray.length];
                    for (int i = 0; i < xmlUrlsArray.length; i++) {
                        // "u|agent=Foo" gives URL "u" and agent "Foo"; a key other than agent, a
                        // part without "=", or no "|" uses guideUserAgent, and "agent=a=b" keeps
                        // only "a".
                        String[] url = xmlUrlsArray[i].split("\\|");
                        if (url.length > 1) {
                            xmlUrlsArray[i] = url[0];
                            String[] s = url[1].split("=");
                            if (s.length > 1) {
                                if ("agent".equals(s[0])) {
                                    xmlUserAgents[i] = s[1];
                                } else {
                                    xmlUserAgents[i] = guideUserAgent;
                                }
                            } else {
                                xmlUserAgents[i] = guideUserAgent;
                            }
                        } else {
                            xmlUserAgents[i] = guideUserAgent;
                        }
                    }
                    Request[] guideRequests = epgLoader.buildRequests(xmlUrlsArray, xmlUserAgents);
                    EpgLoader.GuideCache guideCache = epgLoader.load(guideRequests, db, this, previousCache);
                    // The cache is written only if at least one request succeeded, so with 3
                    // requests and 3 failures the previous file stays as it was.
                    if (guideCache.failed < guideRequests.length) {
                        try {
                            IoHelper.writeObject(this, guideCache, "guide_cache_sig");
                        } catch (Throwable th) {
                        }
                    }
                    guideResult = new EpgLoader.GuideResult(guideRequests.length, guideCache.failed);
                } else {
                    guideResult = new EpgLoader.GuideResult(0, 0);
                }
            } catch (Throwable e) {
                // Any failure while building or loading the guide is reported as one request that
                // failed.
                guideResult = new EpgLoader.GuideResult(1, 1);
            }
            state.set(State.DONE);
            Intent localIntent = new Intent();
            localIntent.setAction("com.model.services.MainService.LoadGuide");
            // Success means not every request failed; a result of 0 of 0 also reports false.
            localIntent.putExtra("success", !(guideResult.failed == guideResult.total));
            localIntent.putExtra("completed", guideResult.total);
            localIntent.putExtra("failed", guideResult.failed);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
        } else {
            // Without a guide no LoadGuide broadcast is sent; only the state changes.
            state.set(State.DONE);
        }
    }

    public static boolean isRunning() {
        return MainService.running.get();
    }

    @Override
    public void reportError(HashMap<Request, Throwable> throwableMap) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.model.services.MainService.LoadList");
        localIntent.putExtra("success", false);
        if (throwableMap != null && throwableMap.size() > 0) {
            // SocketTimeoutException is an IOException, so it has to be tested before the general
            // IOException case to keep its own message.
            Throwable value = throwableMap.entrySet().iterator().next().getValue();
            localIntent.putExtra("error_message",
                    value instanceof UnknownHostException ? "please check your playlist URL - unknown Host"
                    : value instanceof SocketTimeoutException ? "could not load playlist - request time out"
                    : value instanceof HttpException
                    ? "could not load playlist - HTTP " + ((HttpException) value).getResponse().code
                    : value instanceof IOException ? "could not load playlist - IO error"
                    : "The playlist is empty or may contain invalid entries");
        } else {
            // A null or empty map gives the generic message.
            localIntent.putExtra("error_message",  "unable to load playlist");
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
    }

    @Override
    public void reportLoaded(int loaded, int errors, int parsed) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.model.services.MainService.LoadList");
        localIntent.putExtra("success", true);
        localIntent.putExtra("completed", loaded);
        localIntent.putExtra("failed", errors);
        localIntent.putExtra("parsed", parsed);
        if (parsed == 0) {
            localIntent.putExtra("error_message", "The playlist is empty or may contain invalid entries");
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
    }

    /**
     * Set as the guide loader's progressListener, so each call is forwarded unchanged as a
     * broadcast.
     */
    public void reportGuideProgress(int count) {
        Intent intent = new Intent();
        intent.setAction("com.model.services.MainService.LoadGuideProgress");
        intent.putExtra("count", count);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

}
