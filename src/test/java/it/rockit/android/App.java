package it.rockit.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import backend.Backend;
import host.Host;
import it.rockit.android.fragment.indexFragment;
import it.rockit.android.helper.utility;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: the app started by its host on the backend stand-in, a stored login.
 */
final class App {
    static Backend backend;

    private App() {
    }

    static void start() throws Exception {
        backend = Host.start();
    }

    /** Logs in on the site and stores the login as the app does, as a user who logged in before. */
    static String signIn() throws Exception {
        JSONObject r = (JSONObject) api("api.registrazionetoken.php?op=login&user=" + Backend.USER + "&pass=" + Backend.PASSWORD);
        utility.setAuth(RuntimeEnvironment.getApplication(), r.getString("token"), r.getString("id"));
        return r.getString("id");
    }

    static Object api(String query) throws Exception {
        try (InputStream in = new URL(backend.base() + "web/include/" + query).openStream()) {
            return new JSONTokener(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).nextValue();
        }
    }

    /** MainApp from the launcher, once its first list has arrived. */
    static MainApp main() throws Exception {
        return main(new Intent(RuntimeEnvironment.getApplication(), MainApp.class));
    }

    static MainApp main(Intent intent) throws Exception {
        final MainApp main = Host.launch(MainApp.class, intent);
        Host.until(() -> shown(main) instanceof indexFragment && ((indexFragment) shown(main)).ad != null);
        return main;
    }

    static Fragment shown(MainApp main) {
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
