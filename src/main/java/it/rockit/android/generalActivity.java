/*
 * Base screen shared by the app's activities: it keeps a bound connection to the app's service
 * class for login and notification state, and to mp3player for playback, and fills a mini-player
 * area and a custom action bar from them. Lifecycle order matters: onCreate registers a
 * DataUpdateReceiver (with this activity as its callback target) and binds the service; onResume
 * wires the mini-player buttons and binds mp3player; onPause raises the pause flag and unbinds
 * mp3player; onDestroy unregisters the receiver and unbinds the service. The pause flag is shared
 * state that suppresses dialogs, ads and navigation while the screen is in the background. Player
 * buttons never call mp3player directly; they send media key events as "remotekey" local
 * broadcasts. Several callback methods are empty here, so a screen that needs them must override
 * them.
 */
package it.rockit.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import it.rockit.android.helper.DataUpdateReceiver;
import it.rockit.android.helper.localbroadcastInterface;
import it.rockit.android.helper.textcustomfont;
import it.rockit.android.helper.utility;
import it.rockit.android.helper.waitDialog;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class generalActivity extends Activity implements localbroadcastInterface {
    /**
     * Static, so every instance shares it; a Handler built with no Looper posts to the looper of
     * the thread that initialized this class, and the methods below post through it to touch views
     * and show dialogs from callbacks.
     */
    public static Handler mainHandler = new Handler();
    public mp3player player;
    public service rockitService;
    public Button bottone_actionbar;
    protected ActionBar actionBar;
    protected LocalBroadcastManager mLocalBroadcastManager;
    /**
     * True from onPause until the next onResume; errore, oninter, listcercaalbum, gocronologia and
     * the mini-player click all check it and do nothing while it is set.
     */
    boolean pause;
    textcustomfont info;
    /**
     * The mini-player area, looked up by R.id.player in the layout the subclass sets; it stays
     * null until that layout exists, so several methods retry the lookup.
     */
    View playerView;
    protected DataUpdateReceiver dataUpdateReceiver;
    /**
     * Set as soon as bindService is called, before the connection arrives, so repeated onResume
     * calls never bind mp3player twice.
     */
    private boolean mIsBoundMP3;
    private textcustomfont album;
    private textcustomfont title;
    private ImageView immagine;
    private ImageButton play_pause;
    private ImageButton next;
    private ImageButton prev;
    private ImageButton avatar;
    private textcustomfont notificasel;
    private boolean mIsBound = false;
    /**
     * On connection it stores the player, calls its onBind, then connessoplayer to refresh the
     * mini-player; on disconnect it only clears the reference and leaves the views as they are.
     */
    ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            player = ((mp3player.MyBinder) localBinder).getService();
            player.onBind(null);
            utility.info("Connesso al servizio mp3");
            connessoplayer();
        }

        public void onServiceDisconnected(ComponentName className) {
            player = null;
        }
    };
    boolean onresume = true;
    /**
     * CALLBACKS
     */
    ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            rockitService = ((service.MyBinder) localBinder).getService();
            utility.info("Connesso al servizio ");
            connessoservizio();
        }

        public void onServiceDisconnected(ComponentName className) {
            rockitService = null;
        }
    };
    /**
     * The single wait dialog; non-null means one has been created and is shown or about to be,
     * which is how attendere avoids stacking a second one.
     */
    waitDialog prog = null;

    void doBindServiceMp3() {
        if (!mIsBoundMP3) {
            bindService(new Intent(this, mp3player.class), playerConnection, Context.BIND_AUTO_CREATE);
            mIsBoundMP3 = true;
        }

    }

    /**
     * testAudio runs first so the mini-player views and listeners exist before the info text is
     * set from player.lastinfo.
     */
    protected void connessoplayer() {
        testAudio();
        if (player != null)
            infoplayer(player.lastinfo);
    }

    void doUnbindServiceMp3() {
        // unbindService on a connection that is not bound throws IllegalArgumentException, so the
        // flag keeps onPause and any repeated unbind safe from that.
        if (mIsBoundMP3) {
            unbindService(playerConnection);
            mIsBoundMP3 = false;
        }
    }

    /**
     * Replaces the action bar with the barra_main custom view. With back set, the menu button is
     * swapped for a back button that calls onBackPressed. With login set, the avatar is shown and
     * okauth fills it; otherwise the avatar stays invisible but keeps its space.
     */
    public void restoreActionBar(boolean back, boolean login) {
        actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.barra_main);
        // Found again on every call because setCustomView inflates a new view; okauth and the
        // click handler read these fields, so they must point at the current bar.
        avatar = (ImageButton) actionBar.getCustomView().findViewById(R.id.avatar_main);
        notificasel = (textcustomfont) actionBar.getCustomView().findViewById(R.id.notificasel);
        avatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When rockitService is not connected yet, a tap opens notifiche instead of the login
                // screen.
                if (rockitService != null && !rockitService.isAuth())
                    onlogin(v);
                else {
                    // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing notifiche
                    // instead of stacking another copy.
                    Intent myIntent = new Intent(generalActivity.this, notifiche.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                }

            }
        });
        if (back) {
            ImageButton menu = (ImageButton) actionBar.getCustomView().findViewById(R.id.menu);
            menu.setVisibility(View.GONE);
            ImageButton back_ = (ImageButton) actionBar.getCustomView().findViewById(R.id.back);
            back_.setImageResource(R.drawable.back);
            back_.setVisibility(View.VISIBLE);
            back_.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        if (login) {
            // okauth only posts its work, so it runs after setVisibility below has already taken
            // effect.
            okauth();
            avatar.setVisibility(View.VISIBLE);
        } else
            avatar.setVisibility(View.INVISIBLE);
    }

    /**
     * Variant of the bar built from barra_bottone with one text button whose click handler the
     * caller supplies. It never calls okauth and does not look up avatar or notificasel, so those
     * fields keep whatever an earlier restoreActionBar call left.
     */
    public void restoreActionBar_button(boolean back, String string_actionbar, View.OnClickListener click_button) {
        actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.barra_bottone);
        bottone_actionbar = (Button) actionBar.getCustomView().findViewById(R.id.bottone_actionbar);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        bottone_actionbar.setTypeface(tf);
        // The label is uppercased with Italian locale rules, so string_actionbar must not be null.
        bottone_actionbar.setText(string_actionbar.toUpperCase(Locale.ITALIAN));

        bottone_actionbar.setOnClickListener(click_button);

        if (back) {
            ImageButton menu = (ImageButton) actionBar.getCustomView().findViewById(R.id.menu);
            menu.setVisibility(View.GONE);
            ImageButton back_ = (ImageButton) actionBar.getCustomView().findViewById(R.id.back);
            back_.setImageResource(R.drawable.back);
            back_.setVisibility(View.VISIBLE);
            back_.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // testAudio wires the buttons first; player is not cleared by unbinding in onPause, so the
        // info text can be refreshed from the earlier connection before binding again, and
        // connessoplayer refreshes it once more when the new connection arrives.
        testAudio();
        pause = false;
        if (player != null)
            infoplayer(player.lastinfo);
        doBindServiceMp3();
    }

    /**
     * Views and listeners are looked up only on the first call where playerView is null; the
     * layout must contain R.id.player, because playerView is dereferenced right after the lookup.
     * Visibility follows isPlaying only while a player is bound; with no player it keeps its
     * layout value.
     */
    public void testAudio() {
        if (playerView == null) {
            playerView = findViewById(R.id.player);
            play_pause = (ImageButton) playerView.findViewById(R.id.play_pause);
            play_pause.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each button sends an ACTION_DOWN key event inside a "remotekey" local
                    // broadcast; whatever listens for that action performs the play, next or
                    // previous step.
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                    Intent intent = new Intent("remotekey");
                    intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                    mLocalBroadcastManager.sendBroadcast(intent);
                }
            });
            next = (ImageButton) playerView.findViewById(R.id.next);
            next.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                    Intent intent = new Intent("remotekey");
                    intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                    mLocalBroadcastManager.sendBroadcast(intent);
                }
            });
            prev = (ImageButton) playerView.findViewById(R.id.prev);
            prev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    Intent intent = new Intent("remotekey");
                    intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                    mLocalBroadcastManager.sendBroadcast(intent);
                }
            });

        }
        if (playerView != null && player != null) {
            if (player.isPlaying()) {
                playerView.setVisibility(View.VISIBLE);
            } else
                playerView.setVisibility(View.GONE);

        }

    }

    // Instance state is not saved.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        utility.info("ON PAUSE");
        pause = true;
        // Only mp3player is released here; the service stays bound until onDestroy.
        doUnbindServiceMp3();
    }

    public void oninter() {
        utility.info("oninter()");
        // Nothing is shown while paused. Otherwise an ad is requested when rockitService is not
        // connected yet or reports ads enabled. A new interstitial is built on every call and shown
        // as soon as it loads, unless the screen has paused meanwhile.
        if (pause)
            utility.info("oninter() pause");
        else if (rockitService == null || (rockitService != null && rockitService.isAds())) {
            // Built on the application context rather than this activity.
            final InterstitialAd interstitial = new InterstitialAd(getApplicationContext());

            interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            AdRequest adRequest = new AdRequest.Builder().build();

            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    utility.info("ERRORE SHOW INTER " + errorCode);
                }

                @Override
                public void onAdLoaded() {
                    // Loading is asynchronous, so pause is checked again when the ad arrives; an
                    // ad that loads after onPause is dropped, and the next oninter call builds a
                    // new one.
                    if (interstitial.isLoaded() && !pause) {
                        interstitial.show();
                    }
                }
            });

            interstitial.loadAd(adRequest);
        }
    }

    /**
     * Shows a share dialog with WhatsApp, Twitter and Facebook buttons, each taking the "url"
     * field of json through utility.get_url. The WhatsApp button is hidden unless that package is
     * installed. Each click queues the dialog's dismissal and then starts its share action.
     */
    public void oncondividifb(JSONObject json) {
        LayoutInflater inflater = getLayoutInflater();
        final Dialog builder = new Dialog(this, R.style.ProgressDialog);
        View view = inflater.inflate(R.layout.dialog_condividi, null);
        boolean wapp = utility.appInstalled("com.whatsapp", this);
        ImageButton wa = (ImageButton) view.findViewById(R.id.wa);
        if (wapp) {
            wa.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The cancel is posted, so it runs after this click handler has finished
                    // starting the share intent.
                    mainHandler.post(new Runnable() {
                        public void run() {
                            builder.cancel();
                        }
                    });
                    String url = utility.get_url(json.optString("url", ""));
                    try {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                        sendIntent.setType("text/plain");
                        sendIntent.setPackage("com.whatsapp");
                        startActivity(sendIntent);
                    } catch (Exception e) {
                        utility.err(e);
                    }
                }
            });
        } else
            wa.setVisibility(View.GONE);
        ImageButton twit = (ImageButton) view.findViewById(R.id.twi);
        twit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        builder.cancel();
                    }
                });
                String url = utility.get_url(json.optString("url", ""));
                // Nothing opens for an empty url; otherwise the url is placed unencoded in the
                // text parameter of the tweet intent.
                if (url != null && url.length() > 0) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://twitter.com/intent/tweet?original_referer=http://www.music-site.example&text=" + url + "&tw_p=tweetbutton&via=editorialdesk"));
                        startActivity(i);
                    } catch (Exception e) {
                        utility.err(e);
                    }
                }
            }
        });
        ImageButton face = (ImageButton) view.findViewById(R.id.face);
        face.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        builder.cancel();
                    }
                });
                // Unlike the Twitter branch there is no empty check, so an empty url is passed
                // straight to the share dialog.
                String url = utility.get_url(json.optString("url", ""));
                utility.info(url);
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(url))
                        .build();
                ShareDialog shareDialog = new ShareDialog(generalActivity.this);
                shareDialog.show(content);
            }
        });
        builder.setContentView(view);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        utility.info("ON DESTROY");
        if (dataUpdateReceiver != null)
            mLocalBroadcastManager.unregisterReceiver(dataUpdateReceiver);
        doUnbindService();
    }

    /**
     * Called once the service connection arrives; subclasses can override it to load data, and the
     * base version only refreshes the action bar avatar.
     */
    public void connessoservizio() {
        okauth();
    }

    /**
     * When logged in, asks for confirmation and on yes unregisters notifications and then deletes
     * the stored login; when not logged in, or when the service is not yet connected, opens Login
     * with FLAG_ACTIVITY_CLEAR_TOP.
     */
    public void onlogin(View v) {
        if (rockitService != null && rockitService.isAuth()) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.app_name);
            alert.setMessage(R.string.logout);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    rockitService.unregisterNotification(false);
                    rockitService.deleteAuth();

                }
            });

            alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

            // The dialog is shown through mainHandler, so the avatar click can reach here from any
            // thread.
            mainHandler.post(new Runnable() {
                public void run() {

                    alert.show();
                }
            });
        } else {

            Intent myIntent = new Intent(this, Login.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
        }
    }

    /**
     * Called only from onCreate, which binds the service once per activity instance.
     */
    void doBindService() {
        bindService(new Intent(this, service.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;

    }

    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An existing receiver is reused rather than replaced; it is registered on the local
        // broadcast manager that the player buttons also send through.
        if (dataUpdateReceiver == null)
            dataUpdateReceiver = new DataUpdateReceiver(this, this);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        dataUpdateReceiver.registerLocalBroadcast(mLocalBroadcastManager);
        doBindService();
        // Subclasses usually set their layout after calling super.onCreate, so this can be null;
        // testAudio, infoplayer and infosong look it up again later.
        playerView = findViewById(R.id.player);
    }

    /*
     * interfaccia
     */
    public boolean attendere(Context context) {
        boolean mostrato = false;

        if (prog == null) {
            prog = waitDialog.set(context, "", "", true, false);
            mainHandler.post(new Runnable() {
                public void run() {
                    prog.show();
                }
            });
            mostrato = true;
        }

        return mostrato;
    }

    /**
     * Cancelling and clearing run on mainHandler; prog is checked again inside because an earlier
     * queued stop may already have cleared it, and a failing cancel is logged so that prog is
     * still cleared.
     */
    public void stopattendere() {
        if (prog != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (prog != null)
                        try {
                            prog.cancel();
                        } catch (Exception e) {
                            utility.err(e);
                        }
                    prog = null;
                }
            });

        }
    }

    public void errore(final String str) {
        // While paused the error is dropped, not kept for later.
        if (!pause)
            mainHandler.post(new Runnable() {
                public void run() {
                    AlertDialog.Builder myalert = new AlertDialog.Builder(generalActivity.this);
                    myalert.setCancelable(true);
                    myalert.setMessage(str);
                    myalert.setTitle(R.string.app_name);
                    myalert.setIcon(android.R.drawable.ic_dialog_alert);
                    myalert.setPositiveButton("OK", null);
                    myalert.show();
                }
            });
    }

    /**
     * Unlike errore, nothing is posted and pause is not checked, so the dialog is built and shown
     * on the caller's thread with the given context.
     */
    public void message(final String str, final Context c) {

        AlertDialog.Builder miaAlert = new AlertDialog.Builder(c);
        miaAlert.setTitle(R.string.app_name);
        miaAlert.setMessage(str);
        miaAlert.setIcon(android.R.drawable.ic_dialog_alert);
        miaAlert.setPositiveButton(android.R.string.ok, null);
        AlertDialog alert = miaAlert.create();
        alert.show();

    }

    public void indexjson(JSONArray json, int uscita) {

    }

    public void dettaglio(JSONArray json) {

    }

    /**
     * The text is set only while a player is bound; the info view is looked up once and then
     * reused.
     */
    public void infoplayer(String str) {
        if (playerView == null) {
            playerView = findViewById(R.id.player);
        }
        if (playerView != null && player != null) {
            if (info == null)
                info = (textcustomfont) playerView.findViewById(R.id.info);

            if (info != null) info.setText(str);
        }

    }

    /**
     * Only the player's paused, playing and buffering states are handled. Paused enables the button
     * with the play icon, and playing enables it with the pause icon. Buffering disables it with the
     * pause icon, but only once playerView exists. Any other value disables it with the play icon.
     * Before testAudio has found play_pause, every call does nothing.
     */
    public void state(int stato) {
        if (play_pause != null)
            switch (stato) {
                case RemoteControlClient.PLAYSTATE_PAUSED:
                    play_pause.setEnabled(true);
                    play_pause.setAlpha(1f);
                    play_pause.setImageResource(R.drawable.play);
                    break;
                case RemoteControlClient.PLAYSTATE_PLAYING:
                    play_pause.setEnabled(true);
                    play_pause.setAlpha(1f);
                    play_pause.setImageResource(R.drawable.pause);
                    break;
                case RemoteControlClient.PLAYSTATE_BUFFERING:
                    if (playerView != null) {
                        play_pause.setEnabled(false);
                        play_pause.setAlpha(.5f);
                        play_pause.setImageResource(R.drawable.pause);
                    }
                    break;
                default:
                    play_pause.setEnabled(false);
                    play_pause.setAlpha(.5f);
                    play_pause.setImageResource(R.drawable.play);
                    break;
            }
    }

    /**
     * Both branches are posted to mainHandler, so the views are updated on the UI thread even when
     * this runs from a service callback. The avatar image is loaded only when rockitService exists,
     * is authenticated and avatar has been found. Otherwise the default avatar is shown and
     * notificasel is hidden.
     */
    public void okauth() {
        if (rockitService != null && rockitService.isAuth() && avatar != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    rockitService.getimage(rockitService.get_Avatar(), avatar, mainHandler);
                    if (notificasel != null && utility.getNot(generalActivity.this))
                        notificasel.setVisibility(View.VISIBLE);
                    else if (notificasel != null)
                        notificasel.setVisibility(View.GONE);

                }
            });

        } else
            mainHandler.post(new Runnable() {
                public void run() {
                    if (notificasel != null)
                        notificasel.setVisibility(View.GONE);
                    if (avatar != null) {

                        avatar.setScaleType(ImageView.ScaleType.CENTER);
                        avatar.setImageResource(R.drawable.avatar);
                    }
                }
            });
    }

    public void preferiti(JSONArray json) {

    }

    public void listaArt(JSONArray json) {

    }

    public void changepref(Bundle bundle) {

    }

    public void listcerca(JSONArray json) {

    }

    public void registrazione(JSONObject json) {

    }

    public void checkads() {

    }

    /**
     * Only runs when json has "album_id" and the service is connected; the wait dialog stays up
     * until stopattendere runs, for example from listcercaalbum.
     */
    public void getalbum(JSONObject json) {
        if (json.has("album_id") && rockitService != null) {
            attendere(this);
            rockitService.listacercaalbum(json.optString("album_id", "0"));

        }
    }

    public void listcercaalbum(JSONArray json) {

        // While paused the result is ignored; the wait dialog is closed either way, since
        // DataUpdateReceiver calls stopattendere first. Only the first album in the array is
        // passed to detail.
        if (!pause) {
            stopattendere();
            // An empty result shows the noalbum message instead of opening detail.
            if (json.length() == 0)
                message(getString(R.string.noalbum), this);
            else {

                try {
                    Intent myIntent = new Intent(this, detail.class);
                    myIntent.putExtra("json", json.getJSONObject(0).toString());
                    startActivity(myIntent);
                } catch (Exception e) {
                    utility.err(e);
                }
            }

        }
    }

    /**
     * Fills the mini-player from the bundle's "album", "song", "curtrack" and "totaltrack" values
     * and sets what a tap on it does. It uses next, prev and play_pause, so testAudio must already
     * have found them. A missing string key leaves the old text, and a missing int key reads as 0.
     */
    public void infosong(Bundle icicle) {
        if (playerView == null) {
            playerView = findViewById(R.id.player);
        }
        if (playerView != null && player != null) {
            playerView.setClickable(true);
            playerView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (player != null && !pause) {
                        // When the player is in history mode, MainApp switches its drawer to item
                        // 9 unless it is already there, and other screens send a "gocronologia"
                        // broadcast.
                        if (player.cronologia) {
                            if (generalActivity.this instanceof MainApp) {
                                if (((MainApp) generalActivity.this).lastpos != 9)
                                    ((MainApp) generalActivity.this).mNavigationDrawerFragment.selectItem(9);
                            } else {
                                Intent intenterr = new Intent("gocronologia");
                                mLocalBroadcastManager.sendBroadcast(intenterr);
                            }

                        } else {

                            // Opens detail for the current album unless this screen is a detail. A
                            // detail with null json opens nothing; otherwise both id_album and
                            // cd_album must differ from the player's album. For example, a detail
                            // showing id_album "5" while the player holds "5" opens nothing. The
                            // unequal defaults ("-1" against "0") make a key missing on both sides
                            // count as different.
                            if (!(generalActivity.this instanceof detail) || (((detail) generalActivity.this).json != null
                                    && !(((detail) generalActivity.this).json.optString("id_album", "-1").equals(generalActivity.this.player.current_album.optString("id_album", "0")))
                                    && !(((detail) generalActivity.this).json.optString("cd_album", "-1").equals(generalActivity.this.player.current_album.optString("cd_album", "0"))))) {
                                Intent i = new Intent(generalActivity.this, detail.class);
                                i.putExtra("json", player.current_album.toString());
                                startActivity(i);
                            }
                        }
                    }
                }
            });
            if (album == null)
                album = (textcustomfont) playerView.findViewById(R.id.album);
            if (title == null) title = (textcustomfont) playerView.findViewById(R.id.title);
            if (immagine == null) immagine = (ImageView) playerView.findViewById(R.id.immagine);
            String album_n = icicle.getString("album");
            if (album_n != null) album.setText(album_n);
            String song_n = icicle.getString("song");
            if (song_n != null) title.setText(song_n);
            int curtrack = icicle.getInt("curtrack");
            int totaltrack = icicle.getInt("totaltrack");

            // A recycled bitmap cannot be drawn, so the launcher icon is shown instead.
            if (player.immagine != null && !player.immagine.isRecycled())
                immagine.setImageBitmap(player.immagine);
            else immagine.setImageResource(R.drawable.ic_launcher);
            // For 1 of 10, prev is disabled and next enabled; for 10 of 10, next is disabled; for
            // 1 of 1, both are disabled. If either number is below 1, which includes a missing
            // key, every button is dimmed and play_pause shows the pause icon.
            if (!(curtrack < 1 || totaltrack < 1)) {
                next.setEnabled(true);
                next.setAlpha(1f);
                prev.setEnabled(true);
                prev.setAlpha(1f);

                if (curtrack < 2) {
                    prev.setEnabled(false);
                    prev.setAlpha(.5f);
                } else {
                    prev.setEnabled(true);
                    prev.setAlpha(1f);
                }
                if (curtrack == totaltrack) {
                    next.setEnabled(false);
                    next.setAlpha(.5f);
                } else {
                    next.setEnabled(true);
                    next.setAlpha(1f);
                }

            } else {
                next.setEnabled(false);
                next.setAlpha(.5f);
                prev.setEnabled(false);
                prev.setAlpha(.5f);
                play_pause.setEnabled(false);
                play_pause.setAlpha(.5f);
                play_pause.setImageResource(R.drawable.pause);
            }


        }

    }

    public void cronologia(JSONObject json) {

    }

    /**
     * Ignored while paused. In MainApp it selects drawer item 9 unless that is already the last
     * position; elsewhere it starts MainApp with FLAG_ACTIVITY_CLEAR_TOP and the "fromintent"
     * extra.
     */
    public void gocronologia() {
        if (!pause) {
            if (this instanceof MainApp) {
                if (((MainApp) this).lastpos != 9)
                    ((MainApp) this).mNavigationDrawerFragment.selectItem(9);
            } else {
                Intent i = new Intent(this, MainApp.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("fromintent", true);
                startActivity(i);
            }

        }
    }

    public void removeplaylist(Bundle icicle) {

    }

    public void addMyPlaylist() {

    }

    /**
     * Notification events only refresh the avatar and the notificasel marker through okauth.
     */
    public void notificaalbulm() {
        utility.info("NOTIFICA ALBUM LOCAL");
        okauth();
    }

    public void deletenotifica() {
        okauth();
    }

    public void notifichealbumlist(JSONArray json) {

    }

    public void notifichedisabled() {

    }

    public void notificheenabled() {

    }

}
