/*
 * Robolectric tests that drive the app through the Host and App helpers, then check both the views
 * and what App.backend recorded. The signed-in tests wait for main.rockitService.isAuth() before
 * touching anything that needs a login. The heart test reaches an album detail through
 * PlayerTest.open and toggles the favourite twice, checking the heart's alpha and the backend's
 * favourites each time. The other tests add favourites through the API before MainApp opens, then
 * check the favourites list and the artist screen, including its dialog for an artist with no
 * albums.
 */
package it.rockit.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import host.Host;
import it.rockit.android.fragment.indexFragment;
import it.rockit.android.fragment.preferitiFragment;
import it.rockit.android.helper.utility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 14-16: favourite artists, their list, an artist's albums. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @Test
    public void heartTogglesTheFavouriteEverywhere() throws Exception {
        String id = App.signIn();
        MainApp main = App.main();
        // Without this wait the tap could be handled as logged out, which opens Login instead, as
        // heartLoggedOutOpensLogin shows.
        Host.until(() -> main.rockitService.isAuth());
        detail d = PlayerTest.open(main, 0);
        View heart = Host.row((ListView) d.findViewById(R.id.list), 0).findViewById(R.id.preferiti);
        // An alpha of 0.5 marks "not a favourite" and 1 marks "favourite", as the waits on both
        // clicks below show.
        assertEquals(0.5f, heart.getAlpha(), 0f);
        heart.performClick();
        // The change is not applied during the click itself, so the test polls until the backend
        // and the view both reflect it.
        Host.until(() -> App.backend.favourites(id).contains("1") && heart.getAlpha() == 1f);
        indexFragment home = (indexFragment) App.shown(main);
        // The home list that MainApp still holds is updated too: item 4 of its adapter now carries
        // is_pref 1.
        assertEquals(1, ((JSONObject) home.ad.getItem(4)).getInt("is_pref"));

        // A second click undoes the first: "1" leaves the backend's favourites and the alpha
        // returns to 0.5.
        heart.performClick();
        Host.until(() -> !App.backend.favourites(id).contains("1") && heart.getAlpha() == 0.5f);
    }

    @Test
    public void heartLoggedOutOpensLogin() throws Exception {
        // There is no App.signIn() here, so the heart is tapped while logged out.
        detail d = PlayerTest.open(App.main(), 0);
        Host.row((ListView) d.findViewById(R.id.list), 0).findViewById(R.id.preferiti).performClick();
        Host.idle();
        assertEquals(Login.class.getName(), App.next(d).getComponent().getClassName());
    }

    @Test
    public void favouritesListOpensAndRemoves() throws Exception {
        String id = App.signIn();
        String token = utility.getAuth(RuntimeEnvironment.getApplication())[1];
        // The favourites are added through the same API before MainApp is opened, so the list
        // loads with two rows from its first fetch.
        App.api("api.preferiti.php?id=" + id + "&token=" + token + "&addpref=2&prov=0");
        App.api("api.preferiti.php?id=" + id + "&token=" + token + "&addpref=5&prov=0");
        MainApp main = App.main();
        Host.until(() -> main.rockitService.isAuth());
        // Drawer position 8 is the favourites list.
        Host.drawer(main, 8);
        preferitiFragment pref = (preferitiFragment) App.shown(main);
        ListView list = pref.getView().findViewById(R.id.list);
        Host.until(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(Host.texts(Host.row(list, 0)).contains("Nebbia Blu"));
        // Row 1 is artist "5", so row 0 is artist "2", which the removal below confirms.
        Host.tap(Host.row(list, 1));
        assertEquals("5", App.next(main).getStringExtra("ida"));

        // Removing row 0 drops the count from 2 to 1 and leaves only "5" in the backend.
        Host.row(list, 0).findViewById(R.id.opzione_elimina).performClick();
        Host.until(() -> list.getAdapter().getCount() == 1);
        assertEquals("5", App.backend.favourites(id).get(0));
    }

    @Test
    public void artistAlbumsOrNoAlbumDialog() throws Exception {
        Intent band = new Intent(RuntimeEnvironment.getApplication(), artisti.class).putExtra("ida", "1");
        artisti a = Host.launch(artisti.class, band);
        // The albums load after the fragment is attached, so the test waits for the fragment and
        // then lets pending work finish before counting rows.
        Host.until(() -> a.getFragmentManager().findFragmentById(R.id.container) != null);
        Host.idle();
        ListView list = a.findViewById(R.id.list);
        assertEquals(5, list.getAdapter().getCount());

        // putExtra changes the same intent, so the second launch uses ida "12", an artist whose
        // empty album list brings up the noalbum dialog.
        artisti none = Host.launch(artisti.class, band.putExtra("ida", "12"));
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(none.getString(R.string.noalbum), shadowOf(dialog).getMessage());
        // Confirming the dialog finishes the activity, because there is nothing to show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(none.isFinishing());
    }
}
