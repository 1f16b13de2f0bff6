/*
 * Stand-in for the Facebook SDK's Profile: Facebook login is a sign-in service that cannot be
 * reached here. The profile is what the host handed back with the login (login.LoginManager).
 */
package com.facebook;

import android.net.Uri;

import java.util.ArrayList;

public final class Profile {
    private static Profile current;
    private final String firstName;
    private final String lastName;
    private final Uri pictureUri;

    public Profile(String firstName, String lastName, Uri pictureUri) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.pictureUri = pictureUri;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /** The one picture the host handed back, whatever the size asked; null when it gave none. */
    public Uri getProfilePictureUri(int width, int height) {
        return pictureUri;
    }

    /** Tells every tracking ProfileTracker when the profile changes. */
    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        // Trackers are called at once on the caller's thread, with profiles compared by identity;
        // the SDK sends a local broadcast.
        if (old != profile) {
            for (ProfileTracker tracker : new ArrayList<>(ProfileTracker.TRACKERS)) {
                tracker.onCurrentProfileChanged(old, profile);
            }
        }
    }
}
