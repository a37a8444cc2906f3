/*
 * Checks Robolectric-run rules for the app's adapters and screens against fixed inputs and backend
 * albums. Each test starts the app first. Most tests then either build an adapter directly and
 * query its rows, or open a `detail` screen for an album fetched from the api. They assert on
 * counts, row contents, visibility and enabled states. The detail screen's list keeps a header row
 * at position 0, so its tracks start at row 1, and counts include that header.
 */
package it.rockit.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import host.Host;
import it.rockit.android.adapter.cercaAdapter;
import it.rockit.android.adapter.indexAdapter;
import it.rockit.android.adapter.menuAdapter;
import it.rockit.android.adapter.miamiAdapter;
import it.rockit.android.helper.param;
import it.rockit.android.helper.utility;
import it.rockit.android.helper.vistaopzioni;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before
    public void setUp() throws Exception {
        App.start();
    }

    /**
     * Each element is a separate empty object, so later `assertSame` checks can tell which source
     * list a row came from.
     */
    private static ArrayList<JSONObject> items(int n) {
        ArrayList<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < n; i++)
            out.add(new JSONObject());
        return out;
    }

    /**
     * Blocks until both the player and the track list's adapter exist, so callers can read rows
     * and drive the player bar without racing the activity's setup.
     */
    private static detail detail(JSONObject album) throws Exception {
        detail d = Host.launch(detail.class, new Intent(RuntimeEnvironment.getApplication(), detail.class).putExtra("json", album.toString()));
        Host.until(() -> d.player != null && ((ListView) d.findViewById(R.id.list)).getAdapter() != null);
        return d;
    }

    /**
     * The compila endpoint answers with an array; only its first element, the album object with
     * its "brani" tracks, is used.
     */
    private static JSONObject album(String id) throws Exception {
        return ((JSONArray) App.api("api.compila.php?id=" + id)).getJSONObject(0);
    }

    @Test
    public void searchHeadersSplitAlbumsArtistsAndTracks() throws Exception {
        ArrayList<JSONObject> albums = items(2), artists = items(1), tracks = items(3);
        cercaAdapter search = new cercaAdapter(App.main(), albums, artists, tracks);
        // 2 albums + 1 artist + 3 tracks + 3 section headers = 9 rows.
        assertEquals(9, search.getCount());
        // Layout traced from the counts: header 0, albums 1–2, header 3, artist 4, header 5,
        // tracks 6–8; headers return no item and cannot be clicked.
        for (int header : new int[]{0, 3, 5}) {
            assertNull(search.getItem(header));
            assertFalse(search.isEnabled(header));
        }
        assertSame(albums.get(1), search.getItem(2));
        assertFalse(search.isArtist(2));
        assertSame(artists.get(0), search.getItem(4));
        assertTrue(search.isArtist(4));
        assertFalse(search.isArtist(6));
        assertSame(tracks.get(2), search.getItem(8));
    }

    @Test
    public void menuRowsNeedALoginFromFavouritesOn() throws Exception {
        MainApp main = App.main();
        menuAdapter menu = main.mNavigationDrawerFragment.adapter;
        ListView list = main.mNavigationDrawerFragment.list;
        // Expected enabled state per drawer row while signed out: rows 6 and 8–11 are off and
        // every other row is on.
        Boolean[] loggedOut = {true, true, true, true, true, true, false, true, false, false, false, false, true};
        Host.row(list, 0);
        for (int i = 0; i < loggedOut.length; i++)
            assertEquals("row " + i, loggedOut[i], menu.isEnabled(i));
        App.signIn();
        // The check must finish, which the wait on `isAuth` ensures, before the rows are read
        // again; only then do rows 8–11 turn on, while row 6 stays off.
        main.rockitService.checkauth();
        Host.until(() -> main.rockitService.isAuth());
        Host.row(list, 0);
        assertEquals(Arrays.asList(true, true, true, true), Arrays.asList(menu.isEnabled(8), menu.isEnabled(9), menu.isEnabled(10), menu.isEnabled(11)));
        assertFalse(menu.isEnabled(6));
    }

    @Test
    public void bandNamesOnlyForVariousArtists() throws Exception {
        // Album 101 is a compilation, so its first track row shows the band name.
        detail compilation = detail(album("101"));
        View track = Host.row((ListView) compilation.findViewById(R.id.list), 1);
        assertEquals(View.VISIBLE, track.findViewById(R.id.band).getVisibility());
        assertEquals("I Fulmini", PlayerTest.text(track, R.id.band));

        JSONObject single = album("1");
        // With the band removed and the album not a compilation, the band view is hidden but keeps
        // its space (INVISIBLE, not GONE).
        single.getJSONArray("brani").getJSONObject(1).remove("band");
        track = Host.row((ListView) detail(single).findViewById(R.id.list), 1);
        assertEquals(View.INVISIBLE, track.findViewById(R.id.band).getVisibility());
    }

    @Test
    public void listsBindMissingAndNonObjectEntries() throws Exception {
        JSONObject none = album("1");
        // Without a "brani" array the list still binds, holding only the header row.
        none.remove("brani");
        assertEquals(1, ((ListView) detail(none).findViewById(R.id.list)).getAdapter().getCount());
        JSONObject gap = album("1");
        // A JSON null in place of a track object must not stop the next row from rendering.
        gap.getJSONArray("brani").put(1, JSONObject.NULL);
        ListView tracks = detail(gap).findViewById(R.id.list);
        assertNotNull(Host.row(tracks, 2));

        MainApp main = App.main();
        // Entry 0 is a bare string rather than an object; `getView` must still return a view for
        // it and render the object entry's title.
        indexAdapter rows = new indexAdapter(main, new JSONArray("[\"x\", {\"de_titolo\": \"Luci\"}]"), null, true);
        ListView list = new ListView(main);
        assertNotNull(rows.getView(0, null, list));
        assertTrue(Host.texts(rows.getView(1, null, list)).contains("Luci"));
    }

    @Test
    public void trackOptionsReopenedWhileClosingStayOpen() throws Exception {
        View row = Host.row((ListView) detail(album("1")).findViewById(R.id.list), 1);
        vistaopzioni options = row.findViewById(R.id.cellaopzioni);
        View button = options.findViewById(R.id.opz);
        // Three clicks toggle open, closed, open, so the last click lands while the close is still
        // running.
        button.performClick();
        button.performClick();
        button.performClick();
        // Letting 400 ms pass runs the pending animation out; the panel must end open with its
        // content visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(options.aperto);
        assertEquals(View.VISIBLE, options.getChildAt(0).getVisibility());
    }

    @Test
    public void playerBarEnablesPrevAndNextByTrackPosition() throws Exception {
        detail d = detail(album("1"));
        View bar = d.findViewById(R.id.player);
        // Each case is {curtrack, totaltrack, prev, next, play_pause}; on 1/3 there is no previous
        // track, on 3/3 no next track, and 0/0 disables all three.
        int[][] cases = {{2, 3, 1, 1, 1}, {1, 3, 0, 1, 1}, {3, 3, 1, 0, 1}, {0, 0, 0, 0, 0}};
        for (int[] c : cases) {
            Bundle info = new Bundle();
            info.putInt("curtrack", c[0]);
            info.putInt("totaltrack", c[1]);
            // Re-enabling play_pause before each case makes any disabled result come from this
            // `infosong` call, not from the case before.
            bar.findViewById(R.id.play_pause).setEnabled(true);
            d.infosong(info);
            String at = c[0] + "/" + c[1];
            assertEquals(at, c[2] == 1, bar.findViewById(R.id.prev).isEnabled());
            assertEquals(at, c[3] == 1, bar.findViewById(R.id.next).isEnabled());
            assertEquals(at, c[4] == 1, bar.findViewById(R.id.play_pause).isEnabled());
        }
    }

    @Test
    public void removeplaylistDropsOnlyTheNamedTrack() throws Exception {
        detail d = detail(album("1"));
        Bundle none = new Bundle();
        none.putString("play", "1");
        // Without a "dettaglio" id nothing is removed, and all 4 tracks stay.
        d.removeplaylist(none);
        assertEquals(4, d.json.getJSONArray("brani").length());
        Bundle one = new Bundle(none);
        one.putString("dettaglio", "102");
        d.removeplaylist(one);
        JSONArray left = d.json.getJSONArray("brani");
        assertEquals(3, left.length());
        assertEquals("101", left.getJSONObject(0).getString("id_brano"));
        assertEquals("103", left.getJSONObject(1).getString("id_brano"));
        // 3 remaining tracks plus the header row.
        assertEquals(3 + 1, ((ListView) d.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void festivalDaysAndStageOrder() throws Exception {
        MainApp main = App.main();
        // Day 0 (20150605) has A–D on three stages, and day 1 has only E; "riga;rotta;;" is
        // malformed and must not produce a row.
        String csv = "20150605;20:00;A;x;ALTRO;1\n20150605;21:00;B;http://x/b;TORCIDA;2\n20150605;22:00;C;x;PERTINI;3\n"
                + "20150605;23:00;D;x;PERTINI;4\nriga;rotta;;\n20150606;20:00;E;x;TORCIDA;5\n";
        miamiAdapter festival = new miamiAdapter(main, new InputStreamReader(new ByteArrayInputStream(csv.getBytes("UTF-8"))));
        ListView list = new ListView(main);
        list.setAdapter(festival);
        festival.giorno = 0;
        // 2 leading rows, then Pertini's header with C and D (3), Collinetta's with A (2), and
        // Wind's with B (2), so 9.
        assertEquals(2 + 3 + 2 + 2, festival.getCount());
        String[] rows = {"PALCO SANDRO PERTINI", "C", "D", "LA COLLINETTA DI JACK", "A", "PALCO WIND", "B"};
        for (int i = 0; i < rows.length; i++)
            assertTrue(rows[i], Host.texts(Host.row(list, i + 2)).contains(rows[i]));
        festival.giorno = 1;
        // 2 leading rows plus Wind's header and E.
        assertEquals(2 + 2, festival.getCount());
    }

    @Test
    public void queryStringSkipsEmptyValuesAndEncodesTheRest() {
        ArrayList<param> p = new ArrayList<param>(Arrays.asList(new param("q", "rock & roll"), new param("vuoto", ""),
                new param("start", 40), new param("v", 1.5f)));
        // The empty "vuoto" is dropped; spaces become %20 (not +) and & becomes %26, while the int
        // and float are written as plain text.
        assertEquals("q=rock%20%26%20roll&start=40&v=1.5", service.encode_forGET(p));
    }

    @Test
    public void linkClassifiersTellTheKindsApart() {
        assertTrue(utility.isalbum("webzine://album/5"));
        assertTrue(utility.iscompilation("webzine://compilation/101"));
        assertTrue(utility.issong("webzine://brano/101"));
        assertTrue(utility.isplaylist("webzine://playlist/201"));
        // The playlist and userplaylist classifiers reject each other's links, and a web article
        // link is not an album.
        assertFalse(utility.isuserplaylist("webzine://playlist/201"));
        assertTrue(utility.isuserplaylist("webzine://userplaylist/1/301"));
        assertFalse(utility.isplaylist("webzine://userplaylist/1/301"));
        assertFalse(utility.isalbum("http://www.webzine.example/articolo/5"));
    }
}
