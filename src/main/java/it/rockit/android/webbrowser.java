/*
 * An in-app browser screen that loads a page of the site into a WebView and keeps the back and
 * forward buttons in step with the WebView history. Loading starts from connessoservizio, not from
 * onCreate. After each page finishes, its HTML comes back through a JavaScript bridge; if the page
 * has a play marker and an android url meta tag, that url is kept in info and the listen button is
 * enabled. Pressing the button sends a playlist or album request to the service. The reply reaches
 * dettaglio, which starts playback, slides the player in and then places the content above it.
 * Links to other hosts open in an external app.
 */
package it.rockit.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.rockit.android.helper.utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class webbrowser extends generalActivity {
    private WebView web;
    private String url;
    private Button indietro;
    private Button avanti;
    private Button ascoltaalbum;
    private RelativeLayout layoutalbum;
    private RelativeLayout contenuto;
    private ProgressBar progressBar;
    /**
     * The app url taken from the last page that had the play marker. It is written on the
     * JavaScript bridge thread, read by onOpenRockit, and stays null until such a page is
     * processed.
     */
    String info = null;

    @Override
    public void dettaglio(final JSONArray items) {
        super.dettaglio(items);
        // Ends the wait indicator that onOpenRockit started with attendere, even when the reply is
        // null or empty.
        stopattendere();
        if (items != null && items.length() != 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (player != null) {
                            player.play(items.getJSONObject(0), 0, null);
                            final View playerContainer = findViewById(R.id.player);
                            if (playerContainer != null && playerContainer.getVisibility() == View.GONE) {
                                Animation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
                                slide.setDuration(500);
                                AnimationSet set = new AnimationSet(true);
                                slide.setFillBefore(true);
                                slide.setFillAfter(true);
                                slide.setFillEnabled(true);
                                set.addAnimation(slide);
                                Animation fade = new AlphaAnimation(0.0f, 1.0f);
                                fade.setFillBefore(true);
                                fade.setFillAfter(true);
                                fade.setFillEnabled(true);
                                fade.setDuration(500);
                                fade.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        // The container is made visible as the animation starts,
                                        // because a GONE view would not draw the animation.
                                        playerContainer.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        playerContainer.setAlpha(1.0f);
                                        // The content is anchored above the player only once the
                                        // player is fully shown.
                                        setlist();
                                    }
                                });
                                set.addAnimation(fade);
                                playerContainer.startAnimation(set);
                            }
                        }
                    } catch (Exception ex) {
                        utility.err(ex);
                    }
                }
            });
        }
    }

    /**
     * The listen button is disabled at creation and on every in-site navigation. Only processHTML
     * enables it, through openButtonRockit.
     */
    public void closeButtonRockit() {
        ascoltaalbum.setEnabled(false);
    }

    public void openButtonRockit() {
        ascoltaalbum.setEnabled(true);
    }

    public void onAvanti(View view) {
        if (web != null && web.canGoForward())
            web.goForward();
    }

    public void onIndietro(View view) {
        if (web != null && web.canGoBack())
            web.goBack();
    }

    /**
     * Depends on info having been set by processHTML, which is also what enables the button. The
     * button is disabled again first, so it cannot repeat the request until another page enables
     * it. The id is the last path segment; for example, "x/album/42" gives "42".
     */
    public void onOpenRockit(View view) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                closeButtonRockit();
            }
        });
        final String[] el = info.split("/");
        if (el.length > 0) {
            final String id = el[el.length - 1];
            if (utility.isplaylist(info)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        attendere(webbrowser.this);
                        rockitService.getPlaylist(id);
                    }
                });
            } else if (utility.isalbum(info) || utility.iscompilation(info)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        attendere(webbrowser.this);
                        rockitService.getlAlbum(id);
                    }
                });
            } else if (utility.isuserplaylist(info)) {
                try {
                    Uri u = Uri.parse(info);
                    // Splitting a path that begins with a slash, such as "/abc/pl/7", gives ["",
                    // "abc", "pl", "7"], so page[1] is the first real segment ("abc"). A path
                    // without segments throws, and the catch below handles it.
                    final String[] page = u.getPath().split("/");
                    final String iduserplaylist = page[1];
                    attendere(this);
                    utility.info("iduserplaylist "+iduserplaylist);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            attendere(webbrowser.this);
                            // A user playlist request sends both the last segment and the first
                            // path segment.
                            rockitService.getlPlaylistuser(id, iduserplaylist);
                        }
                    });
                } catch (Exception ex) {
                    utility.err(ex);
                }
            }
        }
    }

    /**
     * Adds an ABOVE rule on the content layout so that it ends at the top edge of the player
     * instead of sitting under it.
     */
    private void setlist() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (contenuto != null) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) contenuto.getLayoutParams();
                    p.addRule(RelativeLayout.ABOVE, R.id.player);
                    contenuto.setLayoutParams(p);
                }

            }
        });
    }


    /**
     * Sets up the views, tracking, bridge and clients, and reads the "url" extra. It does not load
     * the page here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webbrowser);
        web = (WebView) findViewById(R.id.webView);
        ascoltaalbum = (Button) findViewById(R.id.ascoltaalbum);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        ascoltaalbum.setTypeface(tf);
        contenuto = (RelativeLayout) findViewById(R.id.reladasd);
        layoutalbum = (RelativeLayout) findViewById(R.id.layoutalbum);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setMax(100);
        progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.blu_rockit), PorterDuff.Mode.SRC_IN);
        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName("browser");
        t.send(new HitBuilders.AppViewBuilder().build());
        indietro = (Button) findViewById(R.id.indietro);
        avanti = (Button) findViewById(R.id.avanti);
        indietro.setTypeface(tf);
        avanti.setTypeface(tf);
        // Both history buttons start disabled because the WebView has no history yet.
        aggiornabutton();
        closeButtonRockit();
        if (web != null) {
            // The name "HTMLOUT" must match the window.HTMLOUT call that onPageFinished injects.
            web.addJavascriptInterface(new javascript(), "HTMLOUT");
            web.setWebChromeClient(new MyWebChromeClient());
            web.setWebViewClient(new MyWebViewClient());
            WebSettings webSettings = web.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {

                url = b.getString("url", null);
            }
        }
        dataUpdateReceiver.registerLocalBroadcast_webbrowser(mLocalBroadcastManager);
        // The action bar button opens the current url in an external app. shouldOverrideUrlLoading
        // keeps that url in step with in-site navigation.
        restoreActionBar_button(true, "browser", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }

    private void aggiornabutton() {
        if (web != null && web.canGoBack()) {
            indietro.setEnabled(true);
        } else {
            indietro.setEnabled(false);
        }
        if (web != null && web.canGoForward()) {
            avanti.setEnabled(true);
        } else {
            avanti.setEnabled(false);
        }
    }

    /**
     * Falls back to the site home page when no "url" extra was passed. The Referer header is
     * always sent.
     */
    private void carica_url() {
        if (url == null)
            url = "https://www.webzine.example";
        if (web != null && url != null) {
            Map<String, String> header = new HashMap<String, String>();
            header.put("Referer", "http://android.webzine.example");
            String[] auth = utility.getAuth(this);
            Uri page = Uri.parse(this.url);
            String host = page.getHost();
            // the login goes to the webzine's host over https only
            if (auth != null && "https".equals(page.getScheme()) && ("www.webzine.example".equals(host) || "webzine.example".equals(host))) {
                header.put("RockitID", auth[0]);
                header.put("RockitToken", auth[1]);
            }
            web.loadUrl(this.url, header);
        }
    }

    @Override
    public void connessoservizio() {
        super.connessoservizio();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                carica_url();
                if (playerView != null && playerView.getVisibility() == View.VISIBLE) {
                    setlist();
                }
            }
        });
    }

    // JavaScript interface
    class javascript {
        @JavascriptInterface
        public void processHTML(String html) {
            // The page is checked only if the play marker appears after position 0. The injected
            // string always starts with "<html>", so a marker is never at 0.
            int checkplay = html.indexOf("<li class=\"play\">");
            if (checkplay > 0) {
                String find = "<meta property=\"al:android:url\" content=";
                int i = html.indexOf(find);
                if (i > 0) {
                    int end = html.indexOf(">", i);
                    if (end > 0) {
                        info = html.substring(i + find.length(), end).trim();
                        info = info.replace("\"", "");
                        if (info != null)
                            utility.info(info);
                        // All three link kinds enable the same button. Nothing here ever disables
                        // it; only navigation and onOpenRockit do.
                        boolean openbutton = false;
                        String[] el = info.split("/");
                        if (el.length > 0) {
                            if (utility.isplaylist(info)) {
                                openbutton = true;
                            } else if (utility.isalbum(info) || utility.iscompilation(info)) {
                                openbutton = true;
                            } else if (utility.isuserplaylist(info)) {
                                openbutton = true;
                            }
                            if (openbutton) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        openButtonRockit();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Shows the load progress and hides the bar when progress reaches 100.
     */
    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, final int newProgress) {
            super.onProgressChanged(view, newProgress);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(newProgress);
                    if (newProgress < 100) {
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean override = false;
            Uri u = Uri.parse(url);
            utility.info("HOST: " + u.getHost());
            if (!"www.webzine.example".equals(u.getHost()) && !"webzine.example".equals(u.getHost())) {
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(u);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(i);
                    }
                });
                override = true;
            } else {
                webbrowser.this.url = url;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        aggiornabutton();
                        closeButtonRockit();
                    }
                });

            }
            return override;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    message("Errore nel caricamento della pagina", webbrowser.this);
                    aggiornabutton();
                }
            });
        }

        /**
         * The buttons are refreshed at page start and again at page finish, as the history can
         * change between the two.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    aggiornabutton();
                }
            });
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    aggiornabutton();

                    utility.info("PAGINA COMPLETA");
                    // Sends the full document to processHTML through the bridge after every
                    // finished load. The innerHTML is wrapped in html tags.
                    web.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
            });
        }
    }

}
