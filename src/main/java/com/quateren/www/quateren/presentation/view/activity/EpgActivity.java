/*
 * Lists every channel from the local database in a two-line list and, when a row is chosen,
 * reopens the playback screen on that channel. The first line of a row is the channel's number and
 * name. The second line comes from a guide query that runs each time the adapter draws that row.
 * The static play method is also used by the search screen, so both screens return to playback the
 * same way.
 */
package com.quateren.www.quateren.presentation.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.iptv.client.core.model.data.source.local.entities.EpgEntry;

import com.quateren.www.quateren.R;
import com.quateren.www.quateren.model.io.models.database.AppDatabase;
import com.quateren.www.quateren.model.io.models.playlist.channels.Channel;

import java.util.List;
import java.util.Locale;

/**
 * The TV guide: every channel with its programme now on and the next one. Choosing a channel
 * plays it.
 */
public class EpgActivity extends AppCompatActivity {

    public ListView list;
    public ArrayAdapter<Channel> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels);
        // The layout is the same one the search screen uses, so its search box is hidden here.
        findViewById(R.id.search_text).setVisibility(View.GONE);
        list = findViewById(R.id.channel_list);
        // The base adapter fills text1 from the item's toString, and getView then overwrites both
        // lines for each row.
        adapter = new ArrayAdapter<Channel>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // The number shown is 1-based: a channel at index 0 is shown as "1  name".
                Channel channel = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(String.format(Locale.US, "%d  %s", channel.index + 1, channel.name));
                ((TextView) row.findViewById(android.R.id.text2)).setText(programs(channel));
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> play(this, adapter.getItem(position)));
        // The list is filled once, on creation, and does not change while this screen stays open.
        adapter.addAll(AppDatabase.getInstance(this).channelDao().allChannels());
    }

    /** "Now: title (hours)  Next: title (hours)" of the channel's programmes. */
    public String programs(Channel channel) {
        // This query runs for each row as it is drawn, including when the row is scrolled back
        // into view, with the channel id and the current time in milliseconds.
        List<EpgEntry> programs = AppDatabase.getInstance(this).epgDao().getPrograms(channel.id, System.currentTimeMillis());
        if (programs.isEmpty()) return "No information available";
        StringBuilder text = new StringBuilder();
        // At most two entries are used: one result gives only "Now: …", and three or more still
        // give Now and Next.
        for (int i = 0; i < Math.min(2, programs.size()); i++) {
            EpgEntry entry = programs.get(i);
            // The first entry is labelled Now and the second is labelled Next, each with its start
            // and end in brackets.
            text.append(i == 0 ? "Now: " : "  Next: ").append(entry.title)
                    .append(" (").append(entry.formatStart()).append(" - ").append(entry.formatEnd()).append(')');
        }
        return text.toString();
    }

    /** Back to the playback screen, which plays the channel at its place in All channels. */
    public static void play(Activity activity, Channel channel) {
        Intent intent = new Intent(activity, PlaybackActivity.class);
        // CLEAR_TOP with SINGLE_TOP means that if a playback screen is already in the task, the
        // screens above it are removed and that instance receives the intent in onNewIntent
        // instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The playlist position is the channel's index, and the group position is always 1,
        // whatever the channel.
        intent.putExtra("playlist_position", channel.index);
        intent.putExtra("group_position", 1);
        activity.startActivity(intent);
        // Closing this screen means Back from playback does not return to it.
        activity.finish();
    }
}
