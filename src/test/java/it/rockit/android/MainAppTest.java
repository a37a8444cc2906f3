/*
 * Tests for MainApp's drawer screens: the paged home list, the compilations, editorial playlist
 * and latest-album lists, search, the festival programme, and an app link. The index helper polls
 * until the shown fragment is an indexFragment whose adapter holds an exact number of rows; it is
 * used for the first load and for the next page. Drawer positions map to screens (0 festival, 2
 * compilations, 3 editorial playlists, 4 latest albums, 5 search), and main.lastpos is the
 * position minus one. The festival test also holds App.backend's monitor while it reopens the
 * programme.
 */
package it.rockit.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import host.Host;
import it.rockit.android.fragment.cercaFragment;
import it.rockit.android.fragment.indexFragment;
import it.rockit.android.fragment.miamiFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1-5, 25, 26: the lists MainApp's drawer shows, search, the festival, app links. */
@RunWith(RobolectricTestRunner.class)
public class MainAppTest {
    @Before
    public void setUp() throws Exception {
        App.start();
    }

    /**
     * Polls for the exact count, not a minimum, so index(main, 45) waits until the appended page
     * has arrived and the list holds 45 rows.
     */
    private static indexFragment index(MainApp main, int rows) throws Exception {
        Host.until(() -> App.shown(main) instanceof indexFragment && ((indexFragment) App.shown(main)).ad != null
                && ((indexFragment) App.shown(main)).ad.getCount() == rows);
        return (indexFragment) App.shown(main);
    }

    @Test
    public void homeListPagesByAppending() throws Exception {
        MainApp main = App.main();
        indexFragment home = index(main, 40);
        assertTrue(Host.texts(Host.row(home.list, 0)).contains("Canzoni di mare"));
        // First visible 30 plus 10 visible rows reaches the total of 40, so the list is at its
        // end; the idle scroll state then starts loading the next page.
        home.onScroll(home.list, 30, 10, 40);
        home.onScrollStateChanged(home.list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(home.isloading);
        index(main, 45);
        // main.start holds the offset of the page just loaded. Rows are appended, so row 0 stays
        // the same and the last row, 44, is album "45".
        assertEquals(40, main.start);
        assertFalse(home.isloading);
        assertTrue(Host.texts(Host.row(home.list, 0)).contains("Canzoni di mare"));
        assertEquals("45", ((JSONObject) home.ad.getItem(44)).getString("id_album"));
    }

    @Test
    public void compilationsRow() throws Exception {
        MainApp main = App.main();
        Host.drawer(main, 2);
        indexFragment list = index(main, 2);
        // Drawer position 2 is stored as lastpos 1.
        assertEquals(1, main.lastpos);
        assertTrue(Host.texts(Host.row(list.list, 0)).contains("Artisti vari"));
    }

    @Test
    public void editorialPlaylistsRowShowsTrackCounts() throws Exception {
        MainApp main = App.main();
        Host.drawer(main, 3);
        indexFragment list = index(main, 3);
        assertTrue(Host.texts(Host.row(list.list, 0)).contains("5 tracce"));
    }

    @Test
    public void latestAlbumsRow() throws Exception {
        MainApp main = App.main();
        Host.drawer(main, 4);
        indexFragment list = index(main, 40);
        // The latest-albums list starts with album "45", the album that ends the second home page.
        assertEquals("45", ((JSONObject) list.ad.getItem(0)).getString("id_album"));
    }

    @Test
    public void searchSectionsAndRows() throws Exception {
        MainApp main = App.main();
        Host.drawer(main, 5);
        cercaFragment search = (cercaFragment) App.shown(main);
        EditText field = search.getView().findViewById(R.id.cerca);
        // "ne" has two characters, below the three-character minimum, so a min3char dialog appears
        // instead of a search.
        field.setText("ne");
        search.getView().findViewById(R.id.cerca_b).performClick();
        assertEquals(main.getString(R.string.min3char), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        field.setText("nebbia");
        search.getView().findViewById(R.id.cerca_b).performClick();
        ListView list = search.getView().findViewById(R.id.list);
        Host.until(() -> list.getAdapter() != null);
        // Rows run: "ALBUM" header at 0, the albums, "ARTISTI" at albums+1, the artists, "BRANI"
        // at albums+2+artists, then the tracks; with one artist, "BRANI" is at albums+3.
        int albums = main.json_album.size(), artists = main.json_artisti.size();
        assertEquals(1, artists);
        assertEquals(1, main.json_brani.size());
        assertEquals("ALBUM", Host.texts(Host.row(list, 0)).get(0));
        assertEquals("ARTISTI", Host.texts(Host.row(list, albums + 1)).get(0));
        assertEquals("BRANI", Host.texts(Host.row(list, albums + 2 + artists)).get(0));

        // Position albums+2 is the first artist row, which opens artist "2".
        list.performItemClick(null, albums + 2, 0);
        assertEquals("2", App.next(main).getStringExtra("ida"));
        // Position albums+3+artists is the first track row, which opens detail with a json whose
        // brani start with that track.
        list.performItemClick(null, albums + 3 + artists, 0);
        Intent detail = App.next(main);
        assertEquals(detail.class.getName(), detail.getComponent().getClassName());
        assertEquals("Nebbia sul porto", new JSONObject(detail.getStringExtra("json")).getJSONArray("brani").getJSONObject(0).getString("de_titolo"));
    }

    @Test
    public void festivalProgramme() throws Exception {
        MainApp main = App.main();
        Host.drawer(main, 0);
        // The festival is drawer 0, so lastpos is -1.
        assertEquals(-1, main.lastpos);
        ListView list = ((miamiFragment) App.shown(main)).list;
        // 14 rows: two top rows, then three stages of four rows each, with the stage names at rows
        // 2, 6 and 10.
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 + 4 + 4 + 4);
        assertEquals("PALCO SANDRO PERTINI", Host.texts(Host.row(list, 2)).get(0));
        assertEquals("LA COLLINETTA DI JACK", Host.texts(Host.row(list, 6)).get(0));
        assertEquals("PALCO WIND", Host.texts(Host.row(list, 10)).get(0));
        View concert = Host.row(list, 3);
        assertTrue(Host.texts(concert).contains("I Fulmini"));
        // The calendar button builds an ACTION_INSERT intent whose event title is "MI AMI - "
        // followed by the artist.
        concert.findViewById(R.id.opzione_calendario).performClick();
        Intent calendar = App.next(main);
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("MI AMI - I Fulmini", calendar.getStringExtra(CalendarContract.Events.TITLE));
        concert.findViewById(R.id.opzione_scheda).performClick();
        // The artist page button opens a url built from the backend base plus webzine/artista/1.
        assertEquals(App.backend.base() + "webzine/artista/1", App.next(main).getStringExtra("url"));

        // The giorno3 button on row 1 switches the day, so row 3 shows another artist.
        Host.row(list, 1).findViewById(R.id.giorno3).performClick();
        assertTrue(Host.texts(Host.row(list, 3)).contains("Sette Lune"));

        // opened again while the stand-in holds its answers back, it shows the downloaded copy,
        // and keeps it when the next download breaks off
        Host.drawer(main, 1);
        App.backend.cutProgramme = true;
        boolean[] reparsed = {false};
        synchronized (App.backend) {
            Host.drawer(main, 0);
            ListView again = ((miamiFragment) App.shown(main)).list;
            // The count is read inside the block, so the full programme must be on screen before
            // any new download answers.
            assertEquals(2 + 4 + 4 + 4, again.getAdapter().getCount());
            // The observer is registered while the lock is still held, so it cannot miss the
            // adapter change that follows the broken download.
            again.getAdapter().registerDataSetObserver(new DataSetObserver() {
                public void onChanged() {
                    reparsed[0] = true;
                }
            });
        }
        Host.until(() -> reparsed[0]);
        // Even after that change, the list keeps all 14 rows.
        assertEquals(2 + 4 + 4 + 4, ((miamiFragment) App.shown(main)).list.getAdapter().getCount());
    }

    @Test
    public void appLinkOpensTheAlbum() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("webzine://album/7"), RuntimeEnvironment.getApplication(), MainApp.class);
        MainApp main = App.main(link);
        Host.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("7", new JSONObject(App.next(main).getStringExtra("json")).getString("id_album"));
    }
}
