/*
 * Shows the options menu as a grid of four fixed items and passes the clicked item's position to
 * the hosting activity when it implements PinCallback; otherwise clicks do nothing.
 */
package com.quateren.www.quateren.presentation.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.hud.HudItem;
import app.hud.HudItemAdapter;

import com.quateren.www.quateren.R;

import java.util.Arrays;

/**
 * The options menu: TV guide, search, settings and exit.
 */
public class GroupsFragment extends Fragment {

    public interface PinCallback {
        void onMenuSelected(int menu);
    }

    public GridView gridView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_groups, container, false);
        gridView = view.findViewById(R.id.menu_grid);
        // The callback receives the grid position, so the order here fixes the numbers sent: 0 TV
        // guide, 1 Search, 2 Settings, 3 Exit.
        gridView.setAdapter(new HudItemAdapter(Arrays.asList(
                new HudItem(0, "TV guide", "Programmes of all channels", R.drawable.ic_menu_guide),
                new HudItem(1, "Search", "Find a channel by name", R.drawable.ic_menu_search),
                new HudItem(2, "Settings", "Player and guide settings", R.drawable.ic_menu_settings),
                new HudItem(3, "Exit", "Stop and close", R.drawable.ic_menu_exit)), inflater.getContext()));
        gridView.setOnItemClickListener((parent, item, position, id) -> {
            // The activity is looked up on each click, so a recreated activity is still reached.
            if (getActivity() instanceof PinCallback) ((PinCallback) getActivity()).onMenuSelected(position);
        });
        return view;
    }
}
