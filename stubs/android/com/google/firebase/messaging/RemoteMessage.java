/* Stand-in for Firebase Cloud Messaging (not served by any registry here): a push message built from the extras the push service delivers. */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    /** Extras under this key carry the notification part; "from" names the sender; the rest is data. */
    public static final String NOTIFICATION_BODY = "notification.body";

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : extras.keySet())
            if (!key.equals("from") && !key.equals(NOTIFICATION_BODY) && extras.get(key) instanceof String)
                data.put(key, extras.getString(key));
        return data;
    }

    public Notification getNotification() {
        return extras.containsKey(NOTIFICATION_BODY) ? new Notification(extras.getString(NOTIFICATION_BODY)) : null;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
