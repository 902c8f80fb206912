/*
 * Searches channels by name as the user types and plays the one that is chosen. Each change to the
 * text box clears the results and then, for non-empty trimmed text, asks the channel DAO to
 * search. The results go into two parallel lists: found holds the Channel objects and the adapter
 * holds their names. A click uses the row position to pick the channel from found and hands it to
 * EpgActivity.play.
 */
package com.quateren.www.quateren.presentation.view.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.quateren.www.quateren.R;
import com.quateren.www.quateren.model.io.models.database.AppDatabase;
import com.quateren.www.quateren.model.io.models.playlist.channels.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds channels whose names hold the typed text. Choosing one plays it.
 */
public class SearchActivity extends AppCompatActivity {

    public EditText searchText;
    public ListView list;
    /**
     * Index-aligned with the adapter's rows, so a clicked position maps straight to its channel;
     * search must change both lists together.
     */
    public final List<Channel> found = new ArrayList<>();
    public ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels);
        searchText = findViewById(R.id.search_text);
        list = findViewById(R.id.channel_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> EpgActivity.play(this, found.get(position)));
        searchText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable text) {
                // The text is trimmed, so a box holding only spaces counts as empty and shows no
                // results.
                search(text.toString().trim());
            }
        });
    }

    public void search(String text) {
        found.clear();
        adapter.clear();
        // Empty text leaves both lists empty rather than listing every channel.
        if (text.isEmpty()) return;
        for (Channel channel : AppDatabase.getInstance(this).channelDao().search(text)) {
            found.add(channel);
            adapter.add(channel.name);
        }
    }
}
