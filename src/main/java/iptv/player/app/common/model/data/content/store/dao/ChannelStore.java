package iptv.player.app.common.model.data.content.store.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.quateren.www.quateren.model.io.models.playlist.channels.Channel;

import iptv.player.app.common.model.data.content.store.CacheEntry;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The import side of the channel table: new rows stay pending until finishImport replaces the
 * old ones with them.
 */
@Dao
public abstract class ChannelStore {

    @Insert
    public abstract void insert(List<Channel> channels);

    @Query("DELETE FROM channels WHERE pending = 1")
    public abstract void deletePending();

    /** The imported channels of these keys, in the keys' order, then in playlist order. */
    public List<Channel> findByKeys(Collection<String> keys) {
        Map<String, Integer> order = new HashMap<>();
        for (String key : keys) order.putIfAbsent(key, order.size());
        List<Channel> channels = find(keys);
        channels.sort(Comparator.comparing(channel -> order.get(channel.key)));
        return channels;
    }

    @Query("SELECT * FROM channels WHERE pending = 1 AND `key` IN (:keys) ORDER BY `index`")
    abstract List<Channel> find(Collection<String> keys);

    @Update
    public abstract int update(List<Channel> channels);

    /** The favourites of the previous load. */
    @Query("SELECT `key`, favoritePosition AS position, 0 AS age FROM channels WHERE pending = 0 AND favorite = 1")
    public abstract List<CacheEntry> getCacheEntries();

    /** The keys of the locked channels of the previous load. */
    @Query("SELECT `key` FROM channels WHERE pending = 0 AND locked = 1")
    public abstract List<String> getLockedKeys();

    @Query("SELECT COUNT(*) FROM channels")
    public abstract int count();

    @Query("UPDATE channels SET favorite = 1, favoritePosition = historyPosition WHERE pending = 1 AND recent = 1")
    abstract void keepFavorites();

    @Query("UPDATE channels SET favorite = 1 WHERE pending = 1 AND favoritePosition > 0")
    abstract void keepMigratedFavorites();

    @Query("UPDATE channels SET locked = 1 WHERE pending = 1 AND blacklisted = 1")
    abstract void keepLocks();

    @Query("DELETE FROM channels WHERE pending = 0")
    abstract void deleteOld();

    @Query("UPDATE channels SET pending = 0")
    abstract void activate();

    /** Carries the favourites and locks found for the new rows over, then puts them in place. */
    @Transaction
    public void finishImport() {
        keepFavorites();
        keepMigratedFavorites();
        keepLocks();
        deleteOld();
        activate();
    }
}
