/*
 * Fetches XMLTV guides, parses the programmes whose channel matches a guide id stored in the
 * database, and replaces that source's stored rows with them. load fingerprints each response
 * together with the current id list and skips parsing when the fingerprint equals the one in the
 * GuideCache it was given, so the returned cache has to be passed back on the next load. parse
 * shares one running counter with load for progress reports and adds timeShift to each time.
 * buildRequests makes the requests that load takes.
 */
package iptv.player.app.common.model.data.loader;

import android.content.Context;
import android.util.Xml;

import app.iptv.client.core.model.data.source.local.entities.EpgEntry;

import com.quateren.www.quateren.model.io.models.database.AppDatabase;
import com.quateren.www.quateren.model.io.models.database.EpgDao;

import iptv.player.app.common.model.net.http.client.HttpClient;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.xmlpull.v1.XmlPullParser;

/**
 * Loads XMLTV guides into the programmes of the channels they name.
 */
public class EpgLoader {

    /** Set while the screen is busy; the loader then yields between batches. */
    public static final AtomicBoolean loading = new AtomicBoolean();

    public interface ProgressListener {
        void onProgress(int count);
    }

    /** What identifies each loaded guide (URL to digest of content and channels), and how many failed. */
    public static class GuideCache implements Serializable {
        public HashMap<String, String> signatures = new HashMap<>();
        public int failed;
    }

    public static class GuideResult {
        public final int total;
        public final int failed;

        public GuideResult(int total, int failed) {
            this.total = total;
            this.failed = failed;
        }
    }

    /**
     * XMLTV times are fourteen digits from year to second, a space and a numeric zone offset such
     * as +0100; parseMillis turns that into epoch milliseconds with the offset applied.
     */
    private static final DateTimeFormatter TIME = DateTimeFormat.forPattern("yyyyMMddHHmmss Z");

    public ProgressListener progressListener;
    /** Added to every programme time, in milliseconds. */
    public long timeShift;
    public final HttpClient client = new HttpClient();
    /**
     * Counts the programmes parse keeps; it is never reset, so it keeps growing across guides and
     * across load calls on the same loader.
     */
    private int count;

    /** Drops the loaded guide and what identifies it, so the next load parses it again. */
    public static void reset(Context context) {
        context.deleteFile("guide_cache_sig");
        AppDatabase.getInstance(context).epgDao().clear();
    }

    /**
     * urls and agents are paired by index, so agents must be at least as long as urls; a null
     * agent adds no header. An entry the builder rejects is dropped, so the result can be shorter
     * than urls and its indices need not match them.
     */
    public Request[] buildRequests(String[] urls, String[] agents) {
        List<Request> requests = new ArrayList<>();
        for (int i = 0; i < urls.length; i++) {
            try {
                Request.Builder builder = new Request.Builder().url(urls[i].trim());
                if (agents[i] != null) {
                    builder.header("User-Agent", agents[i]);
                }
                requests.add(builder.build());
            } catch (IllegalArgumentException e) {
                // not a URL
            }
        }
        return requests.toArray(new Request[0]);
    }

    /** Loads each guide; one whose content and channels are as in the previous cache keeps its programmes. */
    public GuideCache load(Request[] requests, AppDatabase db, Context context, GuideCache previousCache) {
        GuideCache cache = new GuideCache();
        EpgDao dao = db.epgDao();
        // Read once per load; the set gives parse fast lookups, and the list's text form goes into
        // every digest, so any change to the ids or their order changes every signature and forces
        // a reparse.
        List<String> epgIds = dao.getEpgIds();
        Set<String> ids = new HashSet<>(epgIds);
        // the channels a guide was parsed for are part of what identifies it
        byte[] channels = epgIds.toString().getBytes(StandardCharsets.UTF_8);
        for (Request request : requests) {
            String url = request.url().toString();
            try (Response response = client.execute(request)) {
                byte[] body = response.body().bytes();
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(channels);
                // Hex of SHA-1 over the id list followed by the body, so equal content with equal
                // ids gives an equal string.
                String signature = new BigInteger(1, digest.digest(body)).toString(16);
                // With no previous cache, or with a new or changed signature, the guide is parsed;
                // otherwise its rows from earlier loads stay as they are.
                if (previousCache == null || !signature.equals(previousCache.signatures.get(url))) {
                    List<EpgEntry> entries = parse(body, url, ids);
                    // Delete and insert share one transaction, so a failure in either leaves the
                    // source's old rows in place.
                    db.runInTransaction(() -> {
                        dao.deleteBySource(url);
                        dao.insert(entries);
                    });
                }
                cache.signatures.put(url, signature);
            } catch (Throwable e) {
                cache.failed++;
                if (previousCache != null && previousCache.signatures.containsKey(url)) {
                    cache.signatures.put(url, previousCache.signatures.get(url));
                }
            }
            // Sent after every guide, including failed ones, with the running total.
            if (progressListener != null) progressListener.onProgress(count);
        }
        return cache;
    }

    private List<EpgEntry> parse(byte[] body, String url, Set<String> ids) throws Exception {
        List<EpgEntry> entries = new ArrayList<>();
        HashMap<String, String> aliases = new HashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(body), null);
        // channelId is set only inside a channel element and entry only inside a kept programme,
        // so display-name, title and icon are read only in those contexts.
        String channelId = null;
        EpgEntry entry = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("channel".equals(tag)) {
                    channelId = parser.getAttributeValue(null, "id");
                } else if ("display-name".equals(tag) && channelId != null) {
                    // a guide id that no channel has still matches a channel of that name
                    String name = parser.nextText().trim();
                    // A known id is never aliased, and a later matching display-name overwrites an
                    // earlier one. Example: a guide id "ch7" with display-name "Channel Seven"
                    // makes programmes for "ch7" go to the channel whose id is "Channel Seven".
                    if (!ids.contains(channelId) && ids.contains(name)) aliases.put(channelId, name);
                } else if ("programme".equals(tag)) {
                    String channel = parser.getAttributeValue(null, "channel");
                    if (aliases.containsKey(channel)) channel = aliases.get(channel);
                    // A programme for an unmatched channel leaves entry null, so its title and
                    // icon are ignored and nothing is added.
                    if (ids.contains(channel)) {
                        entry = new EpgEntry();
                        entry.channel = channel;
                        entry.source = url;
                        // A missing or malformed time throws, which ends the whole parse; load
                        // then counts the guide as failed.
                        entry.startMillis = TIME.parseMillis(parser.getAttributeValue(null, "start")) + timeShift;
                        entry.endMillis = TIME.parseMillis(parser.getAttributeValue(null, "stop")) + timeShift;
                    }
                } else if ("title".equals(tag) && entry != null) {
                    entry.title = parser.nextText();
                } else if ("icon".equals(tag) && entry != null) {
                    entry.iconUrl = parser.getAttributeValue(null, "src");
                }
            } else if (event == XmlPullParser.END_TAG) {
                if ("channel".equals(tag)) {
                    channelId = null;
                } else if ("programme".equals(tag) && entry != null) {
                    entries.add(entry);
                    entry = null;
                    // On every hundredth kept programme, progress is reported, and while loading
                    // is set the thread sleeps 10 ms; a thousand programmes thus add about 100 ms
                    // of pauses.
                    if (++count % 100 == 0) {
                        if (progressListener != null) progressListener.onProgress(count);
                        if (loading.get()) Thread.sleep(10);
                    }
                }
            }
        }
        return entries;
    }
}
