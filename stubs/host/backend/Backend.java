// Stand-in for the site's backend (PHP JSON API, images, audio, webzine pages) used by the tests and the start command; not part of the app.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class Backend {
    public static final String USER = "mario", PASSWORD = "segreto";

    private static final int PAGE = 40;
    private static final String AUTH_ERROR = "Autenticazione non valida";
    /** Album kinds, also the path segment of their webzine page. */
    private static final String ALBUM = "album", COMPILATION = "compilation", PLAYLIST = "playlist",
        USER_PLAYLIST = "userplaylist";
    private static final String[] BANDS = {"I Fulmini", "Nebbia Blu", "Gatti Randagi", "Le Onde", "Ferro Vecchio", "Via Lattea",
        "Sette Lune", "Il Faro", "Polvere Rossa", "Tram 33", "Le Cicale", "Orsi Polari"};
    private static final int[] ALBUMS_PER_BAND = {5, 5, 5, 4, 4, 4, 4, 4, 4, 3, 3};
    private static final String[] GENRES = {"Rock", "Pop", "Elettronica", "Cantautorato", "Punk"};
    private static final String[] TITLE_A = {"Canzoni", "Storie", "Luci", "Voci", "Ombre"};
    private static final String[] TITLE_B = {"di mare", "di città", "di vetro", "d'inverno", "di carta", "di notte", "di sabbia",
        "di ferro", "di fumo"};
    private static final String[] SONGS = {"Il primo giorno", "Sotto la pioggia", "Binari", "Luce del mattino", "Ritorno",
        "Cartoline", "La corsa", "Ultimo treno", "Fiori di carta", "Silenzio", "Domenica", "Stelle cadenti", "Vento caldo",
        "Terrazze", "Sale", "Lettera"};
    private static final String[] EDITORIAL = {"Playlist dell'estate", "Playlist della notte", "Playlist dei nuovi talenti"};
    private static final byte[] WAV = silentWav();

    private static Backend instance;

    private static final class Track {
        final String id, title, band;
        final int albumId;

        Track(String id, String title, String band, int albumId) {
            this.id = id; this.title = title; this.band = band; this.albumId = albumId;
        }
    }

    /** An album, a compilation, an editorial playlist or a user playlist (told apart by kind). */
    private static final class Album {
        final String id, title, band, kind, genre, owner;
        final List<Track> tracks = new ArrayList<Track>();

        Album(String id, String title, String band, String kind, String genre, String owner) {
            this.id = id; this.title = title; this.band = band; this.kind = kind; this.genre = genre; this.owner = owner;
        }
    }

    private static final class User {
        final String id, user, pass, name, email, fbId;
        final String token = UUID.randomUUID().toString();
        boolean notifications = true;
        final List<String> favourites = new ArrayList<String>();
        final List<String> history = new ArrayList<String>();
        final List<String> devices = new ArrayList<String>();

        User(String id, String user, String pass, String name, String email, String fbId) {
            this.id = id; this.user = user; this.pass = pass; this.name = name; this.email = email; this.fbId = fbId;
        }
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code; this.type = type; this.body = body;
        }

        Reply(int code, String type, String body) {
            this(code, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer server;
    private final Map<String, String> bands = new LinkedHashMap<String, String>();
    private final Map<String, Album> albums = new LinkedHashMap<String, Album>(); // albums, compilations, editorial playlists
    private final Map<String, Album> userPlaylists = new LinkedHashMap<String, Album>();
    private final Map<String, Track> tracks = new LinkedHashMap<String, Track>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private int nextUser, nextPlaylist;
    private final List<String> requests = new ArrayList<String>();
    /** When set, the festival programme's answer breaks off partway, as a dropped connection does. */
    public volatile boolean cutProgramme;

    private Backend() throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static synchronized Backend get() {
        try {
            if (instance == null) instance = new Backend();
            return instance;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    // ---- state ----

    public synchronized void reset() {
        bands.clear();
        albums.clear();
        userPlaylists.clear();
        tracks.clear();
        users.clear();
        requests.clear();
        cutProgramme = false;
        for (int i = 0; i < BANDS.length; i++) bands.put(String.valueOf(i + 1), BANDS[i]);
        int id = 1;
        for (int b = 0; b < ALBUMS_PER_BAND.length; b++) {
            for (int k = 0; k < ALBUMS_PER_BAND[b]; k++, id++) {
                String title = id == 12 ? "Nebbia d'agosto" : TITLE_A[(id - 1) / 9] + " " + TITLE_B[(id - 1) % 9];
                Album a = add(new Album(String.valueOf(id), title, String.valueOf(b + 1), ALBUM, GENRES[(id - 1) % 5], null));
                for (int n = 1; n <= 3 + id % 2; n++) {
                    String song = id == 20 && n == 2 ? "Nebbia sul porto" : SONGS[(id * 3 + n) % SONGS.length];
                    a.tracks.add(track(id, n, song, a.band));
                }
            }
        }
        for (int c = 101; c <= 102; c++) {
            Album a = add(new Album(String.valueOf(c), "Sottosuolo vol. " + (c - 100), "0", COMPILATION, "Compilation", null));
            for (int n = 1; n <= 4; n++) {
                a.tracks.add(track(c, n, SONGS[(c * 3 + n) % SONGS.length], String.valueOf(((c - 101) * 4 + n - 1) % 11 + 1)));
            }
        }
        for (int p = 201; p <= 203; p++) {
            Album a = add(new Album(String.valueOf(p), EDITORIAL[p - 201], "0", PLAYLIST, "", null));
            for (int k = 0; k < 5; k++) a.tracks.add(tracks.get(String.valueOf(((p - 201) + 1 + k * 9) * 100 + 1 + k % 3)));
        }
        nextUser = 1;
        nextPlaylist = 301;
        newUser(USER, PASSWORD, "Mario Rossi", "mario@example.org", null);
    }

    private Album add(Album a) {
        albums.put(a.id, a);
        return a;
    }

    private Track track(int albumId, int n, String title, String band) {
        Track t = new Track(String.valueOf(albumId * 100 + n), title, band, albumId);
        tracks.put(t.id, t);
        return t;
    }

    private User newUser(String user, String pass, String name, String email, String fbId) {
        User u = new User(String.valueOf(nextUser++), user, pass, name, email, fbId);
        users.put(u.id, u);
        return u;
    }

    private User auth(String id, String token) {
        User u = id == null ? null : users.get(id);
        return u != null && token != null && token.equals(u.token) ? u : null;
    }

    private User byName(String name) {
        for (User u : users.values()) if (u.user.equals(name)) return u;
        return null;
    }

    private List<Album> ofKind(String kind) {
        List<Album> out = new ArrayList<Album>();
        for (Album a : albums.values()) if (a.kind.equals(kind)) out.add(a);
        return out;
    }

    // ---- read-only views for tests ----

    private User known(String userId) {
        User u = users.get(userId);
        return u != null ? u : new User("", "", null, "", "", null);
    }

    public synchronized List<String> favourites(String userId) {
        return new ArrayList<String>(known(userId).favourites);
    }

    public synchronized List<String> history(String userId) {
        return new ArrayList<String>(known(userId).history);
    }

    public synchronized List<String> devices(String userId) {
        return new ArrayList<String>(known(userId).devices);
    }

    public synchronized boolean notificationsEnabled(String userId) {
        return users.containsKey(userId) && known(userId).notifications;
    }

    /** Every address asked for since the last reset, query included. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    public synchronized List<String> playlistTracks(String playlistId) {
        List<String> out = new ArrayList<String>();
        Album p = userPlaylists.get(playlistId);
        if (p != null) for (Track t : p.tracks) out.add(t.id);
        return out;
    }

    public synchronized String playlistId(String userId, String title) {
        for (Album p : userPlaylists.values()) if (p.owner.equals(userId) && p.title.equals(title)) return p.id;
        return null;
    }

    // ---- JSON views ----

    private static String avatar(String band) {
        return "web/img/band/" + band + ".png";
    }

    private String displayName(Album a) {
        if (a.kind.equals(ALBUM)) return bands.get(a.band);
        if (a.kind.equals(COMPILATION)) return "Artisti vari";
        return a.kind.equals(PLAYLIST) ? "Redazione" : users.get(a.owner).name;
    }

    private String pagePath(Album a) {
        return "webzine/" + a.kind + "/" + (a.kind.equals(USER_PLAYLIST) ? a.owner + "/" : "") + a.id;
    }

    private Map<String, Object> trackJson(Track t) {
        return obj("id_brano", t.id, "de_titolo", t.title, "band", bands.get(t.band), "cd_band", t.band,
            "de_mp3", base() + "audio/" + t.id + ".wav", "album_id", t.albumId, "url", base() + "webzine/brano/" + t.id);
    }

    private Map<String, Object> albumJson(Album a, User viewer, List<Track> brani) {
        boolean sold = a.kind.equals(ALBUM) || a.kind.equals(COMPILATION);
        String cover = a.id;
        if (a.kind.equals(USER_PLAYLIST) && !a.tracks.isEmpty()) cover = String.valueOf(a.tracks.get(0).albumId);
        Map<String, Object> m = obj("id_album", a.id, "cd_album", a.id, "de_titolo", a.title, "de_nome", displayName(a),
            "cd_band", a.band, "copertina", "web/img/cover/" + cover + ".png", "avatar", a.kind.equals(ALBUM) ? avatar(a.band) : "",
            "de_genere", a.genre, "url", base() + pagePath(a),
            "url_recensione", sold && !a.id.equals("4") ? base() + "webzine/recensione/" + a.id : "",
            "link_amazon", sold && !a.id.equals("3") ? base() + "shop/album/" + a.id : "",
            "is_pref", viewer != null && viewer.favourites.contains(a.band) ? 1 : 0);
        if (a.kind.equals(USER_PLAYLIST)) m.put("isplaylist", "1");
        List<Object> list = new ArrayList<Object>();
        for (Track t : brani) list.add(trackJson(t));
        m.put("brani", list);
        return m;
    }

    private List<Object> page(List<Album> src, String start, User viewer) {
        int from;
        try {
            from = start == null ? 0 : Math.max(0, Integer.parseInt(start.trim()));
        } catch (NumberFormatException e) {
            from = 0;
        }
        List<Object> out = new ArrayList<Object>();
        for (int i = from; i < src.size() && i < from + PAGE; i++) out.add(albumJson(src.get(i), viewer, src.get(i).tracks));
        return out;
    }

    private List<Object> single(Album a, User viewer) {
        List<Object> out = new ArrayList<Object>();
        if (a != null) out.add(albumJson(a, viewer, a.tracks));
        return out;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> error(String msg) {
        return obj("errore", msg);
    }

    private static Map<String, Object> ok() {
        return obj("msg", "ok");
    }

    // ---- API ----

    private Object api(String name, Map<String, String> p) {
        User viewer = auth(p.get("id_user"), p.get("token"));
        switch (name) {
            case "list":
            case "ultimi":
            case "compila":
                return catalogue(name, p, viewer);
            case "playlist":
                return playlist(p, viewer);
            case "albumartista": {
                List<Album> src = new ArrayList<Album>();
                for (Album a : ofKind(ALBUM)) if (a.band.equals(p.get("id"))) src.add(a);
                return page(src, p.get("li"), viewer);
            }
            case "cercaalbum":
                return search(p, viewer);
            case "preferiti":
                return favouritesApi(p);
            case "registrazionetoken":
                return account(p);
            case "cronologia":
                return historyApi(p, viewer);
            case "notifiche":
                return notifications(p);
            default:
                return null;
        }
    }

    private Object catalogue(String name, Map<String, String> p, User viewer) {
        if (p.containsKey("id")) return single(albums.get(p.get("id")), viewer);
        if (p.containsKey("idsong")) {
            List<Object> out = new ArrayList<Object>();
            Track t = tracks.get(p.get("idsong"));
            if (t != null) out.add(albumJson(albums.get(String.valueOf(t.albumId)), viewer, Collections.singletonList(t)));
            return out;
        }
        List<Album> src = ofKind(name.equals("compila") ? COMPILATION : ALBUM);
        if (name.equals("ultimi")) Collections.reverse(src);
        return page(src, p.get("start"), viewer);
    }

    private Object playlist(Map<String, String> p, User viewer) {
        if (p.containsKey("delete_play") || p.containsKey("add_play")) {
            if (viewer == null) return error(AUTH_ERROR);
            if (p.containsKey("delete_play")) {
                Album pl = userPlaylists.get(p.get("delete_play"));
                if (pl == null || !pl.owner.equals(viewer.id)) return error("Playlist non trovata");
                pl.tracks.remove(tracks.get(p.get("delete_brano")));
                return ok();
            }
            Track t = tracks.get(p.get("add_brano"));
            if (t == null) return error("Brano non trovato");
            Album pl;
            if (p.get("add_play").equals("0")) {
                String title = p.containsKey("add_titolo") ? p.get("add_titolo") : "Nuova playlist";
                pl = new Album(String.valueOf(nextPlaylist++), title, "0", USER_PLAYLIST, "", viewer.id);
                userPlaylists.put(pl.id, pl);
            } else {
                pl = userPlaylists.get(p.get("add_play"));
                if (pl == null || !pl.owner.equals(viewer.id)) return error("Playlist non trovata");
            }
            if (!pl.tracks.contains(t)) pl.tracks.add(t);
            return obj("msg", "ok", "id", pl.id);
        }
        if (p.containsKey("id")) {
            Album a;
            if (p.containsKey("iduserplaylist")) {
                a = userPlaylists.get(p.get("id"));
                a = a != null && a.owner.equals(p.get("iduserplaylist")) ? a : null;
            } else {
                a = albums.get(p.get("id"));
                a = a != null && a.kind.equals(PLAYLIST) ? a : null;
            }
            return single(a, viewer);
        }
        if (p.containsKey("id_user") || p.containsKey("token")) {
            if (viewer == null) return error(AUTH_ERROR);
            List<Album> mine = new ArrayList<Album>();
            for (Album a : userPlaylists.values()) if (a.owner.equals(viewer.id)) mine.add(a);
            return page(mine, p.get("start"), viewer);
        }
        return page(ofKind(PLAYLIST), p.get("start"), null);
    }

    private Object search(Map<String, String> p, User viewer) {
        if (p.containsKey("idalbum")) {
            Album a = albums.get(p.get("idalbum"));
            return single(a != null && !a.kind.equals(PLAYLIST) ? a : null, viewer);
        }
        List<Object> out = new ArrayList<Object>();
        String q = p.get("q");
        if (q == null || q.trim().isEmpty()) return out;
        q = q.trim().toLowerCase(Locale.ROOT);
        for (Album a : albums.values()) {
            if (!a.kind.equals(PLAYLIST) && (contains(a.title, q) || contains(displayName(a), q))) {
                Map<String, Object> m = albumJson(a, viewer, a.tracks);
                m.put("tipo", "album");
                m.put("stringa", a.title + " - " + displayName(a));
                out.add(m);
            }
        }
        for (Map.Entry<String, String> b : bands.entrySet()) {
            if (!contains(b.getValue(), q)) continue;
            out.add(obj("tipo", "artista", "stringa", b.getValue(), "avatar", avatar(b.getKey()), "id_pagina", b.getKey()));
        }
        for (Track t : tracks.values()) {
            if (contains(t.title, q)) {
                Map<String, Object> m = albumJson(albums.get(String.valueOf(t.albumId)), viewer, Collections.singletonList(t));
                m.put("tipo", "brano");
                m.put("stringa", t.title + " - " + bands.get(t.band));
                out.add(m);
            }
        }
        return out;
    }

    private static boolean contains(String s, String q) {
        return s.toLowerCase(Locale.ROOT).contains(q);
    }

    private Object favouritesApi(Map<String, String> p) {
        User u = auth(p.get("id"), p.get("token"));
        if (u == null) return error(AUTH_ERROR);
        if (p.containsKey("addpref")) {
            String band = p.get("addpref");
            if (!bands.containsKey(band)) return error("Artista non trovato");
            if (!u.favourites.contains(band)) u.favourites.add(band);
            return ok();
        }
        if (p.containsKey("delpref")) {
            u.favourites.remove(p.get("delpref"));
            return ok();
        }
        List<Object> out = new ArrayList<Object>();
        for (String band : u.favourites) out.add(obj("id", band, "nome", bands.get(band), "pic", base() + avatar(band)));
        return out;
    }

    private Object account(Map<String, String> p) {
        String op = String.valueOf(p.get("op"));
        if (op.equals("login")) {
            User u = byName(p.get("user"));
            if (u != null && u.pass != null && u.pass.equals(p.get("pass"))) return obj("id", u.id, "token", u.token, "msg", "ok");
            return obj("id", "", "token", "", "msg", "Username o password errati");
        }
        if (op.equals("registra")) {
            String user = p.get("user"), email = p.get("email"), pass = p.get("pass");
            if (user == null || email == null || pass == null) return obj("esito", "ko", "msg", "Compila tutti i campi");
            if (!email.contains("@")) return obj("esito", "ko", "msg", "Email non valida");
            if (byName(user) != null) return obj("esito", "ko", "msg", "Username già in uso");
            newUser(user, pass, user, email, null);
            return obj("esito", "ok", "msg", "Registrazione completata: ora puoi accedere");
        }
        if (op.equals("check")) {
            User u = auth(p.get("id"), p.get("token"));
            if (u == null) return obj("msg", "ko");
            return obj("de_nomevisualizzato", u.name, "avatar", "web/img/user/" + u.id + ".png", "msg", "ok",
                "mobile_notifiche_rockit", u.notifications ? "1" : "0");
        }
        if (op.equals("fblogin")) {
            String fb = p.get("facebook_userid");
            if (fb == null || p.get("token") == null) return obj("id", "", "token", "", "msg", "Accesso con Facebook non riuscito");
            User found = null;
            for (User u : users.values()) if (fb.equals(u.fbId)) found = u;
            if (found == null) {
                String name = p.containsKey("name") ? p.get("name") : "fb" + fb;
                found = newUser("fb" + fb, null, name, p.get("email"), fb);
            }
            return obj("id", found.id, "token", found.token, "msg", "ok");
        }
        return obj("msg", "ko");
    }

    private Object historyApi(Map<String, String> p, User u) {
        if (u == null) return error(AUTH_ERROR);
        if (p.containsKey("play")) {
            Track t = tracks.get(p.get("play"));
            if (t == null) return error("Brano non trovato");
            u.history.remove(t.id);
            u.history.add(0, t.id);
            return ok();
        }
        List<Object> brani = new ArrayList<Object>();
        for (String id : u.history) {
            Track t = tracks.get(id);
            Album a = albums.get(String.valueOf(t.albumId));
            Map<String, Object> m = trackJson(t);
            m.put("dati_album", albumJson(a, u, a.tracks));
            brani.add(m);
        }
        return obj("cronologia", "1", "brani", brani);
    }

    private Object notifications(Map<String, String> p) {
        String op = String.valueOf(p.get("op"));
        User u = auth(p.get(op.equals("add") ? "id" : "idutente"), p.get("token"));
        if (!op.equals("add") && !op.equals("del") && !op.equals("enable") && !op.equals("list")) return obj("msg", "ko");
        if (u == null) return error(AUTH_ERROR);
        String device = p.get("device");
        if (op.equals("add")) {
            if (device != null && !u.devices.contains(device)) u.devices.add(device);
        } else if (op.equals("del")) {
            if ("1".equals(p.get("all"))) {
                u.devices.clear();
                u.notifications = false;
            } else if (device != null) {
                u.devices.remove(device);
            }
        } else if (op.equals("enable")) {
            if (device != null && !u.devices.contains(device)) u.devices.add(device);
            u.notifications = true;
        } else {
            List<Album> news = ofKind(ALBUM);
            Collections.reverse(news);
            List<Object> out = new ArrayList<Object>();
            for (Album a : news) if (u.favourites.contains(a.band)) out.add(albumJson(a, u, a.tracks));
            return out;
        }
        return ok();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        synchronized (this) {
            requests.add(ex.getRequestURI().toString());
        }
        if (cutProgramme && ex.getRequestURI().getPath().endsWith(".csv")) {
            byte[] csv;
            synchronized (this) {
                csv = programme().getBytes(StandardCharsets.UTF_8);
            }
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(csv, 0, csv.length / 10);
            ex.getResponseBody().flush();
            // left without the closing chunk: the server drops the connection
            throw new IOException("programme cut off");
        }
        try {
            Reply r;
            try {
                Map<String, String> p = query(ex.getRequestURI().getRawQuery());
                // a form sent with POST adds its fields to the query's
                if (ex.getRequestMethod().equalsIgnoreCase("POST"))
                    p.putAll(query(new BufferedReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).readLine()));
                r = route(ex.getRequestURI().getRawPath(), p);
            } catch (Exception e) {
                r = new Reply(500, "text/plain; charset=utf-8", "Errore interno: " + e);
            }
            if (r == null) r = new Reply(404, "text/plain; charset=utf-8", "Non trovato");
            ex.getResponseHeaders().set("Content-Type", r.type);
            boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
            ex.sendResponseHeaders(r.code, head || r.body.length == 0 ? -1 : r.body.length);
            if (!head) {
                OutputStream out = ex.getResponseBody();
                out.write(r.body);
                out.close();
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        if (raw == null) return p;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!key.isEmpty() && !value.isEmpty()) p.put(key, value);
        }
        return p;
    }

    private synchronized Reply route(String path, Map<String, String> p) throws IOException {
        String api = "/web/include/api.";
        if (path.startsWith(api) && path.endsWith(".php")) {
            Object out = api(path.substring(api.length(), path.length() - 4), p);
            return out == null ? null : new Reply(200, "application/json; charset=utf-8", json(out));
        }
        if (path.equals("/web/include/ajax.play.php")) {
            Track t = tracks.get(p.get("id"));
            return new Reply(200, "application/json; charset=utf-8", json(t == null ? error("Brano non trovato") : obj("url", base() + "stream/" + t.id + ".wav")));
        }
        if (path.equals("/miami/2015/miami2015.csv")) return new Reply(200, "text/csv; charset=utf-8", programme());
        if (path.startsWith("/web/img/") && path.endsWith(".png")) return new Reply(200, "image/png", png(path));
        String[] s = path.split("/");
        boolean wav = s.length == 3 && (s[1].equals("audio") || s[1].equals("stream")) && s[2].endsWith(".wav");
        if (wav && tracks.containsKey(s[2].substring(0, s[2].length() - 4))) return new Reply(200, "audio/wav", WAV);
        if (s.length >= 4 && s[1].equals("webzine")) return webzine(s);
        if (s.length == 4 && s[1].equals("shop") && s[2].equals("album")) {
            Album a = albums.get(s[3]);
            if (a == null || a.kind.equals(PLAYLIST)) return null;
            return html(a.title, "", "<h1>Negozio</h1><p>" + esc(a.title + " - " + displayName(a)) + "</p><p>Prezzo: 9,90 &euro;</p>");
        }
        return null;
    }

    /** The festival programme in miamiAdapter's CSV: day;time;artist;artist's page;stage;number, three bands a stage. */
    private String programme() {
        String[] stages = {"PERTINI", "COLLINETTA", "TORCIDA"}, hours = {"19:30", "21:00", "22:30"};
        StringBuilder csv = new StringBuilder();
        for (int n = 0; n < 27; n++) {
            String band = String.valueOf(n % BANDS.length + 1);
            csv.append("2015060").append(5 + n / 9).append(';').append(hours[n % 3]).append(';').append(bands.get(band)).append(';')
                .append(base()).append("webzine/artista/").append(band).append(';').append(stages[n / 3 % 3]).append(';').append(n + 1).append('\n');
        }
        return csv.toString();
    }

    private Reply webzine(String[] s) {
        String kind = s[2];
        Album a = null;
        if (s.length == 4 && kind.equals("brano") && tracks.containsKey(s[3])) {
            Track t = tracks.get(s[3]);
            return html(t.title, "", "<h1>" + esc(t.title) + "</h1><h2>" + esc(bands.get(t.band)) + "</h2>");
        }
        if (s.length == 4 && kind.equals("artista") && bands.containsKey(s[3]))
            return html(bands.get(s[3]), "", "<h1>" + esc(bands.get(s[3])) + "</h1>");
        if (kind.equals(USER_PLAYLIST) && s.length == 5) {
            a = userPlaylists.get(s[4]);
            a = a != null && a.owner.equals(s[3]) ? a : null;
        } else if (s.length == 4) {
            a = albums.get(s[3]);
            if (kind.equals("recensione")) {
                if (a == null || a.kind.equals(PLAYLIST)) return null;
                return html("Recensione: " + a.title, "", "<h1>" + esc(a.title) + "</h1><h2>" + esc(displayName(a)) + "</h2><p>"
                    + esc("Un disco " + a.genre.toLowerCase(Locale.ROOT) + " da ascoltare tutto d'un fiato: " + a.tracks.size()
                    + " brani, nessun riempitivo.") + "</p>");
            }
            a = a != null && a.kind.equals(kind) ? a : null;
        }
        if (a == null) return null;
        StringBuilder body = new StringBuilder();
        body.append("<h1>").append(esc(a.title)).append("</h1><h2>").append(esc(displayName(a))).append("</h2>\n");
        body.append("<ul class=\"azioni\"><li class=\"play\">Ascolta</li></ul>\n<ol class=\"brani\">");
        for (Track t : a.tracks) body.append("<li>").append(esc(t.title + " - " + bands.get(t.band))).append("</li>");
        body.append("</ol>");
        String deep = "webzine://" + pagePath(a).substring("webzine/".length());
        return html(a.title, "<meta property=\"al:android:url\" content=\"" + deep + "\">\n", body.toString());
    }

    private static Reply html(String title, String head, String body) {
        return new Reply(200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n<title>"
            + esc(title) + "</title>\n" + head + "</head>\n<body>\n" + body + "\n</body></html>\n");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- encoders ----

    private static String json(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else if (v instanceof Map) {
            int n = 0;
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                write(b.append(n++ > 0 ? "," : ""), String.valueOf(e.getKey()));
                write(b.append(':'), e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            int n = 0;
            b.append('[');
            for (Object o : (List<?>) v) write(b.append(n++ > 0 ? "," : ""), o);
            b.append(']');
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    /** A 48x48 PNG of one colour taken from the path's hash. */
    private static byte[] png(String key) throws IOException {
        int size = 48, h = key.hashCode(), row = 1 + 3 * size;
        byte[] raw = new byte[row * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int i = y * row + 1 + 3 * x;
                raw[i] = (byte) ((h >> 16) | 0x40);
                raw[i + 1] = (byte) ((h >> 8) | 0x40);
                raw[i + 2] = (byte) (h | 0x40);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** Half a second of silence: PCM, 8 kHz, mono, 8 bit. */
    private static byte[] silentWav() {
        int samples = 4000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        while (b.hasRemaining()) b.put((byte) 0x80);
        return b.array();
    }
}
