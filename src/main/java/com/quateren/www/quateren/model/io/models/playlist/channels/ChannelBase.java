package com.quateren.www.quateren.model.io.models.playlist.channels;

import com.quateren.www.quateren.model.io.models.playlist.LockState;

/**
 * Lock rules of a channel.
 */
public abstract class ChannelBase {

    /** Locked by itself or through its group. */
    public static boolean isLocked(Channel channel) {
        return channel.locked || isLockedChannel(channel);
    }

    /** Locked through its group, so it can't be locked or unlocked alone. */
    public static boolean isLockedChannel(Channel channel) {
        return LockState.instance().lockedGroups.contains(channel.group);
    }
}
