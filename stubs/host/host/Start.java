/*
 * The start: the app launched by its Robolectric host on the backend stand-in, as the launcher does.
 * Run with `mvn -B -ntp test -Dtest=Start`. It prints the home list and the drawer rows that the app shows.
 * Not part of the app.
 */
package host;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import backend.Backend;

import it.rockit.android.MainApp;
import it.rockit.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Backend backend = Host.start();
        MainApp main = Host.launch(MainApp.class, new Intent(RuntimeEnvironment.getApplication(), MainApp.class));
        Host.until(() -> {
            View shown = main.getFragmentManager().findFragmentById(R.id.container).getView();
            ListView list = shown == null ? null : (ListView) shown.findViewById(R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        System.out.println("\n== Home list, from the backend stand-in at " + backend.base());
        print(main.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.list));
        System.out.println("== Drawer");
        print(main.mNavigationDrawerFragment.list);
    }

    private static void print(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println(String.format("  %2d  %s", i, String.join(" | ", Host.texts(Host.row(list, i)))));
    }
}
