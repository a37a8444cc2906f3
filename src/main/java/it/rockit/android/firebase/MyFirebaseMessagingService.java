/*
 * Shows a system notification and sends an in-app broadcast when a Firebase message arrives with a
 * data payload whose "action" is "nuovi_concerti". onMessageReceived logs the sender and any
 * notification body, and hands a non-empty data map to sendNotification. sendNotification builds a
 * back-stack PendingIntent to the notifiche screen, calls utility.setNot, broadcasts
 * "approckit_album" through LocalBroadcastManager, and posts a notification whose text is the
 * data's "message" value. Messages with any other action, or with no data at all, produce no
 * notification.
 */
package it.rockit.android.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.rockit.android.R;
import it.rockit.android.helper.utility;
import it.rockit.android.notifiche;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Looked up again on every sendNotification call rather than once per service.
     */
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Only the data map can trigger a notification; a message carrying just a notification
        // part is logged below and nothing else.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            Log.d(TAG, "Message data payload: " + data);

            sendNotification(data);
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
    /**
     * Acts only when "action" equals "nuovi_concerti"; a missing action gives null, which fails
     * the equals check, so nothing is shown.
     */
    private void sendNotification(Map<String, String> msg) {

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if ("nuovi_concerti".equals(msg.get("action"))){
            Intent intent = new Intent(this, notifiche.class);
            // The extra "approckit_album" set to true is what the opened notifiche screen
            // receives.
            intent.putExtra("approckit_album", true);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Adding the parent stack of notifiche means Back from the opened screen goes to its
            // declared parent, not out of the app.
            stackBuilder.addParentStack(notifiche.class);
            stackBuilder.addNextIntent(intent);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request
            // code 0 instead of keeping the old ones.
            PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            // A fixed id means a new alert replaces the one already showing rather than adding a
            // second.
            int notificationId = 222;

            utility.setNot(this);
            LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
            // Any receiver registered locally for "approckit_album" is told about the new data,
            // whether or not the notification is tapped.
            Intent intenterr = new Intent("approckit_album");
            mLocalBroadcastManager.sendBroadcast(intenterr);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // setContentText gets null when the data has no "message" key, so the notification
            // shows only the app name.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentTitle(getString(R.string.app_name))
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                            .setContentText(msg.get("message"));


            // Devices on Lollipop or later get the alternate small icon; older ones use the
            // launcher icon.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setSmallIcon(R.drawable.ic_launcher_alt);
            } else {
                mBuilder.setSmallIcon(R.drawable.ic_launcher);
            }


            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(notificationId, mBuilder.build());
        }
    }
}
