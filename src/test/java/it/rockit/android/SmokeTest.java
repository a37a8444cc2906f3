package it.rockit.android;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import host.Host;
import it.rockit.android.fragment.indexFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void homeList() throws Exception {
        Host.start();
        final MainApp main = Host.launch(MainApp.class, new Intent(RuntimeEnvironment.getApplication(), MainApp.class));
        Host.until(() -> main.getFragmentManager().findFragmentById(R.id.container) instanceof indexFragment
                && ((indexFragment) main.getFragmentManager().findFragmentById(R.id.container)).ad != null);
        indexFragment f = (indexFragment) main.getFragmentManager().findFragmentById(R.id.container);
        assertEquals(40, f.ad.getCount());
    }
}
