/*
 * Inflates the volume overlay and fills its bar from the music stream. The bar's maximum is the
 * stream's highest volume index and its progress is the current index, both read once when the
 * view is created; nothing here updates them afterwards.
 */
package com.quateren.www.quateren.presentation.view.fragments;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quateren.www.quateren.R;

/**
 * The volume overlay: a bar of the music stream's level.
 */
public class VolumeFragment extends Fragment {

    public AudioManager audioManager;
    public ProgressBar volumeBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_volume, container, false);
        audioManager = (AudioManager) inflater.getContext().getSystemService(Context.AUDIO_SERVICE);
        volumeBar = view.findViewById(R.id.volume_bar);
        // Max is set before progress because a ProgressBar clamps progress to its current max;
        // with a max of 15 and a volume of 7, the bar shows 7/15.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        return view;
    }
}
