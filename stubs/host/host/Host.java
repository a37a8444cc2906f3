/*
 * The Robolectric host's part for this app, shared by the tests and the start: what Android and the
 * site do on a device. It starts the backend stand-in and points the app at it, creates the two
 * bound services and hands their binders to bindService, lets MediaPlayer prepare any data source,
 * and runs the main looper while the app waits for answers. Not part of the app.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import it.rockit.android.MainApp;
import it.rockit.android.mp3player;
import it.rockit.android.service;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class Host {
    public static service rockitService;
    public static mp3player player;
    private static final Map<Activity, ActivityController<?>> screens = new HashMap<Activity, ActivityController<?>>();

    private Host() {
    }

    /**
     * A fresh start of the app's process on a freshly seeded backend.
     */
    public static Backend start() throws Exception {
        Backend backend = Backend.get();
        backend.reset();
        System.setProperty("baseurl", backend.base());
        // a new process has no LocalBroadcastManager yet: drop the one an earlier run left behind
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        screens.clear();
        rockitService = bind(service.class);
        player = bind(mp3player.class);
        return backend;
    }

    private static <T extends Service> T bind(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        T created = Robolectric.buildService(cls).create().get();
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), created.onBind(intent));
        return created;
    }

    /**
     * Starts an activity as the system does for the intent, connected to the services.
     */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /**
     * Brings the activity that the given one asked the system for last to the front, pausing the given one.
     */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            throw new AssertionError("no activity started by " + from.getClass().getSimpleName());
        if (screens.containsKey(from))
            screens.get(from).pause();
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** A finger's tap on the view. */
    public static void tap(View v) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Taps a row of MainApp's drawer, numbered as the list shows it (the festival header is 0). */
    public static void drawer(MainApp main, int position) {
        ListView list = main.mNavigationDrawerFragment.list;
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Every text the view shows, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        if (v.getVisibility() != View.VISIBLE)
            return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, as the app's background answers arrive.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(5);
        }
    }
}
