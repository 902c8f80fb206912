/*
 * Reads and replaces the guide's programmes and lists the guide ids that the channels use.
 */
package com.quateren.www.quateren.model.io.models.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import app.iptv.client.core.model.data.source.local.entities.EpgEntry;

import java.util.List;

@Dao
public interface EpgDao {

    @Query("SELECT DISTINCT epgId FROM channels ORDER BY epgId")
    List<String> getEpgIds();

    @Insert
    void insert(List<EpgEntry> entries);

    /**
     * Removes the programmes of one guide URL only and leaves those of the other URLs.
     */
    @Query("DELETE FROM programs WHERE source = :source")
    void deleteBySource(String source);

    @Query("DELETE FROM programs")
    void clear();

    /** The channel's programme on at the given time first, then the later ones. */
    @Query("SELECT p.* FROM programs p JOIN channels c ON p.channel = c.epgId WHERE c.id = :channelId AND p.endMillis > :now ORDER BY p.startMillis")
    List<EpgEntry> getPrograms(long channelId, long now);
}
