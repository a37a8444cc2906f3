/*
 * Shows a paged list of artists from a JSON array and asks the host activity for more as the user
 * scrolls to the end. The host must be a generalArtisti; setJson stores the array and creates or
 * updates a single indexAdapter once the host is known, so data given before onCreateView is
 * applied when the view is made. onScroll records the scroll position, and onScrollStateChanged
 * uses it with isloading to request one further page of 40 at a time. A tapped row opens the
 * detail screen with that row's JSON.
 */
package it.rockit.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import it.rockit.android.MainApp;
import it.rockit.android.R;
import it.rockit.android.adapter.indexAdapter;
import it.rockit.android.detail;
import it.rockit.android.generalActivity;
import it.rockit.android.helper.generalArtisti;
import it.rockit.android.helper.utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class artistiFragment extends generalFragment  implements android.widget.AbsListView.OnScrollListener, AdapterView.OnItemClickListener{
    public indexAdapter ad;
    public ListView list;
    /**
     * One past the last visible row, as computed in onScroll.
     */
    private int lastInScreen;
    /**
     * Set to true when a page is requested; nothing in this class sets it back to false.
     */
    public boolean isloading;
    private int totalItemCount;
    private generalArtisti ac_m;
    /**
     * Last array passed to setJson, kept so onCreateView can apply it again.
     */
    private JSONArray j;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_index, container, false);
        ac=(generalActivity)getActivity();
        list = (ListView) rootView.findViewById(R.id.list);
        list.setOnScrollListener(this);
        // A view made again for an adapter that already exists shows that adapter.
        if (ad != null)
            list.setAdapter(ad);
        // Throws ClassCastException if the host activity is not a generalArtisti.
        ac_m=(generalArtisti)ac;
        setJson(j);

        return rootView;
    }
    /**
     * Before onCreateView has set ac_m this only stores the array; afterwards it builds the
     * adapter on first use and feeds later arrays into the same adapter.
     */
    public void setJson(JSONArray j){
        this.j=j;

        if (ac_m!=null) {

            if (ad==null){
                ad=new indexAdapter(ac, j, this, false);
                if (list != null) {
                    list.setAdapter(ad);
                }

            }else{
                ad.setJson(j, false);
            }
        }

    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first visible row 30 with 10 rows showing gives 40, which equals a total of 40
        // when the last row is on screen.
        lastInScreen = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // load the next page once the list rests at its end
        if (lastInScreen == totalItemCount && ac_m!=null) {

            // With an empty list both values are 0 and would match, so this check stops a load
            // from an empty list.
            if (totalItemCount>0) {
                if (!isloading ) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        isloading = true;
                        utility.info("LOADINIG");
                        // Asks the host for the next 40 entries; the paging offset is left to
                        // generalArtisti.
                        ac_m.loadmoredata(40);
                    }
                }
            }
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view,int position, final long id) {
        utility.info("pos: " + position);
        if (ad!=null) {
                    JSONObject j = (JSONObject) ad.getItem(position);

                    if (j != null) {
                            Intent myIntent = new Intent(ac, detail.class);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            myIntent.putExtra("json", j.toString());
                            startActivity(myIntent);
                    }
                }
        // The list is refreshed half a second after every tap, whether or not a detail screen was
        // opened.
        MainApp.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ad.notifyDataSetChanged();
            }
        }, 500);
    }
}
