/*
 * The start: the app launched by its Robolectric host on the backend stand-in, as a user would use it.
 * Run with `mvn -B -ntp test -Dtest=Start`. It prints the home list and the drawer, then logs in, marks a
 * favourite, makes a playlist and plays a track, printing what the app shows from the stand-in after each.
 * Not part of the app.
 */
package host;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import it.rockit.android.Login;
import it.rockit.android.MainApp;
import it.rockit.android.R;
import it.rockit.android.detail;
import it.rockit.android.nuovaplaylist;
import it.rockit.android.playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private MainApp main;

    @Test
    public void run() throws Exception {
        Backend backend = Host.start();
        main = Host.launch(MainApp.class, new Intent(RuntimeEnvironment.getApplication(), MainApp.class));
        ListView home = list(main, 40);
        System.out.println("\n== Home list, from the backend stand-in at " + backend.base());
        print(home);
        System.out.println("== Drawer");
        print(main.mNavigationDrawerFragment.list);

        Host.drawer(main, 7);
        Login login = (Login) Host.follow(main);
        ((EditText) login.findViewById(R.id.user)).setText(Backend.USER);
        ((EditText) login.findViewById(R.id.password)).setText(Backend.PASSWORD);
        login.findViewById(R.id.accedi).performClick();
        Host.until(() -> main.s.isAuth());
        Host.resume(main);
        System.out.println("== Logged in as " + Backend.USER + "; the drawer's profile row: " + Host.texts(Host.row(main.mNavigationDrawerFragment.list, 7)));

        Host.row(home, 0).findViewById(R.id.preferiti).performClick();
        Host.until(() -> main.s.isAuth() && !backend.favourites("1").isEmpty());
        Host.drawer(main, 8);
        System.out.println("== After the heart on the first album, Artisti preferiti:");
        print(list(main, 1));

        Host.drawer(main, 1);
        Host.tap(Host.row(list(main, 40), 0));
        detail album = (detail) Host.follow(main);
        ListView tracks = album.findViewById(R.id.list);
        Host.until(() -> tracks.getAdapter() != null);
        Host.row(tracks, 1).findViewById(R.id.opzione_playlist).performClick();
        playlist choose = (playlist) Host.follow(album);
        choose.getActionBar().getCustomView().findViewById(R.id.add_play).performClick();
        nuovaplaylist create = (nuovaplaylist) Host.follow(choose);
        ((EditText) create.findViewById(R.id.playlistname)).setText("Da ascoltare");
        create.findViewById(R.id.crea).performClick();
        Host.until(create::isFinishing);
        Host.resume(main);
        Host.drawer(main, 9);
        System.out.println("== After adding the first track to a new playlist, Le mie playlist:");
        print(list(main, 1));

        Host.resume(album);
        Host.tap(Host.row(tracks, 1));
        Host.until(() -> !backend.history("1").isEmpty() && ((TextView) album.findViewById(R.id.title)).length() > 0);
        System.out.println("== Playing; the player bar: " + Host.texts(album.findViewById(R.id.player)));
        Host.resume(main);
        Host.drawer(main, 10);
        System.out.println("== After playing it, Cronologia:");
        print(list(main, 1));
    }

    /** The list shown in MainApp once it holds at least the given rows. */
    private static ListView list(MainApp main, int rows) throws Exception {
        Host.until(() -> {
            View shown = main.getFragmentManager().findFragmentById(R.id.container).getView();
            ListView list = shown == null ? null : (ListView) shown.findViewById(R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() >= rows;
        });
        return main.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.list);
    }

    private static void print(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println(String.format("  %2d  %s", i, String.join(" | ", Host.texts(Host.row(list, i)))));
    }
}
