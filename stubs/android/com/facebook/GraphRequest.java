/* Stand-in for the Facebook SDK: a sign-in service is not rebuilt. The Facebook app's part (its login screen) is played by whoever answers LoginManager's request; the Graph answers from what that login granted. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread with the asked "fields" that the login granted; no profile, no object. */
    public void executeAsync() {
        JSONObject me = null;
        JSONObject profile = accessToken == null ? null : accessToken.getProfile();
        if (profile != null) {
            me = new JSONObject();
            String fields = parameters.getString("fields");
            List<String> asked = fields == null ? null : Arrays.asList(fields.split(","));
            try {
                for (Iterator<String> keys = profile.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (asked == null || asked.contains(key))
                        me.put(key, profile.opt(key));
                }
            } catch (JSONException e) {
                me = null;
            }
        }
        final JSONObject object = me;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onCompleted(object, new GraphResponse(object));
            }
        });
    }
}
