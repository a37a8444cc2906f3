/* Stand-in for the Facebook SDK: a sign-in service is not rebuilt. The Facebook app's part (its login screen) is played by whoever answers LoginManager's request; the Graph answers from what that login granted. */
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    private final String token;
    private final JSONObject profile;

    public AccessToken(String token, JSONObject profile) {
        this.token = token;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    JSONObject getProfile() {
        return profile;
    }
}
