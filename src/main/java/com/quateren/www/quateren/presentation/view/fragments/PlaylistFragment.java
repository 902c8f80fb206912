/*
 * Drives a TV-style browser with a horizontal row of channel groups above a vertical channel list,
 * both fed by a GroupsViewModel shared with the hosting activity. A selection in the group row is
 * debounced and passed to the view model, whose channels LiveData then refills the channel
 * adapter. The groups LiveData is rebuilt so Favorites sits at index 0 and All channels at index
 * 1. Clicks and long-press dialog actions go to the activity through ChannelActionListener, and
 * reordering in Favorites is written to the database in one transaction. When EPG display is on,
 * selected channels pass through a throttled subject that loads programs off the main thread and
 * fills the info pane, and onReady fires once after both lists have loaded.
 */
package com.quateren.www.quateren.presentation.view.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.quateren.www.quateren.MainApplication;
import com.quateren.www.quateren.R;
import com.quateren.www.quateren.model.io.models.database.AppDatabase;
import com.quateren.www.quateren.model.services.MainService;
import com.quateren.www.quateren.presentation.view.custom.HorizontalLeanbackRecyclerView;
import com.quateren.www.quateren.presentation.view.custom.LeanbackRecyclerView;
import com.quateren.www.quateren.presentation.view.custom.VerticalLeanbackRecyclerView;

import app.iptv.client.core.hud.dialogs.actions.ActionItem;
import app.iptv.client.core.hud.dialogs.actions.ActionsDialog;

import app.ui.ViewHelper;

import com.bumptech.glide.Glide;
import com.quateren.www.quateren.model.io.models.playlist.LockState;
import com.quateren.www.quateren.model.io.models.playlist.channels.Channel;
import com.quateren.www.quateren.model.io.models.playlist.channels.ChannelBase;
import app.iptv.client.core.model.data.source.local.entities.EpgEntry;
import app.iptv.client.core.presentation.main.GroupsViewModel;
import app.iptv.client.core.presentation.main.adapters.GroupsAdapter;
import app.iptv.client.core.presentation.main.adapters.PlaylistAdapter;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class PlaylistFragment extends Fragment {

    /**
     * Passed with host actions so the host can report when its work is done, possibly later; only
     * then does the fragment redraw rows and close the dialog.
     */
    public interface ActionCallback {
        void onDone();
    }

    /**
     * Set in onActivityCreated only when the activity implements it. Otherwise listener stays
     * null, and clicks and most dialog actions return early without doing anything.
     */
    public interface ChannelActionListener {
        void onReady();
        void onChannelPlayed(Channel channel, int channelNumber, String group, int groupIndex);
        /**
         * The boolean result decides the Favorite dialog action: true flips the item's checked
         * state and closes the dialog, while false leaves the dialog open and unchanged.
         */
        boolean onChannelAction(Channel channel, int channelNumber);
        boolean onChannelActionWithCallback(Channel channel, int channelNumber, ActionCallback callback);
        boolean onGroupAction(String group, int groupIndex, ActionCallback callback);
    }

    /**
     * Carries a channel and its programs from the io-thread step of the EPG pipeline to the UI
     * step, so the pane never mixes one channel's name with another's programs; the first program
     * in the list is shown as the current one.
     */
    public static class ChannelEpgHolder {
        public Channel channel;
        public List<EpgEntry> programs;
    }

    /**
     * Emits the channel under the cursor while EPG is on. throttleLast(100ms) means fast scrolling
     * loads programs only for the last channel in each 100 ms window.
     */
    public final PublishSubject<Channel> channelSubject = PublishSubject.create();
    /**
     * Holds the EPG pipeline and the group-selection pipeline; both are disposed in onDestroy.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();

    public GroupsViewModel groupsViewModel;
    public PlaylistAdapter channelsAdapter;
    /**
     * Assigned the same instance as channelsAdapter in onActivityCreated, so either name reaches
     * the one adapter.
     */
    public PlaylistAdapter playlistAdapter;

    public GroupsAdapter groupsAdapter;

    /**
     * Index in the group row: 0 is Favorites and 1 is All channels, matching the order the groups
     * observer inserts them. It starts at 1 and becomes 0 at creation only when the "group"
     * argument is "Favorites"; the channels observer uses it to choose regularGroup.
     */
    public int selectedGroupIndex = 1;
    /**
     * Stays -1 until a channel is clicked or selected through selectChannel; onHiddenChanged
     * restores the list cursor to it.
     */
    public int selectedChannelPosition = -1;
    public int pendingGroupIndex = 1;
    /**
     * Set by the left/right keys before the group changes. The next channels emission then moves
     * the cursor to row 0 and clears the flag, so a new group always starts at its first channel.
     */
    public boolean pendingSelectFirst = false;

    public ChannelActionListener listener;
    /**
     * Makes onReady fire at most once; it is set before the UI-thread post so a later emission
     * from either observer cannot schedule a second call.
     */
    public boolean groupsReadyNotified = false;
    public boolean groupsLoaded = false;
    public boolean channelsLoaded = false;

    @BindView(R.id.channel_playing)
    public TextView channelPlaying;
    @BindView(R.id.notificationMessage)
    public TextView notificationMessage;
    @BindView(R.id.notificationPane)
    public View notificationPane;
    @BindView(R.id.listViewContainer)
    public View container;
    @BindView(R.id.groupsListViewContainer)
    public View groupsListViewContainer;
    @BindView(R.id.groupsList)
    public HorizontalLeanbackRecyclerView groupsRecyclerView;
    @BindView(R.id.channelList)
    public VerticalLeanbackRecyclerView playlistView;
    @BindView(R.id.channel_info_pane)
    public View programInfoPane;
    @BindView(R.id.program_title)
    public TextView programTitle;
    @BindView(R.id.program_hours)
    public TextView programHours;
    @BindView(R.id.program_icon)
    public ImageView programIcon;
    @BindView(R.id.program_timer)
    public ProgressBar programProgress;
    @BindDimen(R.dimen.channel_item_height)
    public int channelItemHeight;
    @BindDimen(R.dimen.channel_item_margin_bottom)
    public int channelItemMarginBottom;
    @BindDimen(R.dimen.channel_spacing)
    public int channelSpacing;
    @BindDimen(R.dimen.groups_spacing)
    public int groupsSpacing;
    @BindDimen(R.dimen.groups_spacing_large)
    public int groupsSpacingLarge;
    /**
     * Names of the two fixed groups. Copies of them in the view model's list are dropped and these
     * are reinserted at 0 and 1; creation and the long-press dialog compare against the literal
     * "Favorites" rather than this field.
     */
    public String allChannelsGroup = "All channels";
    public String favoritesGroup = "Favorites";
    public ActionsDialog actionsDialog;

    /**
     * The null check covers calls made before ButterKnife binds the views in onActivityCreated.
     */
    public void hideNotification() {
        if (notificationPane == null) return;
        notificationPane.setVisibility(View.GONE);
    }

    /**
     * Hands the refresh to the adapter and does nothing if onActivityCreated has not created one
     * yet.
     */
    public void refreshChannels(int position, int group, PlaylistAdapter.RefreshCallback callback) {
        if (playlistAdapter == null) return;

        playlistAdapter.refresh(position, group, callback);
    }

    /**
     * Removing the pending hide first restarts the 3-second timer, so during fast zapping the name
     * stays visible until 3 s after the last channel.
     */
    public void showChannelName(Channel channel) {
        if (channel == null || channelPlaying == null) return;

        mainHandler.removeCallbacks(hideChannelNameRunnable);
        channelPlaying.setText(channel.name);
        channelPlaying.setVisibility(View.VISIBLE);

        mainHandler.postDelayed(hideChannelNameRunnable, 3000);
    }

    /**
     * Unlike hideChannelNameRunnable, this also clears the text and cancels any pending timed
     * hide.
     */
    public void hideChannelName() {
        if (channelPlaying != null) {
            channelPlaying.setVisibility(View.GONE);
            channelPlaying.setText("");
            mainHandler.removeCallbacks(hideChannelNameRunnable);
        }
    }

    public final Runnable hideChannelNameRunnable = () -> {
        if (channelPlaying == null) return;

        channelPlaying.setVisibility(View.GONE);
    };

    /**
     * Returns "" before the view model is obtained. The group-selection handler also sets "" for
     * index 1, so the long-press dialog treats an empty group as All channels and offers no group
     * lock.
     */
    public String getCurrentGroup() {
        return groupsViewModel == null ? "" : groupsViewModel.getCurrentGroup();
    }

    /**
     * Set from the arguments in onActivityCreated and from the "showEpgInListView" preference in
     * onResume, both only with a valid MainApplication.channelResponse. The EPG pipeline is built
     * only if this is true during onActivityCreated; later changes only decide whether selections
     * are pushed into it.
     */
    public boolean showEpg = false;

    /**
     * Makes left/right on the channel list switch groups instead of moving focus. Only key-down
     * events are handled, and during a reorder both keys are consumed so the group cannot change
     * mid-move.
     */
    public class ChannelKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Returning false for key-up and other keys lets the recycler view handle them as
            // usual.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (playlistView == null) return false;

                if (playlistView.isInMoveMode()) return true;

                pendingSelectFirst = true;
                groupsRecyclerView.selectNext();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (playlistView == null) return false;

                if (playlistView.isInMoveMode()) return true;

                pendingSelectFirst = true;
                groupsRecyclerView.selectPrevious();

                // When moving left lands on All channels at index 1, the row scrolls to 0 so the
                // Favorites tile before it stays visible.
                if (groupsAdapter != null
                    && groupsAdapter.selection.position == 1
                    && groupsRecyclerView.getLayoutManager() != null) {

                    groupsRecyclerView.getLayoutManager().scrollToPosition(0);
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Records the clicked position, then forwards the channel together with the current group name
     * and index through notifyChannelSelected, which drops the event during a reorder.
     */
    public class ChannelClickListener implements LeanbackRecyclerView.ItemClickListener {

        @Override
        public void onItemClick(View view, int channelNumber) {
            selectedChannelPosition = channelNumber;

            if (listener == null) return;

            final PlaylistAdapter adapter = playlistAdapter;

            if (adapter == null) return;

            pendingGroupIndex = selectedGroupIndex;
            final Channel channel = adapter.getChannel(channelNumber);
            notifyChannelSelected(channel, channelNumber, getCurrentGroup(), selectedGroupIndex);
        }
    }

    /**
     * Blanks the channel list. The group handler posts it 500 ms after a group change, and the
     * channels observer cancels it, so the old group's channels are cleared only if the new ones
     * take longer than 500 ms.
     */
    public final Runnable resetFilterRunnable = () -> {
        if (channelsAdapter == null) return;

        channelsAdapter.submitList((PagedList<Channel>) null);
    };
    /**
     * Set on each group change so the channels observer submits null once before the new list,
     * clearing the previous group's items before showing the new group.
     */
    public boolean pendingFilterReset = false;

    /**
     * Moves the list cursor without telling the listener, and returns the channel at that number,
     * or null when the adapter or list view is missing.
     */
    public Channel selectChannel(int channelNumber) {
        if (playlistView == null) return null;

        selectedChannelPosition = channelNumber;
        playlistView.setSelectedPosition(selectedChannelPosition, true, true);

        return playlistAdapter != null ? playlistAdapter.getChannel(channelNumber) : null;
    }

    /**
     * Skipped while the adapter is in move mode, so confirming a reorder with a click does not
     * start playing a channel.
     */
    public final void notifyChannelSelected(Channel channel, int number, final String group, final int groupIndex) {
        if (listener == null) return;

        final PlaylistAdapter adapter = playlistAdapter;
        if (adapter == null) return;
        if(adapter.inMoveMode) return;

        listener.onChannelPlayed(channel, number, group, groupIndex);
    }

    /**
     * Runs each case through post so it applies after pending layout. If the group is already
     * current, the row selects it with false as the second argument. If the index has an empty
     * name, the row falls back to index 1: for groupIndex 5 with an empty name, selectedGroupIndex
     * becomes 1 and pendingGroupIndex 5. Any other group is selected with true.
     */
    public void selectGroup(final int groupIndex) {
        if (groupsRecyclerView == null) return;
        if (groupsAdapter == null) return;

        final String groupName = groupsAdapter.getGroup(groupIndex);

        if (Objects.equals(getCurrentGroup(), groupName)) {
            groupsRecyclerView.post(() -> {
                this.groupsRecyclerView.setSelectedPosition(groupIndex, false);
                selectedGroupIndex = groupIndex;
                pendingGroupIndex = groupIndex;
            });

            return;
        } else if (TextUtils.isEmpty(groupName)) {
            groupsRecyclerView.post(() -> {
                groupsRecyclerView.setSelectedPosition(1, true);
                pendingGroupIndex = groupIndex;
                selectedGroupIndex = 1;
            });

            return;
        }

        groupsRecyclerView.post(() -> {
            groupsRecyclerView.setSelectedPosition(groupIndex, true);
            selectedGroupIndex = groupIndex;
            pendingGroupIndex = groupIndex;
        });
    }

    /**
     * Called by both LiveData observers; it proceeds only once each has delivered at least one
     * emission and an activity and listener exist.
     */
    public final void tryNotifyReady() {
        if (groupsReadyNotified) return;
        if (listener == null || getActivity() == null) return;
        if (!channelsLoaded || !groupsLoaded) return;

        groupsReadyNotified = true;

        getActivity().runOnUiThread(() -> listener.onReady());
    }

    /**
     * Order matters: the view model is obtained and ButterKnife binds views before any view or
     * adapter is used. Without an activity or view it returns early and leaves everything null,
     * which the null checks elsewhere rely on.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() == null) return;
        if (getView() == null) return;

        groupsViewModel = ViewModelProviders
                .of(getActivity())
                .get(GroupsViewModel.class);

        ButterKnife.bind(this, getView());

        channelsAdapter = new PlaylistAdapter(getActivity());

        // "group" preselects a group in the view model, with "Favorites" also selecting index 0,
        // and "show_channel_epg" defaults to true when missing.
        Bundle args = getArguments();
        if (args != null) {
            if (groupsViewModel != null) {
                String group = getArguments().getString("group", "");
                if ("Favorites".equals(group)) {
                    selectedGroupIndex = 0;
                }

                groupsViewModel.setGroup(group, false);
            }

            showEpg = getArguments().getBoolean("show_channel_epg", true);
        }

        this.showEpg = this.showEpg && MainApplication.channelResponse != null && MainApplication.channelResponse.isValid();

        playlistAdapter = channelsAdapter;
        if (getActivity() instanceof ChannelActionListener) {
            listener = (ChannelActionListener) getActivity();
        }

        playlistView.setVerticalSpacing(channelSpacing);
        playlistView.setAdapter(playlistAdapter);
        playlistView.setOnItemClickListener(new ChannelClickListener());
        // Builds the long-press actions for one channel: Favorite always; Move only inside
        // Favorites; Lock unless ChannelBase.isLockedChannel says the channel is locked by itself;
        // Group lock unless the current group is empty. Each item's checked flag picks between its
        // title and altTitle.
        playlistView.setOnItemLongClickListener((view, position) -> {
            if (playlistAdapter == null) return;

            final Channel channel = playlistAdapter.getChannel(position);

            if (channel == null) return;

            final LockState lockState = LockState.instance();
            final String group = getCurrentGroup();

            List<ActionItem> items = new ArrayList<>();
            ActionItem item;

            item = new ActionItem(ActionItem.Type.Favorite);
            item.title = "Add to favorites";
            item.icon = R.drawable.ic_playback_add_favorite;
            item.altTitle = "Remove favorite";
            item.altIcon = R.drawable.ic_baseline_favorite_24px;
            item.checked = channel.favorite;
            items.add(item);

            if ("Favorites".equals(group)) {
            item = new ActionItem(ActionItem.Type.MoveChannel);
            item.title = "Move channel";
            item.icon = R.drawable.ic_unfold_more_24px;
            item.altTitle = "Move channel";
            item.altIcon = R.drawable.ic_unfold_more_24px;
            item.checked = true;
            items.add(item);
            }

            if (!ChannelBase.isLockedChannel(channel)) {
            item = new ActionItem(ActionItem.Type.Lock);
            item.title = "Lock channel";
            item.icon = R.drawable.ic_lock_outline_black_24dp;
            item.altTitle = "Unlock channel";
            item.altIcon = R.drawable.ic_lock_open_black_24dp;
            item.checked = channel.locked;
            items.add(item);
            }

            if (!("".equals(group))) {
            item = new ActionItem(ActionItem.Type.GroupLock);
            item.title = "Lock group";
            item.icon = R.drawable.ic_lock_outline_black_24dp;
            item.altTitle = "Unlock group";
            item.altIcon = R.drawable.ic_lock_open_black_24dp;
            item.checked = lockState.lockedGroups.contains(group);
            items.add(item);
            }

            if (items == null) return;

            actionsDialog = new ActionsDialog();
            actionsDialog.position = position;
            actionsDialog.channel = channel;
            actionsDialog.items = items;
            // Runs when an action is chosen; each case reads the channel again from the adapter by
            // position rather than using the captured one.
            actionsDialog.callback = (itemIndex, selectedItem, selectedPosition, selectedChannel) -> {
                switch (selectedItem.type) {
                    case Favorite:
                        if (listener == null) return;
                        if (playlistAdapter == null) return;
                        if (!listener.onChannelAction(playlistAdapter.getChannel(position), position)) return;

                        selectedItem.checked = !selectedItem.checked;

                        if (actionsDialog == null) return;

                        actionsDialog.dismissAllowingStateLoss();
                        break;
                    // The row redraw and dialog dismissal wait for the host's callback, so the
                    // lock icon updates only after the host finishes.
                    case Lock:
                        if (listener == null) return;
                        if (playlistAdapter == null) return;
                        final Channel c = playlistAdapter.getChannel(position);
                        if (c == null) return;

                        listener.onChannelActionWithCallback(c, position, () -> {
                            if (playlistAdapter == null) return;

                            playlistAdapter.notifyItemChanged(position);
                            if (actionsDialog == null) return;

                            actionsDialog.dismissAllowingStateLoss();
                        });
                        break;
                    // After the host finishes, both adapters redraw fully, since a group lock can
                    // change how the group tile and all its channel rows look.
                    case GroupLock:
                        listener.onGroupAction(group, selectedGroupIndex, () -> {
                            if (actionsDialog == null) return;
                            actionsDialog.dismissAllowingStateLoss();

                            if (groupsAdapter == null) return;
                            groupsAdapter.notifyDataSetChanged();

                            if (playlistAdapter == null) return;
                            playlistAdapter.notifyDataSetChanged();
                        });
                        break;
                    // Refused with a toast while MainService is running. Otherwise the dialog
                    // closes, the channel at the current selection is captured as movedChannel,
                    // and both the list view and the adapter enter move mode.
                    case MoveChannel:
                        if (MainService.isRunning()) {
                            Toast.makeText(getContext(), "Please wait", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (actionsDialog == null) return;
                        if (playlistView == null) return;

                        actionsDialog.dismissAllowingStateLoss();

                        final Channel movedChannel = playlistAdapter.getChannel(playlistAdapter.selection.position);
                        if (movedChannel == null) return;

                        playlistView.setMoveMode(true, playlistAdapter.selection.position);
                        playlistAdapter.setMoveMode(true);
                        playlistAdapter.notifyItemChanged(position);
                        // Each up/down step only swaps rows on screen and moves the selection by
                        // one; nothing is saved until confirmed. For example, pos 3 going up shows
                        // the channel at row 2 and selects 2; row 0 up and the last row down are
                        // ignored.
                        playlistView.setOnMoveItemListener(isUp -> {
                            if (playlistView == null) return;
                            if (playlistAdapter == null) return;

                            final int pos = playlistAdapter.selection.position;

                            if (isUp) {
                                if (pos == 0) return;
                                if (pos == -1) return;

                                playlistAdapter.notifyItemMoved(pos, pos - 1);
                                playlistAdapter.selection.setPosition(pos - 1);
                            } else {
                                if (pos == playlistAdapter.getItemCount() - 1) return;

                                playlistAdapter.notifyItemMoved(pos, pos + 1);
                                playlistAdapter.selection.setPosition(pos + 1);
                            }
                        });
                        // On confirm the adapter leaves move mode; the channel now under the
                        // selection supplies the target favoritePosition, and the database update
                        // runs on the io scheduler.
                        playlistView.setOnConfirmPositionListener(newPosition -> {
                            if (playlistAdapter == null) return;

                            playlistAdapter.setMoveMode(false);

                            final Channel currentChannel = playlistAdapter.getChannel(playlistAdapter.selection.position);
                            if (currentChannel == null) return;

                            if (movedChannel != null) {
                                final int channelFrom = movedChannel.favoritePosition;
                                final int channelTo = currentChannel.favoritePosition;

                                Single.fromCallable(() -> {
                                    final AppDatabase db = AppDatabase.getInstance(getActivity());
                                    // isUp compares stored positions, not key direction. Moving
                                    // favoritePosition 2 to a target at 5 gives isUp true, so the
                                    // channels between go through shiftPositionsDown(5, 2) before
                                    // the moved one takes position 5.
                                    boolean isUp = currentChannel.favoritePosition > movedChannel.favoritePosition;
                                    // Park the moved channel at -1, shift the channels in between, then place it at its target
                                    db.channelDao().runInTransaction(() -> {
                                        db.channelDao().setPosition(-1, channelFrom);

                                        if (isUp) {
                                            db.channelDao().shiftPositionsDown(channelTo, channelFrom);
                                        } else {
                                            db.channelDao().shiftPositionsUp(channelTo, channelFrom);
                                        }

                                        db.channelDao().setPosition(channelTo, -1);
                                    });

                                    // The value only satisfies Single.fromCallable; the subscriber
                                    // ignores it.
                                    return 0;
                                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(value -> {},
                                                error -> {});
                            }
                        });
                        break;
                }
            };
            // Shown through the activity's support fragment manager with no tag.
            actionsDialog.show(getActivity().getSupportFragmentManager(), null);
        });

        // Wraps the cursor at the ends: past the top it jumps to the last row only when
        // canWrapAround allows it, and past the bottom it always returns to row 0.
        playlistView.setOnItemOverScrollListener(new LeanbackRecyclerView.OverScrollListener() {
            @Override
            public void onOverScrollTop(boolean scrolledUp) {
                if (!scrolledUp) return;
                if (playlistAdapter == null) return;
                if (playlistView == null) return;

                if (playlistAdapter.canWrapAround()) {
                    int lastIndex = playlistAdapter.getItemCount() - 1;
                    playlistView.setSelectedPosition(lastIndex, true, true);
                }
            }

            @Override
            public void onOverScrollBottom(boolean scrolledDown) {
                if (!scrolledDown) return;
                if (playlistAdapter == null) return;
                if (playlistView == null) return;

                playlistView.setSelectedPosition(0, true, true);
            }
        });

        if (showEpg) {
            disposables.add(
                    channelSubject
                            .throttleLast(100L, TimeUnit.MILLISECONDS)

                            // process
                            .observeOn(Schedulers.io())
                            .map(channel -> {
                                if (groupsViewModel == null) return null;

                                final ChannelEpgHolder holder = new ChannelEpgHolder();
                                holder.programs = groupsViewModel.getPrograms(channel.id);
                                holder.channel = channel;
                                return holder;
                            })
                            .observeOn(AndroidSchedulers.mainThread())

                            // ui
                            .subscribe(holder -> {
                                if (programTitle == null) return;
                                if (programInfoPane == null) return;
                                if (programHours == null) return;
                                if (holder == null) return;
                                if (holder.channel == null) return;

                                // With no programs the pane shows a placeholder, a "?" icon,
                                // dashes with the channel name and zero progress; this branch
                                // leaves the pane's visibility as it was.
                                if (holder.programs == null
                                        || holder.programs.size() == 0
                                        || holder.programs.get(0) == null) {
                                    programTitle.setText("No information available");
                                    ViewHelper.loadImageOrLetter(programIcon.getContext(), programIcon, null, "?");
                                    programHours.setText(String.format(Locale.US, "%s | %s", "-- - --", holder.channel.name));
                                    programProgress.setProgress(0);
                                } else {
                                    EpgEntry entry = holder.programs.get(0);
                                    ViewHelper.loadImageOrLetter(programIcon.getContext(), programIcon, entry.iconUrl, entry.title);
                                    programTitle.setText(entry.title);
                                    // Duration is rounded to whole minutes: an entry lasting
                                    // 5,400,000 ms shows "90 Minutes".
                                    programHours.setText(String.format(
                                            Locale.US,
                                            "%s - %s | %d Minutes",
                                            entry.formatStart(),
                                            entry.formatEnd(),
                                            Math.round((entry.endMillis - entry.startMillis) / 60000f)
                                    ));
                                    // Progress is the elapsed share in percent, measured in UTC
                                    // millis. With start 0, end 3,600,000 and now 900,000, it is
                                    // 25.
                                    long now = new DateTime(DateTimeZone.UTC).getMillis();
                                    programProgress.setProgress(
                                            Math.round(
                                                    ((now - entry.startMillis) * 100f)
                                                            / (entry.endMillis - entry.startMillis))
                                    );
                                    programInfoPane.setVisibility(View.VISIBLE);
                                }
                            })
            );
        }

        // Pushes the channel under the cursor into the EPG subject, using the current showEpg,
        // which onResume may have changed since the pipeline was built.
        playlistView.setOnItemSelectedListener(i -> {
            if (playlistAdapter == null) return;

            final Channel channel = playlistAdapter.getChannel(i);

            if (channel == null) return;

            if (showEpg) {
                channelSubject.onNext(channel);
            }
        });

        groupsRecyclerView.setHideSelectionOnFocusLoss(false);
        // Tablets get the larger group spacing.
        groupsRecyclerView.setHorizontalSpacing(ViewHelper.isTablet(getActivity()) ? groupsSpacingLarge : groupsSpacing);
        groupsAdapter = new GroupsAdapter();
        groupsRecyclerView.setAdapter(groupsAdapter);

        // New channel data cancels the pending blanking runnable. Favorites at index 0 turns off
        // regularGroup, a queued filter reset clears the list first, and the adapter learns the
        // group index before the new list is submitted.
        groupsViewModel
                .channels
                .observe(this, channels -> {
                    if (mainHandler != null) {
                        mainHandler.removeCallbacks(resetFilterRunnable);
                    }
                    if (selectedGroupIndex == 0) {
                        channelsAdapter.regularGroup = false;
                    } else {
                        channelsAdapter.regularGroup = true;
                    }

                    if (pendingFilterReset) {
                        channelsAdapter.submitList((PagedList<Channel>) null);
                        pendingFilterReset = false;
                    }

                    channelsAdapter.setGroupIndex(selectedGroupIndex);
                    channelsAdapter.submitList(channels);

                    if (pendingSelectFirst) {
                        playlistView.setSelectedPosition(0, true, true);
                        pendingSelectFirst = false;
                    }

                    channelsLoaded = true;
                    tryNotifyReady();
                });

        // Normalises the group list in place, so ["News", "Favorites", "Sports"] becomes
        // ["Favorites", "All channels", "News", "Sports"]. A null emission yields just the two
        // fixed groups.
        groupsViewModel
                .groups
                .observe(this, groups -> {
                    if (groups == null) {
                        groups = new ArrayList<>();
                    }

                    // Remove pre-configured 'All channels' & 'Favorites'
                    for (Iterator<String> i = groups.iterator(); i.hasNext();) {
                        String item = i.next();

                        if (Objects.equals(favoritesGroup, item)
                                || Objects.equals(allChannelsGroup, item)) {
                            i.remove();
                        }
                    }

                    // Insert default elements
                    groups.add(0, favoritesGroup);
                    groups.add(1, allChannelsGroup);

                    groupsLoaded = true;
                    groupsAdapter.differ.submitList(groups);
                    tryNotifyReady();
                });

        // Turns the row's selection callback into an Observable. debounce(90ms) means holding a
        // direction key loads only the group where it stops, and distinctUntilChanged drops
        // repeats of the same index.
        ObservableOnSubscribe<Integer> groupSelections = emitter -> groupsRecyclerView.setOnItemSelectedListener(emitter::onNext);
        disposables.add(
                Observable.create(groupSelections)
                        .debounce(90L, TimeUnit.MILLISECONDS)
                        .distinctUntilChanged()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(i -> {
                            if (groupsAdapter == null) return;

                            final String group = groupsAdapter.getGroup(i);

                            if (group == null) return;

                            selectedGroupIndex = i;
                            pendingFilterReset = true;

                            // Starts the 500 ms timer that blanks the old list if the new group's
                            // channels are slow to arrive.
                            mainHandler.postDelayed(resetFilterRunnable, 500);

                            // Index 1 is All channels, which the view model receives as an empty
                            // group name.
                            if (i == 1) {
                                groupsViewModel.setGroup("", false);
                            } else {
                                groupsViewModel.setGroup(group, false);
                            }
                        })
        );

        // The key listener is attached last and the list takes focus, so the remote first controls
        // the channel list.
        playlistView.setOnKeyListener(new ChannelKeyListener());
        playlistView.requestFocus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlist, container, false);
    }

    /**
     * Glide and handler cleanup swallow any error, so disposal of both Rx pipelines still runs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            Glide.get(getContext()).clearMemory();
        } catch (Throwable ignored) {}

        try {
            mainHandler.removeCallbacks(hideChannelNameRunnable);
        } catch (Throwable ignored) {}

        disposables.dispose();
    }

    /**
     * When shown again, the list regains focus and reselects the last clicked position; the post
     * waits for layout before selecting.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            if (playlistView != null) {
                playlistView.requestFocus();
                playlistView.post(() -> playlistView.setSelectedPosition(
                        selectedChannelPosition, true, true
                ));
            }
        }
    }

    /**
     * Clears the adapter's tracked focused row and position before the fragment pauses.
     */
    @Override
    public void onPause() {
        PlaylistAdapter adapter = playlistAdapter;
        if (adapter != null) {
            adapter.focusedHolder = null;
            adapter.focusedPosition = -1;
        }

        super.onPause();
    }

    /**
     * Reads the "showEpgInListView" preference, default true, on every resume; EPG still needs a
     * valid MainApplication.channelResponse.
     */
    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        showEpg = sharedPref.getBoolean("showEpgInListView", true) && MainApplication.channelResponse != null && MainApplication.channelResponse.isValid();
    }

    /**
     * Created with the fragment and bound to the looper of the constructing thread; it runs the
     * timed channel-name hide and the filter-reset runnable.
     */
    public final Handler mainHandler = new Handler();
}
