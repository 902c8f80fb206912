package com.quateren.www.quateren.model.io.models.playlist.channels;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A channel of the loaded playlists. Rows of a running import are pending until it finishes.
 */
@Entity(tableName = "channels", indices = {@Index("key"), @Index("group")})
public class Channel extends ChannelBase {

    @PrimaryKey(autoGenerate = true)
    public long id;
    /** Position in all channels, in playlist order. */
    public int index;
    public String name;
    public String url;
    public String group;
    public String logo;
    /** The name the favourites, history and locks files keep. */
    public String key;
    /** The guide's channel id (tvg-id), else the name. */
    public String epgId;
    public boolean favorite;
    public int favoritePosition;
    public boolean locked;
    public boolean recent;
    public int historyPosition;
    public boolean blacklisted;
    public boolean pending;

    @Override
    public boolean equals(Object other) {
        return other instanceof Channel && ((Channel) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
