/*
 * Pages the channels of the current group into numbered rows, tints the selected row and marks
 * favourites and locks. It also answers requests to wait for one channel: refresh stores the
 * position, group and callback. deliver fires the callback once the list stamped with that group
 * has loaded the row, and it is retried whenever the paged list reports changed or inserted rows.
 * The group stamp comes from groupIndex when a list arrives, so setGroupIndex must be called
 * before that group's list is submitted.
 */
package app.iptv.client.core.presentation.main.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ViewHelper;

import com.quateren.www.quateren.R;
import com.quateren.www.quateren.model.io.models.playlist.channels.Channel;
import com.quateren.www.quateren.model.io.models.playlist.channels.ChannelBase;
import com.quateren.www.quateren.presentation.view.custom.LeanbackRecyclerView;

import java.util.Objects;

/**
 * The channel rows of the current group: number, name and favourite or lock icon.
 */
public class PlaylistAdapter extends PagedListAdapter<Channel, PlaylistAdapter.ViewHolder>
        implements LeanbackRecyclerView.SelectionAdapter {

    public interface RefreshCallback {
        void onLoaded(int position, Channel channel);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView number;
        public final TextView name;

        public ViewHolder(View view) {
            super(view);
            number = view.findViewById(R.id.channel_number);
            name = view.findViewById(R.id.channel_name);
        }
    }

    /**
     * Rows keep their identity by id. Only the name, favourite, lock and favourite position count
     * as visible changes, so edits to other fields don't rebind a row.
     */
    static final DiffUtil.ItemCallback<Channel> DIFF = new DiffUtil.ItemCallback<Channel>() {
        @Override
        public boolean areItemsTheSame(@NonNull Channel first, @NonNull Channel second) {
            return first.id == second.id;
        }

        @Override
        public boolean areContentsTheSame(@NonNull Channel first, @NonNull Channel second) {
            return Objects.equals(first.name, second.name) && first.favorite == second.favorite
                    && first.locked == second.locked && first.favoritePosition == second.favoritePosition;
        }
    };

    public final Context context;
    public final LeanbackRecyclerView.Selection selection = new LeanbackRecyclerView.Selection(this);
    public boolean inMoveMode;
    /** False for Favorites, whose order the user sets. */
    public boolean regularGroup = true;
    public int groupIndex = 1;
    public ViewHolder focusedHolder;
    public int focusedPosition = -1;
    private int listGroupIndex = -1;
    private int pendingPosition;
    private int pendingGroup;
    private RefreshCallback pendingCallback;
    /**
     * Registered weakly on the current list. A load that fills placeholders reports changed or
     * inserted rows, and each report retries the pending request.
     */
    private final PagedList.Callback loadCallback = new PagedList.Callback() {
        public void onChanged(int position, int count) { deliver(); }
        public void onInserted(int position, int count) { deliver(); }
        public void onRemoved(int position, int count) { }
    };

    public PlaylistAdapter(Context context) {
        super(DIFF);
        this.context = context;
    }

    @Override
    public LeanbackRecyclerView.Selection getSelection() {
        return selection;
    }

    public Channel getChannel(int position) {
        PagedList<Channel> list = getCurrentList();
        // Null when there is no list, the position is out of range or the row is not loaded yet;
        // getItem also asks the list to load around the position.
        return list == null || position < 0 || position >= list.size() ? null : getItem(position);
    }

    public void setMoveMode(boolean moveMode) {
        inMoveMode = moveMode;
    }

    /** The top wraps to the bottom only where the whole list is loaded and not being reordered. */
    public boolean canWrapAround() {
        PagedList<Channel> list = getCurrentList();
        // Placeholders are null, so a non-null last row means the end is loaded. For example, with
        // 500 channels and 100 loaded, row 499 is null and wrapping is refused.
        return !inMoveMode && list != null && !list.isEmpty() && list.get(list.size() - 1) != null;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    /** Calls back once the channel at the position of the given group's list is loaded. */
    public void refresh(int position, int group, RefreshCallback callback) {
        // A new request replaces any earlier one still waiting, and that earlier callback then
        // never runs.
        pendingPosition = position;
        pendingGroup = group;
        pendingCallback = callback;
        deliver();
    }

    private void deliver() {
        PagedList<Channel> list = getCurrentList();
        // Waits while nothing is pending, there is no list, the list belongs to another group or
        // the position is outside it; a later list change or load calls deliver again.
        if (pendingCallback == null || list == null || listGroupIndex != pendingGroup
                || pendingPosition < 0 || pendingPosition >= list.size()) return;
        // Starts loading the page around the position, so a placeholder there gets filled and
        // reported through loadCallback.
        list.loadAround(pendingPosition);
        Channel channel = list.get(pendingPosition);
        if (channel == null) return;
        RefreshCallback callback = pendingCallback;
        // Cleared before the call so the callback runs only once, even if it triggers another
        // deliver.
        pendingCallback = null;
        callback.onLoaded(pendingPosition, channel);
    }

    @Override
    public void onCurrentListChanged(@Nullable PagedList<Channel> previous, @Nullable PagedList<Channel> current) {
        if (previous != null) previous.removeWeakCallback(loadCallback);
        if (current == null) return;
        // The new list is stamped with the group index set when it arrives, so a request for
        // another group waits for that group's list.
        listGroupIndex = groupIndex;
        current.addWeakCallback(null, loadCallback);
        deliver();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Channel channel = getItem(position);
        boolean selected = selection.isSelected(position);
        if (selected) {
            focusedHolder = holder;
            focusedPosition = position;
        }
        holder.itemView.setBackgroundColor(!selected ? Color.TRANSPARENT
                : inMoveMode ? context.getResources().getColor(R.color.colorAccent) : context.getResources().getColor(R.color.colorPrimary));
        holder.number.setText(String.valueOf(position + 1));
        holder.name.setText(channel == null ? "" : channel.name);
        if (channel != null) {
            ViewHelper.setFavoriteLockIcon(context, channel.favorite && regularGroup, ChannelBase.isLocked(channel), holder.name);
        }
    }
}
