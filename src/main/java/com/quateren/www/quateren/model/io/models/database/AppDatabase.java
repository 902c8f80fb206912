/*
 * One Room database, tv_database, holds the channels and the guide programmes and hands out their
 * DAOs. getInstance builds it once per process from the application context and returns the same
 * object afterwards.
 */
package com.quateren.www.quateren.model.io.models.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.iptv.client.core.model.data.source.local.entities.EpgEntry;

import com.quateren.www.quateren.model.io.models.playlist.channels.Channel;

import iptv.player.app.common.model.data.content.store.dao.ChannelStore;

@Database(entities = {Channel.class, EpgEntry.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public static AppDatabase instance;
    public static AppDatabase secondaryInstance;

    // Synchronized so that concurrent first calls build a single instance.
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            // Main-thread queries are allowed, so synchronous DAO calls such as the guide lookup
            // can run on the UI thread.
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "tv_database")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }

    public abstract ChannelDao channelDao();

    public abstract ChannelStore channelStore();

    public abstract KeyValueDao keyValueDao();

    public abstract EpgDao epgDao();
}
