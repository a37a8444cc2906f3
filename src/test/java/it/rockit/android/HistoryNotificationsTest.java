/*
 * Covers history, the notifications screen, and push handling through both the Firebase service
 * and the GCM receiver. setUp signs in and keeps the user's id and token, so each test can seed
 * data by calling the API directly before MainApp opens. The history tests check the player's
 * history mode, the current album, and the way back to the history list. The push tests check
 * notification 222, the unread flag from utility.getNot, the action-bar marker, and that the wake
 * lock is released when nothing is shown.
 */
package it.rockit.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import host.Host;
import it.rockit.android.firebase.MyFirebaseMessagingService;
import it.rockit.android.fragment.cronologiaFragment;
import it.rockit.android.gcm.GcmIntentService;
import it.rockit.android.helper.utility;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 19-21: history, the notifications screen, push messages. */
@RunWith(RobolectricTestRunner.class)
public class HistoryNotificationsTest {
    /**
     * The signed-in user's id, taken from App.signIn() in setUp and used in every API query string
     * below.
     */
    private String id;
    /**
     * The token from utility.getAuth()[1], sent with the id on each API call.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        App.start();
        id = App.signIn();
        token = utility.getAuth(RuntimeEnvironment.getApplication())[1];
    }

    /**
     * Opens MainApp and blocks until its service reports a login, so drawer screens that need one
     * load as this user.
     */
    private MainApp loggedIn() throws Exception {
        MainApp main = App.main();
        Host.until(() -> main.rockitService.isAuth());
        return main;
    }

    @Test
    public void historyPlaysInHistoryModeAndOpensAnAlbum() throws Exception {
        // Two plays are recorded before the screen opens, so the history list starts with two
        // rows.
        App.api("api.cronologia.php?play=101&android=1&id_user=" + id + "&token=" + token);
        App.api("api.cronologia.php?play=2002&android=1&id_user=" + id + "&token=" + token);
        MainApp main = loggedIn();
        Host.drawer(main, 10);
        ListView list = App.shown(main).getView().findViewById(R.id.list);
        Host.until(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View first = Host.row(list, 0);
        // Row 0 is expected to be "Nebbia sul porto", whose album is "20", as the album button
        // below shows.
        assertTrue(Host.texts(first).contains("Nebbia sul porto"));

        Host.tap(first);
        Host.until(() -> Host.player.mediaPlayer != null && Host.player.mediaPlayer.isPlaying());
        // Starting a track from the history list puts the player in history mode.
        assertTrue(Host.player.cronologia);
        // After leaving for drawer item 1, the player bar returns to the history screen: lastpos
        // keeps the drawer position minus one, so drawer 10 gives 9.
        Host.drawer(main, 1);
        main.findViewById(R.id.player).performClick();
        assertEquals(9, main.lastpos);
        assertTrue(App.shown(main) instanceof cronologiaFragment);

        // first is still the history row view, and its album button opens the album with the row's
        // id_album.
        first.findViewById(R.id.opzione_album).performClick();
        Host.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("20", new JSONObject(App.next(main).getStringExtra("json")).getString("id_album"));
        // Playing from the history list leaves the backend with the same two entries.
        assertEquals(2, App.backend.history(id).size());
    }

    @Test
    public void historyTrackWithoutAlbumDataPlays() throws Exception {
        App.api("api.cronologia.php?play=101&android=1&id_user=" + id + "&token=" + token);
        MainApp main = loggedIn();
        Host.drawer(main, 10);
        ListView list = App.shown(main).getView().findViewById(R.id.list);
        Host.until(() -> list.getAdapter() != null);
        // The history is fetched again and dati_album is removed from its first track, then passed
        // to the fragment through setItems, so the tapped row has no album data.
        JSONObject history = (JSONObject) App.api("api.cronologia.php?id_user=" + id + "&token=" + token);
        history.getJSONArray("brani").getJSONObject(0).remove("dati_album");
        ((cronologiaFragment) App.shown(main)).setItems(history);
        Host.tap(Host.row(list, 0));
        Host.until(() -> Host.player.mediaPlayer != null && Host.player.mediaPlayer.isPlaying());
        // With no album data, the track still plays but the player has no current album.
        assertNull(Host.player.current_album);
    }

    @Test
    public void notificationsScreenListsNewAlbumsAndTogglesNotifications() throws Exception {
        // An artist is made a favourite first, so the notifications screen has new albums to list:
        // three rows.
        App.api("api.preferiti.php?id=" + id + "&token=" + token + "&addpref=10&prov=0");
        MainApp main = loggedIn();
        main.getActionBar().getCustomView().findViewById(R.id.avatar_main).performClick();
        // The avatar in the action bar starts notifiche, and Host.follow returns that started
        // activity.
        notifiche n = (notifiche) Host.follow(main);
        ListView list = n.findViewById(R.id.list);
        Host.until(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        Button toggle = (Button) n.getActionBar().getCustomView().findViewById(R.id.bottone_actionbar);
        // The label is upper-cased before comparing, while the waits below match the lower-case
        // "attiva" and "disattiva" exactly.
        assertEquals("DISATTIVA", toggle.getText().toString().toUpperCase());
        toggle.performClick();
        // Turning notifications off asks for confirmation first; turning them on again below needs
        // no dialog.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> "attiva".equals(toggle.getText().toString()));
        assertFalse(App.backend.notificationsEnabled(id));
        // Turning notifications off also removes every registered device for the user.
        assertTrue(App.backend.devices(id).isEmpty());
        toggle.performClick();
        Host.until(() -> "disattiva".equals(toggle.getText().toString()));
        assertTrue(App.backend.notificationsEnabled(id));
        // Turning them on registers this install's Firebase token as the only device.
        assertEquals(Arrays.asList(FirebaseInstanceId.getInstance().getToken()), App.backend.devices(id));
    }

    @Test
    public void pushOfNewAlbumsNotifiesAndOpensTheNotificationsScreen() throws Exception {
        MainApp main = loggedIn();
        Application app = RuntimeEnvironment.getApplication();
        Bundle message = new Bundle();
        message.putString("from", "push");
        message.putString("action", "nuovi_concerti");
        message.putString("message", "Nuovi album dei tuoi artisti");
        // The service is built and created by Robolectric, and the message is handed to
        // onMessageReceived directly.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The new-albums push posts its notification under id 222.
        Notification shown = shadowOf(nm).getNotification(222);
        assertEquals("Nuovi album dei tuoi artisti", shown.extras.getString(Notification.EXTRA_TEXT));
        // getNot marks unread notifications; after the main looper runs, MainApp shows the
        // notificasel marker in its action bar.
        assertTrue(utility.getNot(app));
        Host.idle();
        assertEquals(View.VISIBLE, main.getActionBar().getCustomView().findViewById(R.id.notificasel).getVisibility());
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        // The last intent saved in the notification's PendingIntent is the one a tap would open.
        Intent open = opens[opens.length - 1];
        assertTrue(open.getBooleanExtra("approckit_album", false));
        notifiche n = Host.launch(notifiche.class, open);
        // Opening notifiche with approckit_album true clears the unread flag, and Back then goes
        // to MainApp instead of just finishing.
        assertFalse(utility.getNot(app));
        n.onBackPressed();
        assertEquals(MainApp.class.getName(), App.next(n).getComponent().getClassName());
        // Without approckit_album, Back only finishes the screen.
        notifiche plain = Host.launch(notifiche.class, new Intent(app, notifiche.class).putExtra("approckit_album", false));
        plain.onBackPressed();
        assertTrue(plain.isFinishing());

        // Clearing all notifications first means a 222 found after the GCM delivery was posted by
        // that path.
        nm.cancelAll();
        gcm(app, message);
        assertNotNull(shadowOf(nm).getNotification(222));
    }

    /** A GCM push delivered to the receiver, then handled by the service it starts. */
    private static void gcm(Application app, Bundle message) {
        // The ordered broadcast carries the c2dm RECEIVE action and is limited to the app's
        // package, so only the app's own receiver gets it.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtras(message), null);
        Host.idle();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The receiver only starts a service; the test takes the last started intent and runs it
        // through GcmIntentService.handleIntent itself.
        Robolectric.buildIntentService(GcmIntentService.class, started.get(started.size() - 1)).create().handleIntent();
    }

    @Test
    public void pushWithoutActionOrLoginReleasesTheWakeLock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle message = new Bundle();
        message.putString("message", "Ciao");
        // A message with no action shows nothing, yet the wake lock taken for it must be released.
        gcm(app, message);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // After logout, even a new-albums action posts no notification 222, and the lock is still
        // released.
        utility.deleteAuth(app);
        message.putString("action", "nuovi_concerti");
        gcm(app, message);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(222));
    }
}
