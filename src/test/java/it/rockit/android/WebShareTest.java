/*
 * Checks the in-app webzine browser and the sharing dialog, driving them from the header buttons
 * of an album's detail screen. Browser tests click a button and follow the started activity. They
 * then read the shadow WebView's last URL and extra headers, and feed page HTML to the JavaScript
 * bridge by hand. Share tests read the latest dialog and the intents it starts, before and after a
 * WhatsApp package is installed in the shadow package manager.
 */
package it.rockit.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import host.Host;
import it.rockit.android.helper.utility;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 23 and 24: the webzine browser and sharing. */
@RunWith(RobolectricTestRunner.class)
public class WebShareTest {
    @Before
    public void setUp() throws Exception {
        App.start();
    }

    /**
     * The detail list's row 0 is the album header holding the review, web and share buttons.
     */
    private static View header(detail d) {
        return Host.row((ListView) d.findViewById(R.id.list), 0);
    }

    private static webbrowser browser(detail d, int button) throws Exception {
        header(d).findViewById(button).performClick();
        Host.idle();
        // The click starts a `webbrowser` activity; following the recorded intent returns that
        // launched instance.
        return (webbrowser) Host.follow(d);
    }

    @Test
    public void webzinePageWithAPlayLinkPlaysTheAlbum() throws Exception {
        MainApp main = App.main();
        detail d = PlayerTest.open(main, 0);
        // The review button opens the album's recensione page under the backend base.
        assertEquals(App.backend.base() + "webzine/recensione/1", shadowOf((WebView) browser(d, R.id.recensione).findViewById(R.id.webView)).getLastLoadedUrl());

        webbrowser web = browser(d, R.id.openweb);
        WebView view = web.findViewById(R.id.webView);
        String url = shadowOf(view).getLastLoadedUrl();
        assertEquals(App.backend.base() + "webzine/album/1", url);
        // Album pages are requested with this fixed Referer header.
        assertEquals("http://android.webzine.example", shadowOf(view).getLastAdditionalHttpHeaders().get("Referer"));
        View listen = web.findViewById(R.id.ascoltaalbum);
        // "Listen" stays disabled until the page's HTML has gone through the HTMLOUT bridge.
        assertFalse(listen.isEnabled());
        String html;
        // The shadow WebView runs no JavaScript, so the test fetches the page itself and hands its
        // HTML to `processHTML`, as the page script would.
        try (InputStream in = new URL(url).openStream()) {
            // The `\A` delimiter makes the whole stream one token.
            html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        ((webbrowser.javascript) shadowOf(view).getJavascriptInterface("HTMLOUT")).processHTML(html);
        Host.idle();
        assertTrue(listen.isEnabled());
        listen.performClick();
        Host.until(() -> Host.player.mediaPlayer != null && Host.player.mediaPlayer.isPlaying());
        assertEquals("1", Host.player.current_album.getString("id_album"));
        // Playback happens in place: no further activity is started from the main screen.
        assertNull(App.next(main));

        // Without `setCanGoBack` the back button would have no history to step through; with it,
        // exactly one `goBack` call is expected.
        shadowOf(view).setCanGoBack(true);
        web.findViewById(R.id.indietro).performClick();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    /**
     * A null url sends no "url" extra, which makes the browser open the webzine home page.
     */
    private static WebView page(String url) {
        Intent page = new Intent(RuntimeEnvironment.getApplication(), webbrowser.class);
        return Host.launch(webbrowser.class, url == null ? page : page.putExtra("url", url)).findViewById(R.id.webView);
    }

    @Test
    public void webzineHostGetsTheLoginOnlyOverHttps() throws Exception {
        String id = App.signIn();
        Map<String, String> headers = shadowOf(page("https://www.webzine.example/articolo/1")).getLastAdditionalHttpHeaders();
        assertEquals(id, headers.get("RockitID"));
        assertEquals(utility.getAuth(RuntimeEnvironment.getApplication())[1], headers.get("RockitToken"));
        // The login id and token go to the webzine host only over https; the plain http URL gets
        // no token.
        assertNull(shadowOf(page("http://www.webzine.example/articolo/1")).getLastAdditionalHttpHeaders().get("RockitToken"));
        WebView home = page(null);
        assertEquals("https://www.webzine.example", shadowOf(home).getLastLoadedUrl());
        assertEquals(id, shadowOf(home).getLastAdditionalHttpHeaders().get("RockitID"));
    }

    @Test
    public void shareDialogOffersTwitterFacebookAndWhatsAppWhenInstalled() throws Exception {
        detail d = PlayerTest.open(App.main(), 0);
        String url = App.backend.base() + "webzine/album/1";
        header(d).findViewById(R.id.condividi).performClick();
        Host.idle();
        Dialog share = ShadowDialog.getLatestDialog();
        // WhatsApp is not installed yet, so its option is hidden.
        assertEquals(View.GONE, share.findViewById(R.id.wa).getVisibility());
        share.findViewById(R.id.twi).performClick();
        assertTrue(App.next(d).getData().toString().contains("text=" + url));
        share.findViewById(R.id.face).performClick();
        // No Facebook app is installed, so the stub `ShareDialog` falls back to the sharer page in
        // the browser.
        assertTrue(App.next(d).getData().toString().startsWith("https://www.facebook.com/sharer/"));

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Once the package is installed, a freshly opened dialog sends the link straight to
        // WhatsApp as plain EXTRA_TEXT.
        shadowOf(d.getPackageManager()).installPackage(whatsapp);
        header(d).findViewById(R.id.condividi).performClick();
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.wa).performClick();
        Intent sent = App.next(d);
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(url, sent.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from a track row links to the song page; the trailing "&" shows that further
        // parameters follow the text in the tweet URL.
        Host.row((ListView) d.findViewById(R.id.list), 1).findViewById(R.id.opzione_condividi).performClick();
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.twi).performClick();
        assertTrue(App.next(d).getData().toString().contains("text=" + App.backend.base() + "webzine/brano/101&"));
    }
}
