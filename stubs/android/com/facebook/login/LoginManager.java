/* Stand-in for the Facebook SDK: a sign-in service is not rebuilt. The Facebook app's part (its login screen) is played by whoever answers LoginManager's request; the Graph answers from what that login granted. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the Facebook app's login for a result. It answers RESULT_OK with an "access_token" extra and
 * the profile fields it grants as further extras, or RESULT_CANCELED.
 */
public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final int REQUEST_CODE = 0xfb;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            public void onActivityResult(int resultCode, Intent data) {
                Bundle extras = data == null ? null : data.getExtras();
                if (resultCode == Activity.RESULT_CANCELED)
                    callback.onCancel();
                else if (extras == null || extras.getString("access_token") == null)
                    callback.onError(new FacebookException("Accesso con Facebook non riuscito"));
                else {
                    JSONObject profile = new JSONObject();
                    try {
                        for (String key : extras.keySet())
                            if (!key.equals("access_token"))
                                profile.put(key, extras.get(key));
                    } catch (JSONException e) {
                        callback.onError(new FacebookException(e.getMessage()));
                        return;
                    }
                    callback.onSuccess(new LoginResult(new AccessToken(extras.getString("access_token"), profile)));
                }
            }
        });
    }
}
