package com.quateren.www.quateren.presentation.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quateren.www.quateren.R;

/**
 * The player's controls: what plays, in which format, and the favourite and lock buttons. They
 * hide themselves a few seconds after they show.
 */
public class ChannelControlView extends LinearLayout {

    public TextView title;
    public TextView format;
    public ImageButton favoriteButton;
    public ImageButton lockButton;
    public ImageView lockIcon;
    private final Runnable hideRunnable = this::hide;

    public ChannelControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = findViewById(R.id.control_title);
        format = findViewById(R.id.control_format);
        favoriteButton = findViewById(R.id.control_favorite);
        lockButton = findViewById(R.id.control_lock);
        lockIcon = findViewById(R.id.control_lock_icon);
    }

    public void showControls() {
        setVisibility(View.VISIBLE);
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 5000);
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public void hide() {
        removeCallbacks(hideRunnable);
        setVisibility(View.GONE);
    }

    public void setFavorite(boolean favorite) {
        favoriteButton.setImageResource(favorite ? R.drawable.ic_baseline_favorite_24px : R.drawable.ic_playback_add_favorite);
        favoriteButton.setSelected(favorite);
    }

    public void setLocked(boolean locked) {
        lockButton.setImageResource(locked ? R.drawable.ic_lock_outline_black_24dp : R.drawable.ic_lock_open_black_24dp);
        lockButton.setSelected(locked);
    }

    public void showLockIcon() {
        lockIcon.setVisibility(View.VISIBLE);
    }

    public void hideLockIcon() {
        lockIcon.setVisibility(View.GONE);
    }
}
