/*
 * Runs as a bound Android service that fetches JSON and images from a remote web API and hands the
 * results to clients as local broadcasts or as bitmaps set on views. Each public request method
 * queues a Runnable on an executor. The Runnable builds a list of param entries, calls getJSON,
 * getJSONA or postJSON, and broadcasts an Intent whose action names the result, carrying the JSON
 * text, or an "errore" Intent through senderr. Responses marked for caching are kept as text in an
 * in-memory LruCache, and images are kept in a disk cache keyed by URL. The worker threads and the
 * callers share fields: the login state (display_name, avatar), the push token, the ads flag and
 * the notification flag. onCreate must run before any queued work, because every broadcast goes
 * through the LocalBroadcastManager it obtains.
 */
package it.rockit.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.firebase.iid.FirebaseInstanceId;

import it.rockit.android.diskcache.DiskLruImageCache;
import it.rockit.android.helper.RoundedImageView;
import it.rockit.android.helper.param;
import it.rockit.android.helper.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class service extends Service {

    /**
     * Endpoint paths are relative: getJSON and postJSON prefix each with utility.baseurl_ssl.
     * api_check and api_reg name the same script, which is used with op=check for validating a
     * login and with op=login, fblogin or registra for signing in.
     */
    static final String api_notifica = "web/include/api.notifiche.php";
    private static String api_listaAlbum = "web/include/api.list.php";
    private static String api_compilaAlbum = "web/include/api.compila.php";
    private static String api_check = "web/include/api.registrazionetoken.php";
    static String api_playlistAlbum = "web/include/api.playlist.php";
    private static String api_ultimiAlbum = "web/include/api.ultimi.php";
    private static String api_artistaAlbum = "web/include/api.albumartista.php";
    private static String api_cercaAlbum = "web/include/api.cercaalbum.php";
    private static String api_preferiti = "web/include/api.preferiti.php";
    private static String api_reg = "web/include/api.registrazionetoken.php";
    static String api_cronologia = "web/include/api.cronologia.php";

    /**
     * Single worker thread, so JSON requests, login, notification calls and the image-cache
     * lookups in getimage run one at a time in submission order. A task queued from inside another
     * task, such as registerNotification from getAvatar, starts only after the current task
     * returns.
     */
    static final ExecutorService tpe = Executors.newSingleThreadExecutor();
    /**
     * Five threads are kept for image downloads so that fetching pictures does not hold up the
     * single JSON thread.
     */
    static final ExecutorService tpe_5 = Executors.newFixedThreadPool(5);

    /**
     * Handed to every binding client. Through it, clients get this instance and call its methods
     * directly.
     */
    private final IBinder mBinder = new MyBinder();
    /**
     * Stays null until onCreate. senderr and every Runnable broadcast through it.
     */
    private LocalBroadcastManager mLocalBroadcastManager = null;
    /**
     * Null before onCreate and after clearcache. getimage checks for null to choose its path, and
     * getimage_run recreates the cache through create_imagecache.
     */
    public DiskLruImageCache imagecache = null;
    /**
     * Set together with avatar only by a successful getAvatar check and cleared by deleteAuth.
     * isAuth requires both fields to be non-null.
     */
    private String display_name;
    private String avatar;

    /**
     * The Firebase token is fetched lazily by registerNotification_run and kept for later register
     * and unregister calls. It stays null until that succeeds.
     */
    public String devicetoken;
    private Point screen_size;
    /**
     * True when the stored no-ads setting is off. It is read in onCreate and reread by NOADS.
     */
    boolean ads = false;
    /**
     * Created on the first cached request by create_stringcache, and emptied by clearStringCache
     * after a favourite changes.
     */
    StringCache stringcache = null;
    /**
     * Mirrors the server's notification setting: set by getAvatar, forced false by a full
     * unregister and true by enableNotification_run.
     */
    public boolean mobile_notifiche_rockit = false;

    /**
     * Returns the enclosing service, so clients in the same process call its methods without any
     * IPC marshalling.
     */
    public class MyBinder extends Binder {
        public service getService() {
            return service.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * Loads with no size and no rounding.
     */
    public void getimage(final String url, final ImageView imm, final Handler handler) {
        getimage(url, imm, handler, 0, 0);
    }

    /**
     * Keeps the corner radius dp and passes zero width and height.
     */
    public void getimage(final String url, final ImageView imm, final Handler handler, final float dp) {
        getimage(url, imm, handler, 0, 0, dp);
    }

    public void getimage(final String url, final ImageView imm, final Handler handler, final int w, final int h) {
        getimage(url, imm, handler, 0, 0, 0);
    }

    /**
     * Shows the image at url in imm, tagging the view with the URL first so that any later
     * asynchronous delivery can check the view still wants this image. A list row reused for
     * another URL will have a different tag. A null url or one not starting with "http" leaves the
     * view untouched. With no disk cache, the view is blanked and the download goes straight to
     * tpe_5. Otherwise the view is blanked at once only for an uncached URL, and a cache read is
     * queued on tpe that either delivers the bitmap or falls back to the download. When called off
     * the main thread, handler must post to the view's thread.
     */
    public void getimage(final String url, final ImageView imm, final Handler handler, final int w, final int h, final float dp) {
        if (url != null && url.startsWith("http")) {
            imm.setTag(url);
            if (this.imagecache == null) {
                // Views may only be touched on the main thread, so from any other thread the
                // change is posted through the caller's handler.
                if (Looper.myLooper() != Looper.getMainLooper())
                    handler.post(new Runnable() {
                        public void run() {
                            // By the time the post runs the view may have been bound to another
                            // URL. The tag comparison clears it only if it still waits for this
                            // one.
                            if (imm != null && imm.getTag() != null && imm.getTag().equals(url))
                                imm.setImageBitmap(null);
                        }
                    });
                else imm.setImageDrawable(null);
                imm.setTag(url);
                tpe_5.execute(new getimage_run(url, imm, handler, w, h, dp));
            } else {
                // A URL already on disk keeps whatever the view shows until the cached bitmap
                // arrives, which avoids a blank flash for cached images.
                if (this.imagecache != null && !this.imagecache.hasKey(url)) {
                    if (imm != null)
                        if (Looper.myLooper() != Looper.getMainLooper())
                            handler.post(new Runnable() {
                                public void run() {
                                    if (imm != null && imm.getTag() != null && imm.getTag().equals(url))
                                        imm.setImageBitmap(null);
                                }
                            });
                        else imm.setImageBitmap(null);
                }
                // The disk read is moved off the calling thread. Because tpe is shared with JSON
                // work, the read waits behind any queued request.
                tpe.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (imagecache != null) {
                            final Bitmap p = imagecache.getBitmap(url);
                            if (p != null && imm != null && !p.isRecycled()) {
                                // On the executor thread myLooper() returns null, since executor
                                // threads have no looper, so the bitmap reaches the view through
                                // the handler.
                                if (Looper.myLooper() != Looper.getMainLooper())
                                    handler.post(new Runnable() {
                                        public void run() {
                                            // Checks again on the view's thread, because the view
                                            // can be reassigned between the post and its run.
                                            if (imm != null && imm.getTag() != null && imm.getTag().equals(url)) {
                                                if (p != null && !p.isRecycled()) {
                                                    // A positive dp on a RoundedImageView selects its
                                                    // two-argument setter. Any other view gets the plain
                                                    // bitmap.
                                                    if (dp > 0 && imm instanceof RoundedImageView)
                                                        ((RoundedImageView) imm).setImageBitmap(p, dp);
                                                    else imm.setImageBitmap(p);
                                                }
                                            }
                                        }
                                    });
                                else if (dp > 0 && imm instanceof RoundedImageView)
                                    ((RoundedImageView) imm).setImageBitmap(p, dp);
                                else imm.setImageBitmap(p);

                            } else {
                                // A miss or a recycled bitmap blanks the view, if it still wants
                                // this URL, before the download starts.
                                handler.post(new Runnable() {
                                    public void run() {
                                        if (imm != null && imm.getTag() != null && imm.getTag().equals(url))
                                            imm.setImageBitmap(null);
                                    }
                                });
                                imm.setTag(url);
                                // The download task checks the disk cache once more before going
                                // to the network, so a put made meanwhile by another task is
                                // reused.
                                tpe_5.execute(new getimage_run(url, imm, handler, w, h, dp));
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Queues the request for the user's album notification list. The result arrives as a
     * "notifichealbumlist" broadcast.
     */
    public void getNotification_album() {
        utility.info("getNotification_album");
        tpe.execute(new getNotification_album_run());
    }

    /**
     * Builds the disk image cache only when none exists, so callers such as getimage_run can call
     * this freely. The arguments are the name "image_rockit", 10 * 1024 * 1024 = 10,485,760, and
     * JPEG at quality 70.
     */
    void create_imagecache() {
        System.gc();
        if (this.imagecache == null)
            this.imagecache = new DiskLruImageCache(this, "image_rockit", 10 * 1024 * 1024, Bitmap.CompressFormat.JPEG, 70);
    }

    /**
     * Reads the ads flag and obtains the broadcast manager before anything else can be queued. It
     * then opens the image cache and stores the default display's size in screen_size.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ads = !utility.getNoAds(this);
        utility.info("inizio servizio");
        this.mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        create_imagecache();
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        this.screen_size = new Point();
        display.getSize(this.screen_size);

    }

    /**
     * Drops the cache's memory through clearMem and forgets the instance. Later getimage calls
     * take the no-cache path until getimage_run recreates the cache.
     */
    public void clearcache() {
        if (this.imagecache != null) {
            this.imagecache.clearMem();
        }
        this.imagecache = null;
    }

    /**
     * Releases the image cache when the service ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        clearcache();
        utility.info("fine servizio");
    }

    /**
     * Joins the entries as key=value pairs separated by "&", skipping null entries and entries
     * whose value is null or empty. Keys and values are appended exactly as their strings, with no
     * escaping. The separator depends on whether any entry follows, not on whether that entry is
     * kept. For example, ("op","list"),("q",""),("id","7") gives "op=list&id=7", while
     * ("op","list"),("q","") gives "op=list&". An empty list gives "".
     */
    public static String encode_forGET(ArrayList<param> a) {
        Iterator<param> i = a.iterator();
        StringBuilder ret = new StringBuilder("");
        while (i.hasNext()) {
            param p = i.next();
            if (p == null || p.getValue() == null || p.getValue().length() < 1) continue;
            ret.append(p.getKey());
            ret.append("=");
            ret.append(p.getValue());
            if (i.hasNext())
                ret.append("&");
        }
        return ret.toString();
    }

    /**
     * Empties the string cache, so every cached list is fetched again on its next request.
     * setPreferiti_run calls this after a change so that lists carrying favourite marks are not
     * served stale.
     */
    public void clearStringCache() {
        if (stringcache != null)
            stringcache.evictAll();
    }

    /**
     * Sizes the cache at one tenth of the maximum heap, counted in chars because sizeOf returns
     * the value's length. A 268,435,456-byte heap gives 26,843,545 chars. Each char takes two
     * bytes, so the text can occupy about twice that budget in bytes.
     */
    void create_stringcache() {
        if (this.stringcache == null) {
            utility.info("create_stringcache");
            final long mem = Runtime.getRuntime().maxMemory() / 10;
            stringcache = new StringCache((int) mem);
        }
    }

    /**
     * Returns the parsed object, or null on any failure, including a reply that is an array.
     */
    public JSONObject getJSON(String url_s, boolean cache, ArrayList<param> param) {
        return (JSONObject) getJSON(url_s, cache, param, true);
    }

    /**
     * Returns the parsed array, or null on any failure, including a reply that is an object.
     */
    public JSONArray getJSONA(String url_s, boolean cache, ArrayList<param> param) {
        return (JSONArray) getJSON(url_s, cache, param, false);
    }

    /**
     * Plain GET with no body.
     */
    static String getj(String url_s) {
        return getj(url_s, null);
    }

    /**
     * With post, the fields are sent as a form in the request's body, so that a password stays out
     * of the address.
     */
    static String getj(String url_s, String post) {
        // Both are held outside the try so that the catch can close whichever one was opened
        // before the failure.
        HttpURLConnection urlConnection = null;
        BufferedReader bufferedReader = null;
        try {
            // the query string may carry credentials, so only the address is logged
            int query = url_s.indexOf('?');
            utility.info(query >= 0 ? url_s.substring(0, query) : url_s);
            URL url = new URL(url_s);
            urlConnection = (HttpURLConnection) url.openConnection();
            // A non-null post string, even an empty one, selects POST and enables the output
            // stream below.
            urlConnection.setRequestMethod(post == null ? "GET" : "POST");
            // Connect and read each wait up to 60,000 ms, so a stalled server blocks the single
            // tpe thread for at most about a minute per phase.
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setDefaultUseCaches(false);
            // setDefaultUseCaches changes the default for connections opened later, and this
            // connection then overrides it to true. Any effect depends on a response cache being
            // installed.
            urlConnection.setUseCaches(true);
            urlConnection.setDoInput(true);
            // Output must be enabled before connect() for getOutputStream to work. GET keeps it
            // off.
            urlConnection.setDoOutput(post != null);
            urlConnection.connect();
            if (post != null) {
                OutputStream out = urlConnection.getOutputStream();
                // The body is the encode_forGET text in UTF-8 and is sent before the reply is
                // read. No Content-Type header is set here.
                out.write(post.getBytes("UTF-8"));
                out.close();
            }
            // An HTTP error status makes getInputStream throw, which ends in the catch below with
            // an empty result.
            bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder("");
            // Reads in blocks of 65,536 chars and appends only the count actually read, so the
            // last partial block adds no stale chars.
            char[] buf = new char[1024 * 64];
            int next;
            while ((next = bufferedReader.read(buf)) != -1)
                sb.append(new String(buf, 0, next));
            bufferedReader.close();
            urlConnection.disconnect();
            String g = sb.toString();
            // responses may contain auth tokens, so only their size is logged
            utility.info("JSON " + g.length() + " chars");
            return g;
        } catch (Exception e) {
            // Failure cleanup closes the reader, ignoring a close error, and disconnects, so that
            // no socket stays open.
            if (bufferedReader != null)
                try {
                    bufferedReader.close();
                } catch (IOException e1) {
                }
            if (urlConnection != null)
                urlConnection.disconnect();
            utility.err(e);
            // Every failure yields "" rather than null. Parsing "" throws, so getJSON and postJSON
            // turn it into null.
            return "";
        }
    }

    Object getJSON(String url_s, boolean cache, ArrayList<param> param, boolean jsonobject) {
        // The full URL with its query serves both as the request address and as the cache key. Two
        // calls hit the same entry only if their params encode to the same text in the same order.
        String s = utility.baseurl_ssl + url_s + "?" + encode_forGET(param);
        if (cache) {
            try {
                // The cache is created on first use here, so a request made with cache=false never
                // allocates it.
                create_stringcache();
                if (stringcache != null) {
                    String h = stringcache.get(s);
                    if (h != null) {
                        Object o;
                        // Logs the whole cached body.
                        utility.info("CACHE JSON " + h);
                        // a cached error object or an unparsable entry falls through to the network
                        if (jsonobject)
                            try {
                                o = new JSONObject(h);
                                utility.info("JSON in cache");
                                if (!((JSONObject) o).has("errore"))
                                    return o;
                            } catch (Exception e) {
                                utility.err(e);
                            }
                        else try {
                            // Arrays have no error marker, so any cached array that parses is
                            // returned.
                            o = new JSONArray(h);
                            return o;
                        } catch (Exception e) {
                            utility.err(e);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception outside the inner parse blocks ends the call with null, without
                // trying the network.
                utility.err(e);
                return null;
            }
        }
        try {
            // Reached on a cache miss, with cache=false, or when the cached entry was skipped.
            String h = getj(s);
            if (jsonobject) {
                // The reply is parsed before it is cached, so only text that parses as the
                // expected type is stored. An object carrying "errore" is still stored, and the
                // cache read above skips it.
                Object o = new JSONObject(h);
                if (stringcache != null && cache)
                    stringcache.put(s, h);
                return o;
            } else {
                Object o = new JSONArray(h);
                if (stringcache != null && cache)
                    stringcache.put(s, h);
                return o;
            }
        } catch (Exception e) {
            utility.err(e);
        }
        return null;
    }

    /**
     * Sends the encoded params as a POST body to the endpoint with no query string, so fields such
     * as "pass" stay out of the URL. The result is never cached. Returns null when the request
     * fails or the reply is not an object.
     */
    JSONObject postJSON(String url_s, ArrayList<param> param) {
        try {
            return new JSONObject(getj(utility.baseurl_ssl + url_s, encode_forGET(param)));
        } catch (Exception e) {
            utility.err(e);
        }
        return null;
    }

    /**
     * Logs the error and broadcasts "errore". The "reason" extra is added only for a non-null
     * text, because callers pass e.getMessage(), which can be null.
     */
    void senderr(String err) {
        utility.err(err);
        Intent intenterr = new Intent("errore");
        if(err != null)
            intenterr.putExtra("reason", err);
        mLocalBroadcastManager.sendBroadcast(intenterr);
    }

    /**
     * start is sent as the paging offset and echoed in the "indexjson" broadcast, so the receiver
     * can tell which page arrived. Several list requests share that action.
     */
    public void getlist(final int start) {
        utility.info(" getlist");
        tpe.execute(new getlist_run(start));
    }

    public void getlistCompila(final int start) {
        utility.info("getlistCompila");
        tpe.execute(new getlistCompila_run(start));
    }

    public void getlistPlaylist(final int start) {
        utility.info("getlistPlaylist");
        tpe.execute(new getlistPlaylist_run(start));
    }

    /**
     * Needs a stored login. Without one, the task reports an error instead of calling the server.
     */
    public void removeMyPlaylist(final String idalbum, final String idbrano) {
        utility.info("removeMyPlaylist");
        tpe.execute(new removeMyPlaylist_run(idalbum, idbrano));
    }

    public void getMyPlaylist(final int start) {
        utility.info("getMyPlaylist");
        tpe.execute(new getMyPlaylist_run(start));
    }

    public void getlistUltimi(final int start) {
        utility.info("getlistUltimi");
        tpe.execute(new getlistUltimi_run(start));
    }

    /**
     * The reply arrives as "dettaglio", the same action used by getlAlbum, getSong and
     * getPlaylist.
     */
    public void getlPlaylistuser(final String id, final String iduserplaylist) {
        utility.info("getlPlaylistuser");
        tpe.execute(new getlPlaylistuser_run(id, iduserplaylist));
    }

    public void getlAlbum(final String id) {
        utility.info("getlAlbum");
        tpe.execute(new getAlbum_run(id));
    }

    public void getSong(final String id) {
        utility.info("getSong");
        tpe.execute(new getSong_run(id));
    }

    /**
     * ff must carry "cd_band". Its "is_pref" value chooses between removing and adding the
     * favourite.
     */
    public void setPreferiti(final JSONObject ff) {
        utility.info("setPreferiti");
        tpe.execute(new setPreferiti_run(ff));
    }

    public void getPlaylist(final String id) {
        utility.info("getPlaylist");
        tpe.execute(new getPlaylist_run(id));
    }

    /**
     * Stores the token and id from a login reply. A reply missing either key only logs the
     * exception, so the following getAvatar check works with whatever login was stored before.
     */
    private void saveAuth(JSONObject json) {
        try {
            utility.setAuth(this, json.getString("token"), json.getString("id"));
        } catch (Exception e) {
            utility.err(e);
        }
    }

    /**
     * Checks the stored login against the server on the calling thread, which is tpe for every
     * caller shown. Index 0 of getAuth is sent as the user id and index 1 as the token, the same
     * order used throughout. Success fills display_name and avatar, updates the notification flag
     * and queues push registration. "okauth" is broadcast in every case, so the UI always
     * refreshes its login state.
     */
    private void getAvatar() {
        String[] a = utility.getAuth(this);
        if (a != null) {
            ArrayList<param> p = new ArrayList<param>();
            p.add(new param("op", "check"));
            p.add(new param("token", a[1]));
            p.add(new param("id", a[0]));
            JSONObject json = getJSON(api_check, false, p);
            // Success needs both profile fields and a non-null msg equal to "ok". A reply such as
            // {"msg":"ko"} fails and deletes the login in the branch below.
            if (json != null && json.has("de_nomevisualizzato") && json.has("avatar") && json.has("msg") && !json.isNull("msg") && json.optString("msg", "ko").equals("ok")) {
                this.display_name = json.optString("de_nomevisualizzato", null);
                String d = json.optString("avatar", "");
                // A relative avatar path such as "/img/a.jpg" becomes utility.baseurl_nossl +
                // "/img/a.jpg". A value already starting with "http" is kept as it is.
                if (!d.startsWith("http"))
                    d = utility.baseurl_nossl + d;
                this.avatar = d;
                // Only the text "1" enables the flag. An absent key, "0" or any other value turns
                // it off.
                if (json.has("mobile_notifiche_rockit") && json.optString("mobile_notifiche_rockit", "0").equals("1"))
                    this.mobile_notifiche_rockit = true;
                else this.mobile_notifiche_rockit = false;
                // Queued on tpe, so the registration runs after this check's task has finished.
                registerNotification();
            } else if (json != null) {
                // no answer (offline, timeout) keeps the stored login for the next check
                utility.deleteAuth(this);
            }
        }
        Intent intenterr = new Intent("okauth");
        mLocalBroadcastManager.sendBroadcast(intenterr);
    }

    /**
     * Signs in with a username and password on the tpe thread through POST, so the password
     * travels in the request body. A reply with an empty "id" reports the server's "msg". A reply
     * with no "id" at all throws inside getString and is reported through the exception text.
     */
    public void loginrockit(final String user, final String password) {
        tpe.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<param> p = new ArrayList<param>();
                p.add(new param("op", "login"));
                p.add(new param("user", user));
                p.add(new param("pass", password));
                try {
                    JSONObject json = postJSON(api_reg, p);
                    if (json == null)
                        senderr(getString(R.string.errore_generico));
                    else {
                        String id = json.getString("id");
                        if (id == null || id.equals(""))
                            senderr(json.getString("msg"));
                        else {
                            saveAuth(json);
                            // A successful login is confirmed through the same check used at
                            // startup, which broadcasts "okauth" and fills the profile fields.
                            getAvatar();
                        }
                    }
                } catch (Exception e) {
                    senderr(e.getMessage());
                }
            }
        });
    }

    /**
     * Asks the Graph API for the user's profile with the session's access token and forwards those
     * fields to the server as an "fblogin" POST on tpe. The server's reply is handled like a
     * password login.
     */
    public void registerfb(final LoginResult session) {
        GraphRequest request = GraphRequest.newMeRequest(session.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // The fields are read from the response's JSON object. A null object means the
                // profile request failed.
                JSONObject ob = response.getJSONObject();
                if (ob == null) senderr("Errore Facebook. Riprova pi\u00f9 tardi.");
                else {
                    // Missing fields become "", and encode_forGET drops them. "username" is not
                    // among the requested fields, so it is normally "" and is not sent.
                    String email = ob.optString("email", "");
                    String gender = ob.optString("gender", "");
                    String compleanno = ob.optString("birthday", "");
                    String username = ob.optString("username", "");
                    String name = ob.optString("name", "");
                    String id = ob.optString("id", "");
                    String location = null;
                    try {
                        // With no location, optJSONObject returns null and the call throws. The
                        // catch leaves location null, and encode_forGET then omits it.
                        location = ob.optJSONObject("location").optString("name", "");
                    } catch (Exception d) {
                        utility.err(d);
                    }
                    final ArrayList<param> p = new ArrayList<param>();
                    p.add(new param("op", "fblogin"));
                    p.add(new param("facebook_userid", id));
                    p.add(new param("name", name));
                    p.add(new param("fbusername", username));
                    p.add(new param("gender", gender));
                    p.add(new param("birthdate", compleanno));
                    p.add(new param("email", email));
                    p.add(new param("location", location));
                    // The Graph access token goes to the server, which can use it to check the
                    // login itself.
                    p.add(new param("token", session.getAccessToken().getToken()));
                    p.add(new param("provenienza", "approckit_android"));
                    tpe.execute(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject json = postJSON(api_reg, p);
                            try {
                                if (json == null) senderr(getString(R.string.errore_generico));
                                else {
                                    String id = json.getString("id");
                                    if (id == null || id.equals(""))
                                        senderr(json.getString("msg"));
                                    else {
                                        saveAuth(json);
                                        getAvatar();
                                    }
                                }
                            } catch (Exception e) {
                                senderr(e.getMessage());
                            }
                        }
                    });
                }
            }
        });
        // Limits the profile request to these fields. Requesting "email" and "birthday" also
        // depends on the permissions granted at login.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,gender,birthday,location");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Runs the login check on tpe so it never blocks the caller. Completion is signalled by the
     * "okauth" broadcast.
     */
    public void checkauth() {
        tpe.execute(new Runnable() {
            @Override
            public void run() {
                getAvatar();
            }
        });
    }

    /**
     * Clears the stored login and profile at once on the caller's thread and broadcasts "okauth".
     * Push registration is left untouched, so unregisterNotification has to be queued first if it
     * should run, since that task reads the login when it is created.
     */
    public void deleteAuth() {
        utility.deleteAuth(this);
        this.display_name = null;
        this.avatar = null;
        Intent intenterr = new Intent("okauth");
        mLocalBroadcastManager.sendBroadcast(intenterr);
    }


    public void preferiti() {
        utility.info("preferiti");
        tpe.execute(new preferiti_run());
    }

    public void cronologia() {
        utility.info("cronologia");
        tpe.execute(new cronologia_run());
    }

    public void listacercaalbum(final String df) {
        utility.info("listacercaalbum " + df);
        tpe.execute(new listacercaalbum_run(df));
    }

    public void listacerca(final String df) {
        utility.info("listacerca " + df);
        tpe.execute(new listacerca_run(df));
    }

    public void addMyPlaylist(final String cd_album, final String id_brano, final String de_titolo) {
        utility.info("addMyPlaylist ");
        tpe.execute(new addMyPlaylist_run(cd_album, id_brano, de_titolo));
    }

    public void listaArtisti(final String ida, final int start) {
        utility.info("listaArtisti "+ ida);
        tpe.execute(new listaArtisti_run(ida, start));
    }

    /**
     * Reflects the no-ads setting as read in onCreate or by the last NOADS call.
     */
    public boolean isAds() {
        return this.ads;
    }

    /**
     * Rereads the setting and broadcasts "ckeckads", spelled as the receivers expect, so they can
     * show or hide ads.
     */
    public void NOADS() {
        this.ads = !utility.getNoAds(this);
        Intent intenterr = new Intent("ckeckads");
        mLocalBroadcastManager.sendBroadcast(intenterr);
    }

    /**
     * True only after a successful server check. A stored login that has not been checked yet does
     * not count.
     */
    public boolean isAuth() {
        return this.display_name != null && this.avatar != null;
    }

    public String get_Avatar() {
        return this.avatar;
    }

    public String get_display_name() {
        return this.display_name;
    }

    /**
     * Queues an account registration. The server's reply, success or not, comes back as a
     * "registrazione" broadcast.
     */
    public void sednreg(final String user, final String email, final String password) {
        utility.info("sednreg " + user);
        tpe.execute(new sendreg_run(user, email, password));
    }

    /**
     * Reads the bitmap from disk synchronously on the caller's thread. A missing cache, a miss or
     * a recycled bitmap returns the launcher icon, so the result is never null.
     */
    public Bitmap get_image(String url) {
        Bitmap p;
        if (this.imagecache != null) {
            p = this.imagecache.getBitmap(url);
            if (p == null || p.isRecycled())
                p = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
        } else
            p = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
        return p;
    }

    /**
     * Queues the server call that re-enables album notifications for this user and device.
     */
    public void enableNotification() {
        utility.info("unregisterNotification");
        tpe.execute(new enableNotification_run());
    }

    /**
     * all=true removes every registration and clears the notification flag. all=false removes only
     * this device's token and does nothing until a token is known.
     */
    public void unregisterNotification(boolean all) {
        utility.info("unregisterNotification");
        tpe.execute(new unregisterNotification_run(all));
    }

    /**
     * Queues the push-token registration. It does nothing without a stored login.
     */
    public void registerNotification() {
        utility.info("registerNotification");
        tpe.execute(new registerNotification_run());
    }

    /**
     * Measures each entry by its value's length in chars. Keys are not counted, so the limit
     * passed in is a char budget for the stored JSON text.
     */
    public class StringCache extends LruCache<String, String> {
        public StringCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, String value) {
            return value.length();
        }
    }

    /**
     * Fetches a page of the main album list, cached by full URL, and adds the user's id and token
     * when a login is stored.
     */
    class getlist_run implements Runnable {
        private int start;

        public getlist_run(int start) {
            this.start = start;
        }

        @Override
        public void run() {
            ArrayList<param> p = new ArrayList<param>();
            // A start of 0 fetches the first page, and every different start value gets its own
            // cache entry.
            p.add(new param("start", this.start));
            String[] s = utility.getAuth(service.this);
            if (s != null) {
                p.add(new param("id_user", s[0]));
                p.add(new param("token", s[1]));
            }
            JSONArray json = getJSONA(api_listaAlbum, true, p);
            try {
                // A null result covers network failure, an unparsable reply, and a reply that is
                // an object instead of an array.
                if (json == null)
                    senderr(getString(R.string.errore_generico));
                else {
                    Intent intenterr = new Intent("indexjson");
                    intenterr.putExtra("json", json.toString());
                    intenterr.putExtra("start", this.start);
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            } catch (Exception e) {
                senderr(e.getMessage());
            }
        }
    }

    /**
     * Same flow as getlist_run against the compilation endpoint, cached and with an optional
     * login.
     */
    class getlistCompila_run implements Runnable {
        private int start;

        public getlistCompila_run(int start) {
            this.start = start;
        }

        @Override
        public void run() {
            ArrayList<param> p = new ArrayList<param>();
            p.add(new param("start", this.start));
            String[] s = utility.getAuth(service.this);
            if (s != null) {
                p.add(new param("id_user", s[0]));
                p.add(new param("token", s[1]));
            }
            JSONArray json = getJSONA(api_compilaAlbum, true, p);
            try {
                if (json == null)
                    senderr(getString(R.string.errore_generico));
                else {
                    Intent intenterr = new Intent("indexjson");
                    intenterr.putExtra("json", json.toString());
                    intenterr.putExtra("start", this.start);
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            } catch (Exception e) {
                senderr(e.getMessage());
            }
        }
    }

    /**
     * Fetches the public playlist page, cached and sent without any login, so it is the same for
     * every user.
     */
    class getlistPlaylist_run implements Runnable {
        private int start;

        public getlistPlaylist_run(int start) {
            this.start = start;
        }

        @Override
        public void run() {
            ArrayList<param> p = new ArrayList<param>();
            p.add(new param("start", this.start));
            JSONArray json = getJSONA(api_playlistAlbum, true, p);
            try {
                if (json == null)
                    senderr(getString(R.string.errore_generico));
                else {
                    Intent intenterr = new Intent("indexjson");
                    intenterr.putExtra("json", json.toString());
                    intenterr.putExtra("start", this.start);
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            } catch (Exception e) {
                senderr(e.getMessage());
            }
        }
    }

    /**
     * Removes a track from one of the user's playlists. The "removeplaylist" broadcast echoes both
     * ids so the receiver can drop the matching row.
     */
    class removeMyPlaylist_run implements Runnable {
        private String idalbum;
        private String idbrano;

        public removeMyPlaylist_run(String idalbum, String idbrano) {
            this.idalbum = idalbum;
            this.idbrano = idbrano;
        }

        @Override
        public void run() {
            String[] a = utility.getAuth(service.this);
            // Without a stored login the request is never sent, and a generic error is reported.
            if (a == null) {
                senderr(getString(R.string.errore_generico));
                return;
            }
            ArrayList<param> p = new ArrayList<param>();

            p.add(new param("token", a[1]));
            p.add(new param("id_user", a[0]));
            p.add(new param("delete_play", this.idalbum));
            p.add(new param("delete_brano", this.idbrano));

            JSONObject json = getJSON(api_playlistAlbum, false, p);
            try {
                if (json == null)
                    senderr(getString(R.string.errore_generico));
                else {
                    Intent intenterr = new Intent("removeplaylist");
                    intenterr.putExtra("play", this.idalbum);
                    intenterr.putExtra("dettaglio", this.idbrano);
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            } catch (Exception e) {
                senderr(e.getMessage());
            }

        }
    }

    /**
     * Fetches the user's own playlists, which needs a login. Caching is off, so every call reaches
     * the server.
     */
    class getMyPlaylist_run implements Runnable {
        private int start;

        public getMyPlaylist_run(int start) {
            this.start = start;
        }

        @Override
        public void run() {
            String[] a = utility.getAuth(service.this);
            if (a == null) {
                senderr(getString(R.string.errore_generico));
                return;
            }
            ArrayList<param> p = new ArrayList<param>();

            p.add(new param("start", this.start));
            p.add(new param("token", a[1]));
            p.add(new param("id_user", a[0]));
            JSONArray json = getJSONA(api_playlistAlbum, false, p);
            try {
                if (json == null)
                    senderr(getString(R.string.errore_generico));
                else {
                    Intent intenterr = new Intent("indexjson");
                    intenterr.putExtra("json", json.toString());
                    intenterr.putExtra("start", this.start);
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            } catch (Exception e) {
                senderr(e.getMessage());
            }
        }
    }

    /**
     * Same flow as getlist_run against the latest-albums endpoint.
     */
    class getlistUltimi_run implements Runnable {
        private int start;

        public getlistUltimi_run(int start) {
            this.start = start;
        }

        @Override
        public void run() {
            ArrayList<param> p = new ArrayList<param>();
            p.add(new param("start", this.start));
            String[] s = utility.getAuth(service.this);
            if (s != null) {
                p.add(new param("id_user", s[0]));
                p.add(new param("token", s[1]));
            }
            JSONArray json = getJSONA(api_ultimiAlbum, true, p);
            try {
                if (json == null)
                    senderr(getString(R.string.errore_generico));
                else {
                    Intent intenterr = new Intent("indexjson");
                    intenterr.putExtra("json", json.toString());
                    intenterr.putExtra("start", this.start);
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            } catch (Exception e) {
                senderr(e.getMessage());
            }
        }
    }


    /**
     * Fetches one user playlist by both ids, cached and without login params, and broadcasts the
     * array as "dettaglio".
     */
    class getlPlaylistuser_run implements Runnable {
        private String id;
        private String iduserplaylist;

        public getlPlaylistuser_run(String id, String iduserplaylist) {
            this.id = id;
            this.iduserplaylist = iduserplaylist;
        }

        @Override
        public void run() {
            ArrayList<param> p = new ArrayList<param>();
            p.add(new param("id", this.id));
            p.add(new param("iduserplaylist", this.iduserplaylist));
            JSONArray json = getJSONA(api_playlistAlbum, true, p);
            try {
                if (json == null)
                    senderr(getString(R.string.errore_generico));
                else {
                    Intent intenterr = new Intent("dettaglio");
                    intenterr.putExtra("json", json.toString());
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            } catch (Exception e) {
                senderr(e.getMessage());
            }
        }
    }

    /**
     * Fetches an album's detail by "id" from the compilation endpoint, cached with an optional
     * login.
     */
    class getAlbum_run implements Runnable {
        private String id;

        public getAlbum_run(String id) {
            this.id = id;
        }

        @Override
        public void run() {
            ArrayList<param> p = new ArrayList<param>();
            p.add(new param("id", this.id));
            String[] s = utility.getAuth(service.this);
            if (s != null) {
                p.add(new param("id_user", s[0]));
                p.add(new param("token", s[1]));
            }
            JSONArray json = getJSONA(api_compilaAlbum, true, p);
            try {
                if (json == null)
                    senderr(getString(R.string.errore_generico));
                else {
                    Intent intenterr = new Intent("dettaglio");
                    intenterr.putExtra("json", json.toString());
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            } catch (Exception e) {
                senderr(e.getMessage());
            }
        }
    }

    /**
     * Uses the same endpoint as getAlbum_run but sends "idsong", so the same "dettaglio" broadcast
     * carries a single song's data.
     */
    class getSong_run implements Runnable {
        private String id;

        public getSong_run(String id) {
            this.id = id;
        }

        @Override
        public void run() {
            ArrayList<param> p = new ArrayList<param>();
            p.add(new param("idsong", this.id));
            String[] s = utility.getAuth(service.this);
            if (s != null) {
                p.add(new param("id_user", s[0]));
                p.add(new param("token", s[1]));
            }
            JSONArray json = getJSONA(api_compilaAlbum, true, p);
            try {
                if (json == null)
                    senderr(getString(R.string.errore_generico));
                else {
                    Intent intenterr = new Intent("dettaglio");
                    intenterr.putExtra("json", json.toString());
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            } catch (Exception e) {
                senderr(e.getMessage());
            }
        }
    }

    /**
     * Fetches a playlist's detail by id from the playlist endpoint, cached and sent without a
     * login.
     */
    class getPlaylist_run implements Runnable {
        private String id;

        public getPlaylist_run(String id) {
            this.id = id;
        }

        @Override
        public void run() {
            ArrayList<param> p = new ArrayList<param>();
            p.add(new param("id", this.id));
            JSONArray json = getJSONA(api_playlistAlbum, true, p);
            try {
                if (json == null)
                    senderr(getString(R.string.errore_generico));
                else {
                    Intent intenterr = new Intent("dettaglio");
                    intenterr.putExtra("json", json.toString());
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            } catch (Exception e) {
                senderr(e.getMessage());
            }
        }
    }

    /**
     * Downloads one image on tpe_5, stores its raw bytes in the disk cache and shows the decoded
     * bitmap in the view if the view is still tagged with this URL.
     */
    class getimage_run implements Runnable {
        String url = null;
        ImageView imm = null;
        Handler handler = null;
        private int w;
        private int h;
        private float dp;

        public getimage_run(String url, ImageView imm, Handler handler, int w, int h, float dp) {
            this.url = url;
            this.imm = imm;
            this.handler = handler;
            this.w = w;
            this.h = h;
            this.dp = dp;
        }

        @Override
        public void run() {
            if (this.url == null) return;
            utility.info("Carico immagine");
            // Recreates the cache if clearcache dropped it, so the getBitmap call below has an
            // instance.
            create_imagecache();
            Bitmap p = imagecache.getBitmap(this.url);
            if (p == null || p.isRecycled()) {
                // On a miss the image is fetched with a plain openStream, and try-with-resources
                // closes the stream on every path.
                try (InputStream in = new URL(this.url).openStream()) {
                    byte[] ss = IOUtils.toByteArray(in);
                    if (ss != null)
                        p = BitmapFactory.decodeByteArray(ss, 0, ss.length);
                    // The downloaded bytes are stored as received, keyed by URL, and only if
                    // absent, so a copy put by a parallel download of the same URL is kept.
                    if (imagecache != null && url != null && ss != null && !imagecache.containsKey(url))
                        imagecache.put(url, ss);
                } catch (Exception e) {
                    utility.err(e);
                }
            } else utility.info("immagine in cache");
            if (p != null && imm != null && !p.isRecycled()) {
                final Bitmap bit = p;
                // Pool threads have no looper, so the bitmap is posted through the handler to the
                // view's thread.
                if (Looper.myLooper() != Looper.getMainLooper())
                    handler.post(new Runnable() {
                        public void run() {
                            // Drops the bitmap if the view has moved on to another URL or the
                            // bitmap was recycled in the meantime.
                            if (imm != null && !bit.isRecycled() && imm.getTag().equals(url) && bit != null && !bit.isRecycled()) {
                                if (dp > 0 && imm instanceof RoundedImageView)
                                    ((RoundedImageView) imm).setImageBitmap(bit, dp);
                                else imm.setImageBitmap(bit);
                            }
                        }
                    });

                else if (dp > 0 && imm instanceof RoundedImageView)
                    ((RoundedImageView) imm).setImageBitmap(p, dp);
                else imm.setImageBitmap(p);
            }
            utility.info("fine Carico immagine");
        }
    }

    /**
     * Toggles a band as a favourite for the stored login. Without a login it returns silently,
     * with no broadcast and no error.
     */
    class setPreferiti_run implements Runnable {
        private JSONObject ff;

        public setPreferiti_run(JSONObject ff) {
            this.ff = ff;
        }

        @Override
        public void run() {
            String[] s = utility.getAuth(service.this);
            if (s != null) {
                try {
                    ArrayList<param> p = new ArrayList<param>();
                    p.add(new param("id", s[0]));
                    p.add(new param("token", s[1]));
                    String band = this.ff.getString("cd_band");
                    boolean del = false;
                    // An "is_pref" value of 1 means the band is currently a favourite, so it is
                    // removed. Otherwise it is added with "prov" 0.
                    if (this.ff.has("is_pref") && this.ff.getInt("is_pref") == 1) {
                        p.add(new param("delpref", band));
                        del = true;
                    } else {
                        p.add(new param("addpref", band));
                        p.add(new param("prov", 0));
                    }
                    JSONObject json = getJSON(api_preferiti, false, p);
                    if (json == null) senderr(getString(R.string.errore_generico));
                    else {
                        // The cached lists can carry the old favourite marks, so all cached text
                        // is dropped before the change is announced.
                        clearStringCache();
                        Intent intenterr = new Intent("changepref");
                        intenterr.putExtra("band", band);
                        // "del" tells receivers whether the band was removed (true) or added
                        // (false).
                        intenterr.putExtra("del", del);
                        mLocalBroadcastManager.sendBroadcast(intenterr);
                    }
                } catch (Exception e) {
                    senderr(e.getMessage());
                }
            }
        }
    }

    /**
     * Fetches the user's favourites, which needs a login. This endpoint takes the user id as "id"
     * rather than "id_user".
     */
    class preferiti_run implements Runnable {
        @Override
        public void run() {
            ArrayList<param> p = new ArrayList<param>();
            String[] a = utility.getAuth(service.this);
            if (a == null) {
                senderr(getString(R.string.errore_generico));
                return;
            }
            p.add(new param("id", a[0]));
            p.add(new param("token", a[1]));
            try {
                JSONArray json = getJSONA(api_preferiti, false, p);
                if (json == null)
                    senderr(getString(R.string.errore_generico));
                else {
                    Intent intenterr = new Intent("preferiti");
                    intenterr.putExtra("json", json.toString());
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            } catch (Exception e) {
                senderr(e.getMessage());
            }
        }
    }

    /**
     * Fetches the user's listening history, which needs a login. The reply is an object, not an
     * array, and is never cached.
     */
    class cronologia_run implements Runnable {
        @Override
        public void run() {
            ArrayList<param> p = new ArrayList<param>();
            String[] a = utility.getAuth(service.this);
            if (a == null) {
                senderr(getString(R.string.errore_generico));
                return;
            }
            p.add(new param("id_user", a[0]));
            p.add(new param("token", a[1]));
            try {
                JSONObject json = getJSON(api_cronologia, false, p);
                if (json == null)
                    senderr(getString(R.string.errore_generico));
                else {
                    Intent intenterr = new Intent("cronologia");
                    intenterr.putExtra("json", json.toString());
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            } catch (Exception e) {
                senderr(e.getMessage());
            }
        }
    }

    /**
     * Searches within one album from offset 0. The result is cached and broadcast as
     * "listacercaalbum".
     */
    class listacercaalbum_run implements Runnable {
        private String ida;

        public listacercaalbum_run(String ida) {
            this.ida = ida;
        }

        @Override
        public void run() {
            ArrayList<param> p = new ArrayList<param>();
            p.add(new param("idalbum", this.ida));
            p.add(new param("start", 0));
            String[] s = utility.getAuth(service.this);
            if (s != null) {
                p.add(new param("id_user", s[0]));
                p.add(new param("token", s[1]));
            }
            try {
                JSONArray json = getJSONA(api_cercaAlbum, true, p);
                if (json == null)
                    senderr(getString(R.string.errore_generico));
                else {
                    Intent intenterr = new Intent("listacercaalbum");
                    intenterr.putExtra("json", json.toString());
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            } catch (Exception e) {
                senderr(e.getMessage());
            }
        }
    }

    /**
     * Full-text search sent as "q" from offset 0. The reply is cached per query text and broadcast
     * as "listacerca".
     */
    class listacerca_run implements Runnable {
        private String ida;

        public listacerca_run(String ida) {
            this.ida = ida;
        }

        @Override
        public void run() {
            ArrayList<param> p = new ArrayList<param>();
            p.add(new param("q", this.ida));
            p.add(new param("start", 0));
            String[] s = utility.getAuth(service.this);
            if (s != null) {
                p.add(new param("id_user", s[0]));
                p.add(new param("token", s[1]));
            }
            try {
                JSONArray json = getJSONA(api_cercaAlbum, true, p);
                if (json == null)
                    senderr(getString(R.string.errore_generico));
                else {
                    Intent intenterr = new Intent("listacerca");
                    intenterr.putExtra("json", json.toString());
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            } catch (Exception e) {
                senderr(e.getMessage());
            }
        }
    }

    /**
     * Adds a track with its title to a playlist. The login is optional here, and the
     * "addMyPlaylist" broadcast carries no data.
     */
    class addMyPlaylist_run implements Runnable {
        private String cd_album;
        private String id_brano;
        private String de_titolo;

        public addMyPlaylist_run(String cd_album, String id_brano, String de_titolo) {
            this.cd_album = cd_album;
            this.id_brano = id_brano;
            this.de_titolo = de_titolo;
        }

        @Override
        public void run() {
            ArrayList<param> p = new ArrayList<param>();
            p.add(new param("add_play", this.cd_album));
            p.add(new param("add_brano", this.id_brano));
            p.add(new param("add_titolo", this.de_titolo));
            String[] s = utility.getAuth(service.this);
            if (s != null) {
                p.add(new param("id_user", s[0]));
                p.add(new param("token", s[1]));
            }
            try {
                JSONObject json = getJSON(api_playlistAlbum, false, p);
                if (json == null)
                    senderr(getString(R.string.errore_generico));
                else {
                    Intent intenterr = new Intent("addMyPlaylist");
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            } catch (Exception e) {
                senderr(e.getMessage());
            }
        }
    }

    /**
     * Lists an artist's albums, paged through "li", not cached, and broadcast as "listArt".
     */
    class listaArtisti_run implements Runnable {
        private String ida;
        private int start;

        public listaArtisti_run(String ida, int start) {
            this.ida = ida;
            this.start = start;
        }

        @Override
        public void run() {
            ArrayList<param> p = new ArrayList<param>();
            p.add(new param("id", this.ida));
            p.add(new param("li", start));
            String[] s = utility.getAuth(service.this);
            if (s != null) {
                p.add(new param("id_user", s[0]));
                p.add(new param("token", s[1]));
            }
            try {
                JSONArray json = getJSONA(api_artistaAlbum, false, p);
                if (json == null)
                    senderr(getString(R.string.errore_generico));
                else {
                    Intent intenterr = new Intent("listArt");
                    intenterr.putExtra("json", json.toString());
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            } catch (Exception e) {
                senderr(e.getMessage());
            }
        }
    }

    /**
     * Creates an account through POST, so the password stays out of the URL. The full reply is
     * broadcast, and the receiver decides from its content whether registration succeeded.
     */
    class sendreg_run implements Runnable {

        private String user;
        private String email;
        private String password;

        public sendreg_run(final String user, final String email, final String password) {
            this.user = user;
            this.email = email;
            this.password = password;
        }

        @Override
        public void run() {
            ArrayList<param> p = new ArrayList<param>();
            p.add(new param("op", "registra"));
            p.add(new param("user", this.user));
            p.add(new param("email", this.email));
            p.add(new param("pass", this.password));
            p.add(new param("provenienza", "approckit_android"));
            try {
                JSONObject json = postJSON(api_reg, p);
                if (json == null)
                    senderr(getString(R.string.errore_generico));
                else {
                    Intent intenterr = new Intent("registrazione");
                    intenterr.putExtra("json", json.toString());
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            } catch (Exception e) {
                senderr(e.getMessage());
            }

        }
    }

    /**
     * Registers this device's push token for the stored login. The response is only logged.
     */
    class registerNotification_run implements Runnable {
        @Override
        public void run() {
            String[] a = utility.getAuth(service.this);
            if (a != null) {
                // The token is fetched once and kept in devicetoken. A failure or a null token
                // ends the task without registering, and the next call tries again.
                if (devicetoken == null) {
                    try {
                        devicetoken = FirebaseInstanceId.getInstance().getToken();
                        utility.info("DEVICE TOKEN: " + devicetoken);
                    } catch (Exception e) {
                        utility.err(e);
                    }
                }
                if (devicetoken == null) return;
                if (a != null) {
                    ArrayList<param> p = new ArrayList<param>();
                    p.add(new param("device", devicetoken));
                    p.add(new param("token", a[1]));
                    p.add(new param("id", a[0]));
                    p.add(new param("app", "approckit_album"));
                    p.add(new param("tipo", "3"));
                    p.add(new param("op", "add"));
                    JSONObject json = getJSON(api_notifica, false, p);
                    if (json != null)
                        utility.info(json.toString());
                } else utility.info("NO AUTH");
            }
        }
    }

    /**
     * Removes push registrations on the server. The login is read when the task is created, not
     * when it runs, so a queued unregister still sends the credentials even if deleteAuth runs
     * before it.
     */
    class unregisterNotification_run implements Runnable {
        String[] auth;
        private boolean all;

        public unregisterNotification_run(boolean all) {
            this.all = all;
            this.auth = utility.getAuth(service.this);
        }

        @Override
        public void run() {
            // A single-device removal needs a known token. A full removal runs even without one.
            if (all || devicetoken != null) {
                ArrayList<param> p = new ArrayList<param>();
                if (this.auth != null) {
                    p.add(new param("idutente", auth[0]));
                    p.add(new param("token", auth[1]));
                }
                if (devicetoken != null)
                    p.add(new param("device", devicetoken));
                p.add(new param("app", "approckit_album"));
                p.add(new param("tipo", "3"));
                p.add(new param("op", "del"));
                if (all)
                    p.add(new param("all", "1"));
                else p.add(new param("all", "0"));
                JSONObject json = getJSON(api_notifica, false, p);
                // On a failed request the error is reported and the local flag is left as it was.
                if (json == null) {
                    try {
                        senderr(getString(R.string.errore_generico));
                        return;
                    } catch (Exception e) {
                        senderr(e.getMessage());
                    }
                }
                // Only a full removal turns the flag off and broadcasts "notifichedisabled".
                if (all) {
                    mobile_notifiche_rockit = false;
                    Intent intenterr = new Intent("notifichedisabled");
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            }
        }
    }

    /**
     * Asks the server to enable album notifications, with the login and the token when known. On
     * success it sets the flag and broadcasts "notificheenabled". A failure reports an error and
     * leaves the flag unchanged.
     */
    class enableNotification_run implements Runnable {
        @Override
        public void run() {
            ArrayList<param> p = new ArrayList<param>();
            String[] auth = utility.getAuth(service.this);
            if (auth != null) {
                p.add(new param("idutente", auth[0]));
                p.add(new param("token", auth[1]));
            }
            if (devicetoken != null)
                p.add(new param("device", devicetoken));
            p.add(new param("app", "approckit_album"));
            p.add(new param("tipo", "3"));
            p.add(new param("op", "enable"));
            JSONObject json = getJSON(api_notifica, false, p);
            if (json == null) {
                try {
                    senderr(getString(R.string.errore_generico));
                    return;
                } catch (Exception e) {
                    senderr(e.getMessage());
                }
            }
            mobile_notifiche_rockit = true;
            Intent intenterr = new Intent("notificheenabled");
            mLocalBroadcastManager.sendBroadcast(intenterr);
        }
    }

    /**
     * Fetches the list of album notifications, with the login when stored. The array is not cached
     * and is broadcast as "notifichealbumlist".
     */
    class getNotification_album_run implements Runnable {
        @Override
        public void run() {
            ArrayList<param> p = new ArrayList<param>();
            String[] auth = utility.getAuth(service.this);
            if (auth != null) {
                p.add(new param("idutente", auth[0]));
                p.add(new param("token", auth[1]));
            }
            p.add(new param("app", "approckit_album"));
            p.add(new param("tipo", "3"));
            p.add(new param("op", "list"));
            JSONArray json = getJSONA(api_notifica, false, p);
            try {
                if (json == null)

                    senderr(getString(R.string.errore_generico));
                else {
                    Intent intenterr = new Intent("notifichealbumlist");
                    intenterr.putExtra("json", json.toString());
                    mLocalBroadcastManager.sendBroadcast(intenterr);
                }
            } catch (Exception e) {
                senderr(e.getMessage());
            }
        }
    }

}
