package it.rockit.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;
import host.Host;
import it.rockit.android.helper.utility;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: the app started by its host on the backend stand-in, and ways to read its screens.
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
        JSONObject r = (JSONObject) api("api.registrazionetoken.php?op=login&user=mario&pass=segreto");
        utility.setAuth(RuntimeEnvironment.getApplication(), r.getString("token"), r.getString("id"));
        return r.getString("id");
    }

    static Object api(String query) throws Exception {
        try (InputStream in = new URL(backend.base() + "web/include/" + query).openStream()) {
            return new JSONTokener(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).nextValue();
        }
    }

    /** MainApp from the launcher, once its home list has arrived. */
    static MainApp main() throws Exception {
        return main(new Intent(RuntimeEnvironment.getApplication(), MainApp.class));
    }

    static MainApp main(Intent intent) throws Exception {
        final MainApp main = Host.launch(MainApp.class, intent);
        Host.until(() -> main.s != null && main.mNavigationDrawerFragment.adapter != null);
        return main;
    }

    static Fragment shown(MainApp main) {
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps a drawer row, numbered as the list shows it (the festival header is 0). */
    static void drawer(MainApp main, int position) {
        ListView list = main.mNavigationDrawerFragment.list;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.idle();
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Every text a view shows, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        if (v.getVisibility() != View.VISIBLE)
            return out;
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** A finger's tap on the view. */
    static void tap(View v) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idle();
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
