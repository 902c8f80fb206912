package com.quateren.www.quateren.presentation.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quateren.www.quateren.R;
import com.quateren.www.quateren.presentation.view.activity.PlaybackActivity;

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
    private final Runnable showRunnable = this::show;
    private boolean showPending;
    /** Set when Back hid the controls: the rest of that press doesn't show them again. */
    private boolean skipShow;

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

    /**
     * Shows the controls once the current input has been handled, so that Back finds them as they
     * were before the press. They stay hidden under the options menu.
     */
    public void showControls() {
        removeCallbacks(hideRunnable);
        removeCallbacks(showRunnable);
        showPending = !skipShow;
        skipShow = false;
        if (showPending) post(showRunnable);
    }

    private void show() {
        showPending = false;
        if (getContext() instanceof PlaybackActivity && ((PlaybackActivity) getContext()).optionsVisible) return;
        setVisibility(View.VISIBLE);
        postDelayed(hideRunnable, 5000);
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public void hide() {
        removeCallbacks(hideRunnable);
        removeCallbacks(showRunnable);
        skipShow = showPending;
        showPending = false;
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
