/*
 * Shows one channel's actions as a list in a dark alert dialog titled with the channel's name, and
 * passes the tapped item, its index and the stored position and channel to the callback. The
 * caller sets the public fields before the dialog is created, and nothing here dismisses it.
 */
package app.iptv.client.core.hud.dialogs.actions;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.ui.ViewHelper;

import com.quateren.www.quateren.R;
import com.quateren.www.quateren.model.io.models.playlist.channels.Channel;

import java.util.List;

/**
 * Lists the actions of a channel and hands the chosen one to the callback, which dismisses it.
 */
public class ActionsDialog extends DialogFragment {

    public interface Callback {
        void onAction(int itemIndex, ActionItem item, int position, Channel channel);
    }

    /**
     * Passed back unchanged, so the callback knows which row of the channel list was pressed.
     */
    public int position;
    public Channel channel;
    public List<ActionItem> items;
    public Callback callback;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<ActionItem>(getActivity(), android.R.layout.simple_list_item_1, items) {
            @NonNull
            @Override
            public View getView(int index, View convertView, @NonNull ViewGroup parent) {
                TextView view = (TextView) super.getView(index, convertView, parent);
                ActionItem item = getItem(index);
                // A checked item shows its alternative title and icon, so one item can serve both
                // states of a toggle.
                view.setText(item.checked ? item.altTitle : item.title);
                ViewHelper.setIconDrawable(getContext(), item.checked ? item.altIcon : item.icon, view);
                return view;
            }
        });
        list.setOnItemClickListener((parent, view, index, id) -> {
            // Without a callback a tap does nothing.
            if (callback != null) callback.onAction(index, items.get(index), position, channel);
        });
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogDark)
                .setTitle(channel == null ? null : channel.name)
                .setView(list)
                .create();
    }
}
