/*
 * Takes incoming Google Cloud Messaging pushes on the IntentService's worker thread and turns
 * new-concert messages into a system notification. onHandleIntent continues only when the intent
 * has extras and utility.getAuth returns non-null. It asks GoogleCloudMessaging for the message
 * type and passes only plain messages to sendNotification. sendNotification builds a notification
 * that opens notifiche and calls utility.setNot. It also sends the local broadcast
 * "approckit_album", which DataUpdateReceiver turns into a notificaalbulm callback on its
 * listener.
 */
package it.rockit.android.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.rockit.android.R;
import it.rockit.android.helper.utility;
import it.rockit.android.notifiche;

public class GcmIntentService extends IntentService {
	public GcmIntentService() {
		super("GcmIntentService");
	}

	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// With no extras or no auth value, the message is dropped without any logging.
		if (extras != null && utility.getAuth(this) != null) {
			utility.info("json " + extras.toString());
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);

			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
						.equals(messageType)) {

				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
						.equals(messageType)) {

				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
						.equals(messageType)) {
					// Send-error and deleted message types reach empty branches and are ignored.
					sendNotification(extras);
				}
			}
		}
		// Releases the wake lock the receiver holds for this intent, whatever the intent carried.
		// It must stay after the message has been handled.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(Bundle msg) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only "nuovi_concerti" posts a notification; a message without "action" posts none.
		if ("nuovi_concerti".equals(msg.getString("action"))) {
			// The activity is launched with the boolean extra "approckit_album" set to true.
			Intent notificheIntent = new Intent(this, notifiche.class);
			notificheIntent.putExtra("approckit_album", true);

			// addParentStack puts notifiche's declared parent activities under it, so Back from
			// the opened screen goes into the app instead of leaving it.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			notificheIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			stackBuilder.addParentStack(notifiche.class);
			stackBuilder.addNextIntent(notificheIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every such
			// notification and overwrites its extras each time.
			PendingIntent contentIntent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// The fixed id means each new message replaces the previous notification instead of
			// adding another one.
			int not = 222;
			utility.setNot(this);

			LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager
					.getInstance(this);
			// Create a new Intent to send to the broadcast receiver
			Intent intenterr = new Intent("approckit_album");
			// Only receivers registered for this action get it, such as a DataUpdateReceiver after
			// registerLocalBroadcast.
			mLocalBroadcastManager.sendBroadcast(intenterr);
			// The same "message" text is both the collapsed line and the expanded BigTextStyle
			// body. setAutoCancel removes the notification when it is tapped.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(getString(R.string.app_name))
					.setStyle(
							new NotificationCompat.BigTextStyle().bigText(msg
									.getString("message")))
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentText(msg.getString("message")).setAutoCancel(true);

			mBuilder.setContentIntent(contentIntent);
			mNotificationManager.notify(not, mBuilder.build());
		}

	}
}
