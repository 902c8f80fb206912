package iptv.player.app.common.model.data.loader;

import com.quateren.www.quateren.model.io.models.playlist.channels.Channel;

import iptv.player.app.common.model.data.batch.Batcher;
import iptv.player.app.common.model.data.content.store.dao.ChannelStore;

import java.util.HashMap;
import java.util.List;

import okhttp3.Request;

/**
 * Numbers the loaded channels and saves them as pending rows of the store.
 */
public class PlaylistParser {

    public interface ParseListener {
        void reportError(HashMap<Request, Throwable> throwableMap);

        void reportLoaded(int loaded, int errors, int parsed);
    }

    public ParseListener listener;
    /** Set when an import starts; the first batch then drops what an earlier import left. */
    public boolean started;
    public final StreamLoader streamLoader;
    public final ChannelStore store;
    private int parsed;

    public PlaylistParser(StreamLoader streamLoader, ChannelStore store) {
        this.streamLoader = streamLoader;
        this.store = store;
    }

    public void saveBatch(List<Channel> batch) {
        if (started) {
            started = false;
            store.deletePending();
        }
        store.insert(batch);
    }

    public void onParsed(Batcher<Channel> batcher, Channel channel) {
        channel.index = parsed++;
        channel.pending = true;
        batcher.add(channel);
    }
}
