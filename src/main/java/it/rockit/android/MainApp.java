/*
 * Main screen: a drawer whose rows swap fragments in R.id.container or start other screens, while
 * list data arrives asynchronously from rockitService through overridden callbacks. The fragment
 * shown is kept in current, and each callback feeds it only when it has the matching type, so
 * answers for a list already left are dropped. Index lists are paged: showrow clears json,
 * loadmoredata asks for a page, and indexjson replaces or appends. Nothing uses the service before
 * connessoservizio, which opens a link passed in the intent and then picks the first row.
 */
package it.rockit.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.rockit.android.fragment.NavigationDrawerFragment;
import it.rockit.android.fragment.cercaFragment;
import it.rockit.android.fragment.cronologiaFragment;
import it.rockit.android.fragment.indexFragment;
import it.rockit.android.fragment.miamiFragment;
import it.rockit.android.fragment.preferitiFragment;
import it.rockit.android.helper.utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main screen: a drawer of menuAdapter rows, each showing its list or screen in R.id.container.
 * Started with a link as data it opens that album, song or playlist; with "fromintent" it shows the
 * history.
 */
public class MainApp extends generalActivity {
    /**
     * The drawer row shown, numbered as in menuAdapter without the festival header (-1).
     */
    public int lastpos = 0;
    /**
     * Offset of the last page of the index list.
     */
    public int start = 0;
    /**
     * Created in onCreate, before the service connects, so connessoservizio and okauth can use it.
     */
    public NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Search results by kind, rebuilt as new lists on each listcerca answer, so a list handed out
     * earlier is not changed.
     */
    public ArrayList<JSONObject> json_album = new ArrayList<JSONObject>();
    public ArrayList<JSONObject> json_artisti = new ArrayList<JSONObject>();
    public ArrayList<JSONObject> json_brani = new ArrayList<JSONObject>();
    private DrawerLayout drawer;
    /**
     * The fragment last put in the container; callbacks check its type before touching it.
     */
    private Fragment current;
    /**
     * The index rows gathered so far; null means the next page starts a new list.
     */
    private JSONArray json;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        dataUpdateReceiver.registerLocalBroadcast_main(mLocalBroadcastManager);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment = new NavigationDrawerFragment();
        // Only the drawer fragment is added here; selecting a row waits until connessoservizio,
        // when the service exists.
        getFragmentManager().beginTransaction().replace(R.id.navigation_drawer, mNavigationDrawerFragment).commit();
        restoreActionBar(false, true);

        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName("main");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void restoreActionBar(boolean back, boolean login) {
        super.restoreActionBar(back, login);
        // The menu button lives in the custom action bar view, so its listener can only be set
        // after super has built that view; it toggles the drawer from the start edge.
        ImageButton menu = (ImageButton) actionBar.getCustomView().findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (drawer.isDrawerOpen(GravityCompat.START))
                    drawer.closeDrawer(GravityCompat.START);
                else
                    drawer.openDrawer(GravityCompat.START);
            }
        });
    }

    @Override
    public void connessoservizio() {
        super.connessoservizio();
        // Asks the service to check the stored login; the drawer is redrawn later in okauth.
        rockitService.checkauth();
        Uri link = getIntent().getData();
        // A link in the intent opens its screen on top; the drawer row below is still selected.
        if (link != null)
            openlink(link.toString());
        // Row 9 is the history; any other start shows row 0, the main index.
        mNavigationDrawerFragment.selectItem(getIntent().getBooleanExtra("fromintent", false) ? 9 : 0);
    }

    /**
     * Fetches what an app link names; dettaglio then opens it.
     */
    private void openlink(String info) {
        String[] el = info.split("/");
        String id = el[el.length - 1];
        attendere(this);
        // A link of no known kind sends no request, so the wait indicator is stopped at once.
        if (utility.isplaylist(info))
            rockitService.getPlaylist(id);
        else if (utility.isalbum(info) || utility.iscompilation(info))
            rockitService.getlAlbum(id);
        else if (utility.isuserplaylist(info))
            rockitService.getlPlaylistuser(id, Uri.parse(info).getPath().split("/")[1]);
        else if (utility.issong(info))
            rockitService.getSong(id);
        else
            stopattendere();
    }

    @Override
    public void dettaglio(JSONArray items) {
        // Answers arriving while the screen is paused are dropped.
        if (pause)
            return;
        if (items.length() == 0)
            message(getString(R.string.noalbum), this);
        else {
            Intent i = new Intent(this, detail.class);
            i.putExtra("json", items.optJSONObject(0).toString());
            startActivity(i);
        }
    }

    /**
     * Shows a drawer row; rows that open another screen leave the one shown as it is.
     */
    public void showrow(int row) {
        // The drawer closes for every row, including those that return early.
        drawer.closeDrawer(GravityCompat.START);
        switch (row) {
            case -1:
                show(new miamiFragment());
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 8:
                indexFragment index = new indexFragment();
                // Rows 2 and 8, the two playlist lists, are flagged with tracce.
                index.tracce = row == 2 || row == 8;
                show(index);
                // Clearing json before the request makes the next page start a new list, even if
                // it comes with a later offset.
                json = null;
                loadmoredata(0, row);
                break;
            case 4:
                show(new cercaFragment());
                break;
            // Rows 6 and 10 start other screens, so they return before lastpos and the highlight
            // change.
            case 6:
                if (rockitService != null && rockitService.isAuth())
                    startActivity(new Intent(this, notifiche.class));
                else
                    onlogin(null);
                return;
            case 7:
                show(new preferitiFragment());
                // The fragment is shown first so that, when the preferiti answer arrives, current
                // already holds a preferitiFragment.
                rockitService.preferiti();
                break;
            case 9:
                show(new cronologiaFragment());
                rockitService.cronologia();
                break;
            case 10:
                onlogin(null);
                return;
            // Rows with no case, such as 5, change nothing.
            default:
                return;
        }
        lastpos = row;
        mNavigationDrawerFragment.setSel(row);
    }

    private void show(Fragment f) {
        current = f;
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().replace(R.id.container, f).commit();
        // Runs the replacement at once so the fragment is attached before showrow goes on to
        // request its data.
        fm.executePendingTransactions();
    }

    /**
     * Asks for the page at start of the list of drawer row pos.
     */
    public void loadmoredata(int start, int pos) {
        // The pos values match showrow's index rows: 0, 1, 2, 3 and 8.
        attendere(this);
        if (pos == 0)
            rockitService.getlist(start);
        else if (pos == 1)
            rockitService.getlistCompila(start);
        else if (pos == 2)
            rockitService.getlistPlaylist(start);
        else if (pos == 3)
            rockitService.getlistUltimi(start);
        else if (pos == 8)
            rockitService.getMyPlaylist(start);
    }

    /**
     * Page 0 replaces the list, a later page is appended. Answers that arrive while another screen
     * is in front are its own, as in generalActivity.listcercaalbum.
     */
    @Override
    public void indexjson(JSONArray j, int start) {
        if (pause || !(current instanceof indexFragment))
            return;
        // Example: page 0 with 20 items replaces the list; page 20 with 20 more appends to 40
        // rows, and start becomes 20.
        if (start == 0 || json == null)
            json = j;
        else
            for (int i = 0; i < j.length(); i++)
                json.put(j.opt(i));
        this.start = start;
        indexFragment index = (indexFragment) current;
        // Marks the fragment as no longer loading, then hands it the whole list, old rows
        // included.
        index.isloading = false;
        index.setJson(json);
    }

    public void getAlbum(String ida) {
        Intent i = new Intent(this, artisti.class);
        i.putExtra("ida", ida);
        startActivity(i);
    }

    /**
     * Splits the search answer by its "tipo": artista, brano, and album for the rest.
     */
    @Override
    public void listcerca(JSONArray j) {
        json_album = new ArrayList<JSONObject>();
        json_artisti = new ArrayList<JSONObject>();
        json_brani = new ArrayList<JSONObject>();
        for (int i = 0; i < j.length(); i++) {
            JSONObject o = j.optJSONObject(i);
            // An object without "tipo", or with any other value, counts as an album.
            String tipo = o.optString("tipo", "");
            if (tipo.equals("artista"))
                json_artisti.add(o);
            else if (tipo.equals("brano"))
                json_brani.add(o);
            else
                json_album.add(o);
        }
        // The lists are filled even when another fragment is shown; cercaFragment is refreshed
        // only if it is the one shown.
        if (current instanceof cercaFragment)
            ((cercaFragment) current).refresh();
    }

    @Override
    public void preferiti(JSONArray j) {
        // The answer is dropped unless the favourites fragment is shown.
        if (current instanceof preferitiFragment)
            ((preferitiFragment) current).setItems(j);
    }

    @Override
    public void cronologia(JSONObject j) {
        if (current instanceof cronologiaFragment)
            ((cronologiaFragment) current).setItems(j);
    }

    @Override
    public void changepref(Bundle b) {
        super.changepref(b);
        // A deletion seen on the favourites list removes the row there. Any other change, or one
        // seen on an index list with an adapter, goes to that adapter, which is then redrawn.
        if (current instanceof preferitiFragment && b.getBoolean("del"))
            ((preferitiFragment) current).removepref(b);
        else if (current instanceof indexFragment && ((indexFragment) current).ad != null) {
            ((indexFragment) current).ad.set_preferiti(b);
            ((indexFragment) current).ad.notifyDataSetChanged();
        }
    }

    @Override
    public void okauth() {
        super.okauth();
        // Redraws the drawer so its rows follow the new login state.
        if (mNavigationDrawerFragment != null)
            mNavigationDrawerFragment.refresh();
    }
}
