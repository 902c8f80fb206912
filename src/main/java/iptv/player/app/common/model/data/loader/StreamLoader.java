/*
 * Fetches M3U playlists one request at a time and turns each #EXTINF line plus the URL line after
 * it into a Channel passed to the callback. Failed requests are collected by request instead of
 * stopping the load.
 */
package iptv.player.app.common.model.data.loader;

import android.content.Context;

import com.quateren.www.quateren.model.io.models.playlist.channels.Channel;

import iptv.player.app.common.model.net.http.client.HttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches M3U playlists and hands each channel entry to a callback.
 */
public class StreamLoader {

    public interface ItemCallback {
        void onItem(Channel channel);
    }

    public static class LoadResult {
        /**
         * Set when an interrupt stops the loop; total still holds the number of requests, not the
         * number tried.
         */
        public boolean aborted;
        public int total;
        private final HashMap<Request, Throwable> errors = new HashMap<>();

        public HashMap<Request, Throwable> getErrors() {
            return errors;
        }
    }

    /**
     * Matches key="value" pairs, with hyphens allowed in the key; a value cannot contain a double
     * quote.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    public final HttpClient client;

    public StreamLoader(HttpClient client) {
        this.client = client;
    }

    /** Loads each request in turn; a thread interrupt aborts the load. */
    public LoadResult load(Context context, Request[] requests, ItemCallback callback) {
        LoadResult result = new LoadResult();
        result.total = requests.length;
        for (Request request : requests) {
            // Checked only between requests, so an interrupt takes effect after the current
            // playlist is finished.
            if (Thread.currentThread().isInterrupted()) {
                result.aborted = true;
                break;
            }
            try (Response response = client.execute(request)) {
                parse(new BufferedReader(response.body().charStream()), callback);
            } catch (Throwable e) {
                // Channels already passed to the callback before a failure in the same playlist
                // stay passed.
                result.errors.put(request, e);
            }
        }
        return result;
    }

    /** Reads "#EXTINF:-1 tvg-id=.. tvg-logo=.. group-title=..,Name" lines, each followed by its URL. */
    public void parse(BufferedReader reader, ItemCallback callback) throws IOException {
        Channel channel = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                channel = new Channel();
                HashMap<String, String> attributes = new HashMap<>();
                Matcher matcher = ATTRIBUTE.matcher(line);
                while (matcher.find()) {
                    attributes.put(matcher.group(1), matcher.group(2));
                }
                // The name is the text after the last comma: from #EXTINF:-1 tvg-id="a1"
                // group-title="News",Main you get name and key "Main", group "News", no logo and
                // epgId "a1".
                channel.name = line.substring(line.lastIndexOf(',') + 1).trim();
                channel.key = channel.name;
                channel.group = attributes.containsKey("group-title") ? attributes.get("group-title") : "";
                channel.logo = attributes.get("tvg-logo");
                String id = attributes.get("tvg-id");
                // A missing or empty tvg-id falls back to the channel name.
                channel.epgId = id == null || id.isEmpty() ? channel.name : id;
            } else if (channel != null && !line.isEmpty() && !line.startsWith("#")) {
                channel.url = line;
                callback.onItem(channel);
                channel = null;
            }
        }
    }
}
