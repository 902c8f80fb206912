package com.quateren.www.quateren.model.io.models.database;

import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Update;

import com.quateren.www.quateren.model.io.models.playlist.channels.Channel;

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

    /** The highest favourite position given so far. */
    @Query("SELECT MAX(favoritePosition) FROM channels WHERE favorite = 1")
    public abstract int nextFavoriteOrder();

    @Update
    public abstract int update(Channel channel);

    @Query("UPDATE channels SET favoritePosition = :newPosition WHERE favorite = 1 AND favoritePosition = :oldPosition")
    public abstract void setPosition(int newPosition, int oldPosition);

    /** Moves the favourites after from, up to to, one place towards the top. */
    @Query("UPDATE channels SET favoritePosition = favoritePosition - 1 WHERE favorite = 1 AND favoritePosition > :from AND favoritePosition <= :to")
    public abstract void shiftPositionsDown(int to, int from);

    /** Moves the favourites from to, up to before from, one place towards the bottom. */
    @Query("UPDATE channels SET favoritePosition = favoritePosition + 1 WHERE favorite = 1 AND favoritePosition >= :to AND favoritePosition < :from")
    public abstract void shiftPositionsUp(int to, int from);
}
