package com.quateren.www.quateren.model.io.models.database;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.Dao;
import androidx.room.Query;

import com.quateren.www.quateren.model.io.models.playlist.channels.Channel;

import java.util.List;

/**
 * Changes of single channels: favourites, their order and locks.
 */
@Dao
public abstract class ChannelDao {

    private final AppDatabase db;

    public ChannelDao(AppDatabase db) {
        this.db = db;
    }

    public void runInTransaction(Runnable runnable) {
        db.runInTransaction(runnable);
    }

    @Query("SELECT * FROM channels WHERE pending = 0 AND favorite = 1 ORDER BY favoritePosition")
    public abstract DataSource.Factory<Integer, Channel> favorites();

    @Query("SELECT * FROM channels WHERE pending = 0 ORDER BY `index`")
    public abstract DataSource.Factory<Integer, Channel> all();

    @Query("SELECT * FROM channels WHERE pending = 0 AND `group` = :group ORDER BY `index`")
    public abstract DataSource.Factory<Integer, Channel> inGroup(String group);

    @Query("SELECT * FROM channels WHERE pending = 0 ORDER BY `index`")
    public abstract List<Channel> allChannels();

    @Query("SELECT * FROM channels WHERE pending = 0 AND name LIKE '%' || :text || '%' ORDER BY `index`")
    public abstract List<Channel> search(String text);

    /** The playlist's group names, in playlist order. */
    @Query("SELECT `group` FROM channels WHERE pending = 0 AND `group` != '' GROUP BY `group` ORDER BY MIN(`index`)")
    public abstract LiveData<List<String>> groups();

    /** The highest favourite position given so far. */
    @Query("SELECT MAX(favoritePosition) FROM channels WHERE favorite = 1")
    public abstract int nextFavoriteOrder();

    /**
     * Saves the channel's favourite and lock in the row of its key, which is still the channel's
     * row after a reload gave the rows new ids.
     */
    public int update(Channel channel) {
        return update(channel.key, channel.favorite, channel.favoritePosition, channel.locked);
    }

    @Query("UPDATE channels SET favorite = :favorite, favoritePosition = :favoritePosition, locked = :locked WHERE pending = 0 AND `key` = :key")
    abstract int update(String key, boolean favorite, int favoritePosition, boolean locked);

    @Query("UPDATE channels SET favoritePosition = :newPosition WHERE favorite = 1 AND favoritePosition = :oldPosition")
    public abstract void setPosition(int newPosition, int oldPosition);

    /** Moves the favourites after from, up to to, one place towards the top. */
    @Query("UPDATE channels SET favoritePosition = favoritePosition - 1 WHERE favorite = 1 AND favoritePosition > :from AND favoritePosition <= :to")
    public abstract void shiftPositionsDown(int to, int from);

    /** Moves the favourites from to, up to before from, one place towards the bottom. */
    @Query("UPDATE channels SET favoritePosition = favoritePosition + 1 WHERE favorite = 1 AND favoritePosition >= :to AND favoritePosition < :from")
    public abstract void shiftPositionsUp(int to, int from);
}
