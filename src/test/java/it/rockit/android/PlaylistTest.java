/*
 * Tests the user's playlists. setUp signs in and keeps the user id. add calls api.playlist.php
 * with the saved id and token; passing "0" as the playlist makes a new one named by the title,
 * whose id is then looked up by name. choose opens the playlist picker from the first track of an
 * album detail. The tests cover removing a track from a playlist, creating a playlist with the
 * name check, and adding to an existing one.
 */
package it.rockit.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import host.Host;
import it.rockit.android.fragment.indexFragment;
import it.rockit.android.helper.utility;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 17 and 18: my playlists, adding a track to one. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private String id;

    @Before
    public void setUp() throws Exception {
        App.start();
        id = App.signIn();
    }

    private void add(String playlist, String track, String title) throws Exception {
        // auth[0] is the user id and auth[1] the token, as the query string uses them.
        String[] auth = utility.getAuth(RuntimeEnvironment.getApplication());
        App.api("api.playlist.php?add_play=" + playlist + "&add_brano=" + track + "&add_titolo=" + title + "&id_user=" + auth[0] + "&token=" + auth[1]);
    }

    private static playlist choose(detail d) throws Exception {
        // Row 1 is the album's first track; its playlist button starts the picker, and the method
        // waits for the picker's list.
        Host.row((ListView) d.findViewById(R.id.list), 1).findViewById(R.id.opzione_playlist).performClick();
        playlist p = (playlist) Host.follow(d);
        Host.until(() -> ((ListView) p.findViewById(R.id.list)).getAdapter() != null);
        return p;
    }

    @Test
    public void myPlaylistOpensAndATrackIsRemoved() throws Exception {
        // Playlist "0" makes a new one named "Viaggio" holding track 101; its id is then used to
        // add track 203.
        add("0", "101", "Viaggio");
        String playlist = App.backend.playlistId(id, "Viaggio");
        add(playlist, "203", "");
        MainApp main = App.main();
        Host.until(() -> main.rockitService.isAuth());
        // Drawer position 9 is the user's playlists, whose row 0 shows the two tracks just added.
        Host.drawer(main, 9);
        Host.until(() -> App.shown(main) instanceof indexFragment && ((indexFragment) App.shown(main)).ad != null);
        indexFragment mine = (indexFragment) App.shown(main);
        assertTrue(Host.texts(Host.row(mine.list, 0)).contains("2 tracce"));
        Host.tap(Host.row(mine.list, 0));
        detail d = (detail) Host.follow(main);
        ListView list = d.findViewById(R.id.list);
        Host.until(() -> list.getAdapter() != null);

        // Inside a playlist's detail, the same button asks to remove the track, using the
        // eliminaplaylist message.
        Host.row(list, 1).findViewById(R.id.opzione_playlist).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(d.getString(R.string.eliminaplaylist), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming takes the list from header plus two tracks down to 2 rows, and only "203" is
        // left in the backend.
        Host.until(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("203"), App.backend.playlistTracks(playlist));
    }

    @Test
    public void trackGoesToANewPlaylistThenToAnExistingOne() throws Exception {
        MainApp main = App.main();
        Host.until(() -> main.rockitService.isAuth());
        detail d = PlayerTest.open(main, 0);
        playlist p = choose(d);
        // The user has no playlists yet, and the home list behind is still at its first page of
        // 40.
        assertEquals(0, ((ListView) p.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(40, ((indexFragment) App.shown(main)).ad.getCount());
        p.getActionBar().getCustomView().findViewById(R.id.add_play).performClick();
        nuovaplaylist n = (nuovaplaylist) Host.follow(p);
        EditText name = n.findViewById(R.id.playlistname);
        // "ab" is below the three-character minimum, so a min3 dialog appears and nothing is
        // created.
        name.setText("ab");
        n.findViewById(R.id.crea).performClick();
        assertEquals(n.getString(R.string.min3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        name.setText("Estate");
        n.findViewById(R.id.crea).performClick();
        // A valid name creates the playlist, finishes the screen, and adds the album's first
        // track, "101".
        Host.until(n::isFinishing);
        String estate = App.backend.playlistId(id, "Estate");
        assertEquals("101", App.backend.playlistTracks(estate).get(0));

        playlist again = choose(d);
        ListView list = again.findViewById(R.id.list);
        // The picker now lists the one playlist; choosing it with the same track again leaves
        // "Estate" with a single entry.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Host.until(again::isFinishing);
        assertEquals(1, App.backend.playlistTracks(estate).size());
    }
}
