/*
 * Stand-in for the Facebook SDK's CallbackManager: Facebook login is a sign-in service that cannot
 * be reached here. It hands an activity result on to what registered for its request code
 * (login.LoginManager).
 */
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

/**
 * A class here; in the SDK, CallbackManager is an interface that Factory implements.
 */
public class CallbackManager {

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final SparseArray<Callback> callbacks = new SparseArray<>();

    private CallbackManager() {
    }

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    /** False when nothing registered for requestCode. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
