/*
 * Plays channels with ExoPlayer and turns keys, taps and swipes into requests to the hosting
 * activity through PinCallback. The same callback handles PIN checks and lifecycle hooks: onStart
 * asks to restore, onResume to apply player settings, and onPause saves a PlaybackState.
 * applySettings builds the player from onViewCreated and rebuilds it when the buffer size changes.
 * play passes locked channels through the PIN check, then show updates the controls and start sets
 * the media, seeks to pendingState when it matches, and plays. Digit keys add up into a channel
 * number that is chosen 1.5 seconds after the last digit.
 */
package com.quateren.www.quateren.presentation.view.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.hud.settings.SwipeGestureListener;
import app.ui.LongPressHandler;
import app.ui.ResolutionMap;
import app.ui.ViewHelper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.video.VideoSize;
import com.quateren.www.quateren.R;
import com.quateren.www.quateren.model.io.models.playlist.channels.Channel;
import com.quateren.www.quateren.model.io.models.playlist.channels.ChannelBase;
import com.quateren.www.quateren.presentation.view.activity.PlaybackActivity;
import com.quateren.www.quateren.presentation.view.custom.ChannelControlView;

import java.util.Locale;

/**
 * Plays the chosen channel with ExoPlayer and turns keys, taps and swipes into the playback
 * screen's actions.
 */
public class PlayerFragment extends Fragment {

    /**
     * Every method is called only when the hosting activity implements this interface.
     */
    public interface PinCallback {
        void showPlaylistPanel();

        void playNextChannel();

        void onChannelBackAction();

        void selectPlaylistItem(int index);

        boolean isPlaylistVisible();

        void onUnlockRequested(PlaybackActivity.OnPinVerified callback);

        void saveState(PlaybackState state);

        void onRestoreRequested();

        void applyPlayerSettings();

        void onFormatChanged(Format format);
    }

    /** Where playback was: the channel's index and the position in it. */
    public static class PlaybackState implements Parcelable {
        /**
         * index is the channel's index, and position is the playback position in milliseconds from
         * getCurrentPosition.
         */
        public int index;
        public long position;

        public PlaybackState(int index, long position) {
            this.index = index;
            this.position = position;
        }

        /**
         * The bytes must hold an int then a long, in the order writeToParcel writes them.
         */
        public static PlaybackState fromBytes(byte[] bytes) {
            Parcel parcel = Parcel.obtain();
            try {
                parcel.unmarshall(bytes, 0, bytes.length);
                // Rewinds after unmarshall, which leaves the position at the end; without it the
                // reads would start past the data.
                parcel.setDataPosition(0);
                return CREATOR.createFromParcel(parcel);
            } finally {
                // The parcel goes back to the pool even when reading throws.
                parcel.recycle();
            }
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(index);
            parcel.writeLong(position);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PlaybackState> CREATOR = new Creator<PlaybackState>() {
            public PlaybackState createFromParcel(Parcel parcel) {
                return new PlaybackState(parcel.readInt(), parcel.readLong());
            }

            public PlaybackState[] newArray(int size) {
                return new PlaybackState[size];
            }
        };
    }

    public ExoPlayer exoPlayer;
    public Channel current;
    /** The id of the playing channel when it was a favourite as it started, else -1. */
    public long currentId = -1;
    /** The id of the channel whose favourite icon was last refreshed. */
    public long lastId = -1;
    /**
     * Read only by the next start: it is applied only when that channel's index matches, and
     * cleared either way.
     */
    public PlaybackState pendingState;
    public View focusLayout;
    public SurfaceView surfaceView;
    public ChannelControlView controlView;
    /** AspectRatioFrameLayout's modes: 0 fit, 3 fill, 4 zoom. */
    public int resizeMode = 3;
    /**
     * Milliseconds of media to buffer before playback starts; see applySettings.
     */
    public int bufferSize = 2500;
    public final LongPressHandler selectKey = new LongPressHandler(KeyEvent.KEYCODE_DPAD_CENTER);
    /**
     * A Handler made without a looper is bound to the thread that creates the fragment.
     */
    public final Handler handler = new Handler();
    /**
     * The channel number typed so far.
     */
    private int digits;
    /**
     * Selects item digits - 1, so typing 1 then 2 selects index 11, shown as channel "12". A lone
     * 0 leaves digits at 0 and selects nothing; digits is reset either way.
     */
    private final Runnable selectDigits = () -> {
        if (digits > 0 && callback() != null) callback().selectPlaylistItem(digits - 1);
        digits = 0;
    };

    public PinCallback callback() {
        // Null when the fragment is detached or the host does not implement PinCallback, so every
        // caller checks.
        return getActivity() instanceof PinCallback ? (PinCallback) getActivity() : null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        focusLayout = view.findViewById(R.id.focus_layout);
        surfaceView = view.findViewById(R.id.video_surface);
        controlView = view.findViewById(R.id.control_view);
        // The icon is refreshed from current.favorite only when the host's action returns true.
        controlView.favoriteButton.setOnClickListener(v -> {
            if (current != null && getActivity() instanceof PlaylistFragment.ChannelActionListener
                    && ((PlaylistFragment.ChannelActionListener) getActivity()).onChannelAction(current, -1)) {
                controlView.setFavorite(current.favorite);
            }
        });
        controlView.lockButton.setOnClickListener(v -> {
            // showControls is passed as the callback so the host can show the controls again after
            // the lock action.
            if (current != null && getActivity() instanceof PlaylistFragment.ChannelActionListener) {
                ((PlaylistFragment.ChannelActionListener) getActivity()).onChannelActionWithCallback(current, -1, controlView::showControls);
            }
        });
        GestureDetector swipes = new GestureDetector(getContext(), new SwipeGestureListener() {
            @Override
            public boolean onSwipe(SwipeDirection direction) {
                PinCallback callback = callback();
                if (callback == null) return false;
                // Swiping up plays the next channel, down goes back, and any other direction opens
                // the playlist panel.
                if (direction == SwipeDirection.UP) callback.playNextChannel();
                else if (direction == SwipeDirection.DOWN) callback.onChannelBackAction();
                else callback.showPlaylistPanel();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if (callback() != null) callback().showPlaylistPanel();
                return true;
            }

            @Override
            public boolean onDown(MotionEvent event) {
                // Returning true from onDown makes the touch listener return true for the first
                // event, so later move and up events reach the detector.
                return true;
            }
        });
        focusLayout.setOnTouchListener((v, event) -> swipes.onTouchEvent(event));
        focusLayout.setOnKeyListener((v, keyCode, event) -> onKey(keyCode, event));
        // Without arguments an empty bundle is used, so the defaults (mode 3, 2500 ms) apply and a
        // player is still built.
        applySettings(getArguments() == null ? new Bundle() : getArguments());
    }

    public boolean onKey(int keyCode, KeyEvent event) {
        PinCallback callback = callback();
        // With no host or with the playlist showing, keys are not handled here.
        if (callback == null || callback.isPlaylistVisible()) return false;
        if (ViewHelper.isSelectKey(keyCode)) {
            Boolean result = selectKey.onKeyEvent(event);
            // a held key shows the controls, a short press the channel list
            if (result == null) controlView.showControls();
            else if (event.getAction() == KeyEvent.ACTION_UP && !result) callback.showPlaylistPanel();
            return true;
        }
        // The remaining keys act only on ACTION_DOWN, and a held key's repeats are also
        // ACTION_DOWN, so holding Up keeps switching channels.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            callback.playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            callback.onChannelBackAction();
        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // KEYCODE_5 adds 5, so 1 then 2 gives 12, and each digit restarts the 1.5 s timer.
            digits = digits * 10 + keyCode - KeyEvent.KEYCODE_0;
            handler.removeCallbacks(selectDigits);
            handler.postDelayed(selectDigits, 1500);
        } else {
            return false;
        }
        return true;
    }

    /** Takes RESIZE_MODE and BUFFER_SIZE (ms before playback starts); a new buffer makes a new player. */
    public void applySettings(Bundle settings) {
        // A missing key keeps the current value.
        resizeMode = settings.getInt("RESIZE_MODE", resizeMode);
        int buffer = settings.getInt("BUFFER_SIZE", bufferSize);
        // The player is rebuilt only when there is none or the buffer size changed; a new resize
        // mode alone only reapplies the scaling below.
        if (exoPlayer == null || buffer != bufferSize) {
            bufferSize = buffer;
            releasePlayer();
            // Arguments are minimum, maximum, buffer for playback and buffer after rebuffer. A
            // buffer of 2500 gives 15000, 50000, 2500 and 2500; a buffer of 60000 gives 60000 for
            // all four.
            exoPlayer = new ExoPlayer.Builder(requireContext())
                    .setLoadControl(new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(Math.max(15000, buffer), Math.max(50000, buffer), buffer, buffer)
                            .build())
                    .build();
            // Each new player is attached to the same surface.
            exoPlayer.setVideoSurfaceView(surfaceView);
            exoPlayer.addAnalyticsListener(new AnalyticsListener() {
                @Override
                public void onVideoInputFormatChanged(@NonNull EventTime time, @NonNull Format format, @Nullable DecoderReuseEvaluation evaluation) {
                    controlView.format.setText(String.format(Locale.US, "%s %s",
                            ResolutionMap.aspectRatioName(format.width, format.height),
                            ResolutionMap.resolutionCategory(format.width, format.height)));
                    if (callback() != null) callback().onFormatChanged(format);
                }

                @Override
                public void onVideoSizeChanged(@NonNull EventTime time, @NonNull VideoSize size) {
                    fitSurface(size);
                }
            });
            // A rebuilt player resumes the current channel through start, with no second PIN
            // check.
            if (current != null) start(current);
        }
        // Only zoom (4) crops the video to fill; the other modes scale to fit, and fitSurface
        // decides between fit and fill.
        exoPlayer.setVideoScalingMode(resizeMode == 4 ? C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING : C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        // Before any video has been decoded the size is 0 by 0, and fitSurface then leaves the
        // surface filling its parent.
        fitSurface(exoPlayer.getVideoSize());
    }

    /** Fit mode keeps the video's aspect ratio inside the screen; the others fill it. */
    public void fitSurface(VideoSize size) {
        View parent = (View) surfaceView.getParent();
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        // Reset to fill on every call, so leaving fit mode lets the surface grow again.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (resizeMode == 0 && size.width > 0 && size.height > 0 && parent.getHeight() > 0) {
            // The ratio includes the pixel aspect ratio. For 1920x1080 with square pixels the
            // ratio is about 1.778. A 2000x1000 parent gets a width of 1778; a 1920x1200 parent
            // gets a height of 1080.
            float ratio = size.width * size.pixelWidthHeightRatio / size.height;
            if (parent.getWidth() > parent.getHeight() * ratio) params.width = Math.round(parent.getHeight() * ratio);
            else params.height = Math.round(parent.getWidth() / ratio);
        }
        surfaceView.setLayoutParams(params);
    }

    /** Plays the channel; a locked one only after the PIN. */
    public void play(Channel channel, boolean showControls) {
        if (channel == null || exoPlayer == null) return;
        // A locked channel starts only from the host's PIN callback, so with no host it does not
        // play.
        if (ChannelBase.isLocked(channel)) {
            controlView.showLockIcon();
            if (callback() != null) callback().onUnlockRequested(() -> show(channel, showControls));
            return;
        }
        show(channel, showControls);
    }

    private void show(Channel channel, boolean showControls) {
        current = channel;
        currentId = channel.favorite ? channel.id : -1;
        // The same 1-based number format as the guide rows.
        controlView.title.setText(String.format(Locale.US, "%d  %s", channel.index + 1, channel.name));
        controlView.setFavorite(channel.favorite);
        controlView.setLocked(channel.locked);
        if (ChannelBase.isLocked(channel)) controlView.showLockIcon();
        else controlView.hideLockIcon();
        if (showControls) controlView.showControls();
        start(channel);
    }

    private void start(Channel channel) {
        exoPlayer.setMediaItem(MediaItem.fromUri(channel.url));
        // The media item is set first, and the seek applies only when the saved state belongs to
        // this channel's index.
        if (pendingState != null && pendingState.index == channel.index) {
            exoPlayer.seekTo(pendingState.position);
        }
        // Cleared whether or not it was used, so it cannot seek a later channel.
        pendingState = null;
        exoPlayer.prepare();
        exoPlayer.play();
    }

    private void releasePlayer() {
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (callback() != null) callback().onRestoreRequested();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (callback() != null) callback().applyPlayerSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (current != null && exoPlayer != null && callback() != null) {
            // Saves the channel index and the position in milliseconds while the player still
            // holds them.
            callback().saveState(new PlaybackState(current.index, exoPlayer.getCurrentPosition()));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping keeps the player object; it is released only in onDestroy.
        if (exoPlayer != null) exoPlayer.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending digit selection is removed so it cannot run after the fragment is destroyed.
        handler.removeCallbacks(selectDigits);
        releasePlayer();
    }
}
