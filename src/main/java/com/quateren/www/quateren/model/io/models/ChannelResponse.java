package com.quateren.www.quateren.model.io.models;

import java.io.Serializable;

/**
 * The activation server's answer: the playlists to load, their user agents, the guide flag and
 * the onboarding data.
 */
public class ChannelResponse implements Serializable {

    /** "active" when the code was accepted. */
    public String status;
    /** The server's words for the user, such as why a code was refused. */
    public String message;
    public String code;
    public String expireDate;
    public String[] playlistUrls;
    /** User agent of each playlist URL, by index; missing ones take the default. */
    public String[] userAgents;
    public boolean guide;
    public boolean showOnboarding;
    public int timeoutSeconds;

    public String[] getUserAgents() {
        return userAgents == null ? new String[0] : userAgents;
    }

    public boolean isGuideEnabled() {
        return guide;
    }

    /** The guide loads after the playlists. */
    public boolean isActive() {
        return guide;
    }

    public boolean isAccepted() {
        return "active".equals(status);
    }

    public boolean isValid() {
        return isAccepted() && playlistUrls != null && playlistUrls.length > 0;
    }
}
