/* Stand-in for the Facebook SDK: a sign-in service is not rebuilt. The Facebook app's part (its login screen) is played by whoever answers LoginManager's request; the Graph answers from what that login granted. */
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

/** Routes an activity result to the callback registered for its request code. */
public class CallbackManager {
    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final SparseArray<Callback> callbacks = new SparseArray<Callback>();

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null)
            return false;
        callback.onActivityResult(resultCode, data);
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
