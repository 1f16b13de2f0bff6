/*
 * Stand-in for the Facebook SDK's ProfileTracker: Facebook login is a sign-in service that cannot
 * be reached here. A tracker follows Profile.setCurrentProfile from construction to stopTracking.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * No startTracking or isTracking here, unlike the SDK's tracker.
 */
public abstract class ProfileTracker {
    static final List<ProfileTracker> TRACKERS = new ArrayList<>();

    public ProfileTracker() {
        TRACKERS.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
        TRACKERS.remove(this);
    }
}
