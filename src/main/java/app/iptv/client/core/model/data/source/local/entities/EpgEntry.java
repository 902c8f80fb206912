package app.iptv.client.core.model.data.source.local.entities;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import org.joda.time.DateTime;

/**
 * A programme of the TV guide.
 */
@Entity(tableName = "programs", indices = {@Index("channel"), @Index("source")})
public class EpgEntry {

    @PrimaryKey(autoGenerate = true)
    public long id;
    /** The guide's channel id, matched against Channel.epgId. */
    public String channel;
    /** The guide URL it came from. */
    public String source;
    public String title;
    public String iconUrl;
    public long startMillis;
    public long endMillis;

    public String formatStart() {
        return new DateTime(startMillis).toString("HH:mm");
    }

    public String formatEnd() {
        return new DateTime(endMillis).toString("HH:mm");
    }
}
