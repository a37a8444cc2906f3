/* Stand-in for the Facebook SDK: a sign-in service is not rebuilt. The Facebook app's part (its login screen) is played by whoever answers LoginManager's request; the Graph answers from what that login granted. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    /** null when the request failed. */
    public JSONObject getJSONObject() {
        return object;
    }
}
