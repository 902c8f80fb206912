/*
 * Keeps the channel keys of favourites and locks in JSON files in the app's private storage, reads
 * and writes them through one Gson instance, and builds HTTP clients. Each reader returns a
 * mutable map that is empty when the file is missing or holds no JSON value. Callers can merge
 * into that map and write it back with the matching writer, which replaces the file whole.
 */
package com.quateren.www.quateren.model.io;

import android.content.Context;

import app.ui.Tls12SocketFactory;

import com.google.gson.Gson;
import com.quateren.www.quateren.model.io.cache.FavoritesTypeToken;
import com.quateren.www.quateren.model.io.cache.LockedTypeToken;
import com.quateren.www.quateren.model.io.models.playlist.channels.Channel;

import iptv.player.app.common.model.data.content.store.CacheEntry;
import iptv.player.app.common.model.data.content.store.dao.ChannelStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.nustaq.serialization.FSTObjectOutput;

/**
 * File and network helpers of the app: the favourites cache (favorites_sync.json), the locked
 * channels (locked.json), the favourites of an earlier version (favorites.json) and FST files.
 */
public class IoHelper {

    private static final Gson GSON = new Gson();

    /** A client builder whose TLS sockets also enable TLS 1.2. */
    public static OkHttpClient.Builder newClientBuilder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try {
            // Trust decisions stay with the platform's default trust store, which init loads when
            // given a null KeyStore; only the socket factory is wrapped.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            TrustManager[] managers = factory.getTrustManagers();
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, managers, null);
            builder.sslSocketFactory(new Tls12SocketFactory(context.getSocketFactory()), (X509TrustManager) managers[0]);
        } catch (Exception e) {
            // the platform's default sockets are kept
        }
        return builder;
    }

    /** The names in favorites.json, in their order, that the imported channels have. */
    public static List<String> readOldFavorites(Context context, ChannelStore store) throws IOException {
        // A missing favorites.json gives an empty list.
        List<CacheEntry> entries = new ArrayList<>(IoHelper.<CacheEntry>read(context, "favorites.json", new FavoritesTypeToken().getType()).values());
        // The positions decide the order, not the map's iteration order: entries at positions 3, 1
        // and 2 come out as 1, 2, 3.
        entries.sort((first, second) -> Integer.compare(first.position, second.position));
        List<String> names = new ArrayList<>();
        for (CacheEntry entry : entries) names.add(entry.key);
        Set<String> present = new HashSet<>();
        for (Channel channel : store.findByKeys(names)) present.add(channel.key);
        // Keys with no channel in the store are dropped, and the sorted order is kept.
        names.retainAll(present);
        return names;
    }

    /** Keeps the first limit names as the favourites cache and returns them in order. */
    public static Set<String> saveFavorites(Context context, List<String> names, int limit) throws IOException {
        Set<String> keys = new LinkedHashSet<>();
        HashMap<String, CacheEntry> cache = new HashMap<>();
        for (String name : names) {
            // Stops once limit distinct names are kept; with a limit of 0 nothing is kept and an
            // empty map is written.
            if (keys.size() == limit) break;
            // A duplicate is skipped without taking a place, so the positions stay consecutive.
            if (!keys.add(name)) continue;
            CacheEntry entry = new CacheEntry();
            entry.key = name;
            // Positions start at 1: the names a, b, a, c with limit 2 give a at 1 and b at 2.
            entry.position = keys.size();
            cache.put(name, entry);
        }
        writeFavorites(context, cache);
        return keys;
    }

    /** The favourites cache with the given favourites of the previous load put in. */
    public static Map<String, CacheEntry> mergeFavorites(Context context, List<CacheEntry> entries) throws IOException {
        HashMap<String, CacheEntry> cache = read(context, "favorites_sync.json", new FavoritesTypeToken().getType());
        // Entries from the previous load replace cached entries with the same key.
        for (CacheEntry entry : entries) cache.put(entry.key, entry);
        return cache;
    }

    public static void writeFavorites(Context context, HashMap<String, CacheEntry> cache) throws IOException {
        write(context, "favorites_sync.json", cache);
    }

    /** The locked channels' file with the given keys added at age 0. */
    public static Map<String, Integer> mergeLocked(Context context, List<String> keys) throws IOException {
        HashMap<String, Integer> locked = read(context, "locked.json", new LockedTypeToken().getType());
        // Keys already in the file keep their count; new keys start at 0.
        for (String key : keys) locked.putIfAbsent(key, 0);
        return locked;
    }

    public static void writeLocked(Context context, HashMap<String, Integer> locked) throws IOException {
        write(context, "locked.json", locked);
    }

    /** Writes the object with FST to the named private file. */
    public static void writeObject(Context context, Serializable value, String name) throws IOException {
        try (FileOutputStream stream = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            FSTObjectOutput out = new FSTObjectOutput(stream);
            out.writeObject(value);
            // Flushed so the serializer's buffered bytes reach the stream before it is closed.
            out.flush();
        }
    }

    /** Orders channels by their favourites cache position. */
    public static int compareByHistory(Channel first, Channel second) {
        // Ascending, so the lowest historyPosition comes first.
        return Integer.compare(first.historyPosition, second.historyPosition);
    }

    private static <T> HashMap<String, T> read(Context context, String file, Type type) throws IOException {
        // A missing file reads as an empty map rather than as an error.
        if (!context.getFileStreamPath(file).exists()) return new HashMap<>();
        try (Reader reader = new InputStreamReader(context.openFileInput(file), StandardCharsets.UTF_8)) {
            HashMap<String, T> map = GSON.fromJson(reader, type);
            // Gson gives null for an empty file, and that also becomes an empty map.
            return map == null ? new HashMap<>() : map;
        }
    }

    private static void write(Context context, String file, Object value) throws IOException {
        // MODE_PRIVATE replaces the file's content, so each write stores the whole map.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            GSON.toJson(value, writer);
        }
    }
}
