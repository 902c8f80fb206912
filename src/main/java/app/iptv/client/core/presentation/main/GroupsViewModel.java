package app.iptv.client.core.presentation.main;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import app.iptv.client.core.model.data.source.local.entities.EpgEntry;

import com.quateren.www.quateren.model.io.models.database.AppDatabase;
import com.quateren.www.quateren.model.io.models.database.ChannelDao;
import com.quateren.www.quateren.model.io.models.playlist.channels.Channel;

import java.util.List;

/**
 * The channel list's data: the channels of the current group ("Favorites", "" for all channels,
 * or a playlist group) and the playlist's groups.
 */
public class GroupsViewModel extends AndroidViewModel {

    public final MutableLiveData<String> group = new MutableLiveData<>("");
    public final LiveData<PagedList<Channel>> channels;
    public final LiveData<List<String>> groups;
    private final AppDatabase db;

    public GroupsViewModel(@NonNull Application application) {
        super(application);
        db = AppDatabase.getInstance(application);
        ChannelDao dao = db.channelDao();
        channels = Transformations.switchMap(group, name -> new LivePagedListBuilder<>(
                "Favorites".equals(name) ? dao.favorites() : "".equals(name) ? dao.all() : dao.inGroup(name), 50).build());
        groups = dao.groups();
    }

    /**
     * Shows the group's channels. They load again also when it is the current group, as the list
     * clears itself after a group selection unless a new list arrives.
     */
    public void setGroup(String name, boolean force) {
        group.setValue(name);
    }

    public String getCurrentGroup() {
        return group.getValue();
    }

    /** The channel's programme now on, then the next ones. */
    public List<EpgEntry> getPrograms(long channelId) {
        return db.epgDao().getPrograms(channelId, System.currentTimeMillis());
    }
}
