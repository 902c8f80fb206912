/*
 * Backs the row of group names. An AsyncListDiffer holds the names, and each row is a TextView
 * that takes the accent colour when the shared Selection marks it and a lock icon when LockState
 * lists the group as locked. New name lists go through the differ, which computes the changes off
 * the main thread and then notifies this adapter.
 */
package app.iptv.client.core.presentation.main.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ViewHelper;

import com.quateren.www.quateren.R;
import com.quateren.www.quateren.model.io.models.playlist.LockState;
import com.quateren.www.quateren.presentation.view.custom.LeanbackRecyclerView;

import java.util.List;
import java.util.Objects;

/**
 * The row of group names, with a lock on the locked groups.
 */
public class GroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements LeanbackRecyclerView.SelectionAdapter {

    /**
     * A name is both the identity and the content, so a renamed group counts as one removal plus
     * one insertion.
     */
    public final AsyncListDiffer<String> differ = new AsyncListDiffer<>(this, new DiffUtil.ItemCallback<String>() {
        @Override
        public boolean areItemsTheSame(@NonNull String first, @NonNull String second) {
            return Objects.equals(first, second);
        }

        @Override
        public boolean areContentsTheSame(@NonNull String first, @NonNull String second) {
            return Objects.equals(first, second);
        }
    });
    public final LeanbackRecyclerView.Selection selection = new LeanbackRecyclerView.Selection(this);

    @Override
    public LeanbackRecyclerView.Selection getSelection() {
        return selection;
    }

    public String getGroup(int index) {
        List<String> groups = differ.getCurrentList();
        // Out-of-range indexes, such as -1 or the list's size, give null instead of throwing.
        return index < 0 || index >= groups.size() ? null : groups.get(index);
    }

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TextView view = (TextView) holder.itemView;
        String group = getGroup(position);
        view.setText(group);
        // The colour follows the selection only at bind time, so a selection change must rebind
        // the row to repaint it.
        view.setTextColor(selection.isSelected(position) ? view.getResources().getColor(R.color.colorAccent) : Color.WHITE);
        // The lock state is also read only here, so locking a group shows only after its row is
        // rebound.
        ViewHelper.setLockIcon(view.getContext(), LockState.instance().lockedGroups.contains(group), view);
    }
}
