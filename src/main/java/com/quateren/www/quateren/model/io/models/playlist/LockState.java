package com.quateren.www.quateren.model.io.models.playlist;

import java.util.HashSet;
import java.util.Set;

/**
 * The parental lock: the PIN, whether it was just verified, and the locked groups.
 */
public class LockState {

    private static final LockState INSTANCE = new LockState();

    public String pin;
    /** Set by a correct PIN; the next protected action consumes it. */
    public boolean verified;
    public Set<String> lockedGroups = new HashSet<>();

    public static LockState instance() {
        return INSTANCE;
    }
}
