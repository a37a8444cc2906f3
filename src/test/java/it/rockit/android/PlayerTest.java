/*
 * Tests album detail and playback through the player service reached as Host.player, plus the
 * player bar, media keys, phone calls, the stop action in the notification, closing after a pause,
 * and ads. The helpers open, playing, text and title are shared: open taps a home row and waits
 * for the detail list, and playing also taps its first track and waits until the media player is
 * playing. FavouritesTest and PlaylistTest reuse open. Many checks read Host.player.mediaPlayer,
 * which is null once the player has stopped or closed.
 */
package it.rockit.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import host.Host;
import it.rockit.android.fragment.indexFragment;
import it.rockit.android.helper.mediabroadcast;
import it.rockit.android.helper.utility;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

/** Jobs 6-8 and 27: album detail, playing it, the player bar, ads. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Before
    public void setUp() throws Exception {
        App.start();
    }

    /** The detail of the home list's row, in MainApp from App.main(). */
    static detail open(MainApp main, int row) throws Exception {
        // The row is taken from the shown indexFragment, so MainApp must still be on the home
        // list; Host.follow returns the detail that was started, and the method waits for its
        // adapter.
        Host.tap(Host.row(((indexFragment) App.shown(main)).list, row));
        detail d = (detail) Host.follow(main);
        Host.until(() -> ((ListView) d.findViewById(R.id.list)).getAdapter() != null);
        return d;
    }

    static String text(View v, int id) {
        // Reads the text of the TextView with the given id under v.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void albumDetail() throws Exception {
        detail d = open(App.main(), 0);
        ListView list = d.findViewById(R.id.list);
        // Row 0 is the album header and the tracks start at row 1, so the four tracks give 5
        // adapter rows.
        View header = Host.row(list, 0);
        assertEquals("Canzoni di mare", text(header, R.id.band));
        assertEquals("I Fulmini", text(header, R.id.titolo));
        assertEquals(View.VISIBLE, header.findViewById(R.id.compra).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.preferiti).getVisibility());
        View track = Host.row(list, 1);
        assertEquals("01.", text(track, R.id.traccia));
        // On track rows the band view is INVISIBLE, so it is hidden but still takes up its space.
        assertEquals(View.INVISIBLE, track.findViewById(R.id.band).getVisibility());
        assertEquals(4 + 1, list.getAdapter().getCount());
    }

    static detail playing(MainApp main) throws Exception {
        detail d = open(main, 0);
        // Row 1 is the album's first track.
        Host.tap(Host.row((ListView) d.findViewById(R.id.list), 1));
        Host.until(() -> Host.player.mediaPlayer != null && Host.player.mediaPlayer.isPlaying());
        return d;
    }

    static String title(View screen) {
        // Reads the track title shown in the player bar found under screen.
        return text(screen.findViewById(R.id.player), R.id.title);
    }

    @Test
    public void playsTheTappedTrack() throws Exception {
        // Signing in lets the play be recorded in history, where track "101" appears.
        String id = App.signIn();
        detail d = playing(App.main());
        View bar = d.findViewById(R.id.player);
        Host.until(() -> "Ritorno".equals(title(bar)));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Canzoni di mare", text(bar, R.id.album));
        // On the first track, previous is disabled and next is enabled.
        assertFalse(bar.findViewById(R.id.prev).isEnabled());
        assertTrue(bar.findViewById(R.id.next).isEnabled());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The playback notification uses id 1 and shows the track title.
        assertEquals("Ritorno", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        Host.until(() -> App.backend.history(id).contains("101"));
        assertEquals(DataSource.toDataSource(App.backend.base() + "stream/101.wav"), shadowOf(Host.player.mediaPlayer).getDataSource());
    }

    @Test
    public void advancesOnCompletionAndMediaKeys() throws Exception {
        View bar = playing(App.main()).findViewById(R.id.player);
        // Firing the completion listener moves to the second track, which enables previous.
        shadowOf(Host.player.mediaPlayer).invokeCompletionListener();
        Host.until(() -> "Cartoline".equals(title(bar)) && Host.player.mediaPlayer.isPlaying());
        assertTrue(bar.findViewById(R.id.prev).isEnabled());
        // A media-previous key sent through mediabroadcast goes back to the first track.
        new mediabroadcast().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
        Host.until(() -> "Ritorno".equals(title(bar)));
    }

    @Test
    public void destroyedPlayerNoLongerHearsTheMediaKeys() throws Exception {
        // An earlier player instance is created and destroyed before a new one plays.
        mp3player old = Robolectric.buildService(mp3player.class).create().destroy().get();
        detail d = playing(App.main());
        d.findViewById(R.id.play_pause).performClick();
        Host.idle();
        assertFalse(Host.player.mediaPlayer.isPlaying());
        // The click pauses the live player, and the destroyed instance must not have called
        // stopSelf.
        assertFalse(shadowOf(old).isStoppedBySelf());
    }

    @Test
    public void pausesForACallAndStopsFromTheNotification() throws Exception {
        playing(App.main());
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback, and returning to idle resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(Host.player.mediaPlayer.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(Host.player.mediaPlayer.isPlaying());

        // FLAG_NO_CREATE returns only a PendingIntent that already exists, here the one with
        // request code 3340 and azione 3340; if none existed it would return null and send() would
        // fail.
        PendingIntent stop = PendingIntent.getService(app, 3340, new Intent(app, mp3player.class).putExtra("azione", 3340), PendingIntent.FLAG_NO_CREATE);
        stop.send();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent delivered = started.get(started.size() - 1);
        // The started intent is only recorded, so it is handed to the live player's
        // onStartCommand, which stops playback and clears every notification.
        Host.player.onStartCommand(delivered, 0, 1);
        assertNull(Host.player.mediaPlayer);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void closesThirtySecondsAfterPause() throws Exception {
        detail d = playing(App.main());
        d.findViewById(R.id.play_pause).performClick();
        Host.idle();
        assertFalse(Host.player.mediaPlayer.isPlaying());
        // Real sleeps bracket a thirty-second limit: the player is still there at 25 seconds and
        // gone by 32, so this test takes over half a minute.
        Thread.sleep(25_000);
        assertNotNull(Host.player.mediaPlayer);
        Thread.sleep(7_000);
        assertNull(Host.player.mediaPlayer);
    }

    @Test
    public void playerBarOnEveryScreenOpensThePlayingAlbum() throws Exception {
        playing(App.main());
        // A second MainApp shows the same bar for the track already playing, and clicking it opens
        // album "1".
        MainApp other = App.main();
        View bar = other.findViewById(R.id.player);
        Host.until(() -> bar.getVisibility() == View.VISIBLE && "Ritorno".equals(text(bar, R.id.title)));
        bar.performClick();
        Intent opened = App.next(other);
        assertEquals(detail.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", new JSONObject(opened.getStringExtra("json")).getString("id_album"));
    }

    @Test
    public void bannerStaysEmptyAndEveryFourthTrackAsksForAnInterstitial() throws Exception {
        // A one-element array lets the anonymous receiver change the count.
        final int[] asked = {0};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                asked[0]++;
            }
        }, new IntentFilter("inter"));
        detail d = playing(App.main());
        LinearLayout banner = Host.row((ListView) d.findViewById(R.id.list), 0).findViewById(R.id.ads);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // The banner holds an AdView, but it stays GONE.
        assertEquals(View.GONE, banner.getChildAt(0).getVisibility());
        // Three clicks on next plus the first track make four tracks started, which should send
        // exactly one "inter" broadcast.
        for (int next = 0; next < 3; next++) {
            d.findViewById(R.id.next).performClick();
            Host.until(() -> Host.player.mediaPlayer != null && Host.player.mediaPlayer.isPlaying());
        }
        Host.until(() -> asked[0] == 1);
        // Ads are on: the no-ads flag is false and the service reports ads.
        assertFalse(utility.getNoAds(d));
        assertTrue(d.rockitService.isAds());
    }
}
