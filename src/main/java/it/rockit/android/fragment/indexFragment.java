/*
 * Shows the main paged list from a JSON array held in one indexAdapter, requesting further pages
 * from the host MainApp while scrolling. setJson creates the adapter once and afterwards hands new
 * arrays to it, passing tracce each time. onScroll records the position; onScrollStateChanged asks
 * for the next page once the list rests on its last row and no load is pending. A tapped row opens
 * the detail screen with that row's JSON.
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
import it.rockit.android.helper.utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class indexFragment extends generalFragment  implements android.widget.AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    public indexAdapter ad;
    public ListView list;
    private int lastInScreen;
    public boolean isloading;
    private int totalItemCount;
    private MainApp ac_m;
    /**
     * Passed to the adapter on every setJson, so a change takes effect with the next array.
     */
    public boolean tracce=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_index, container, false);
        list = (ListView) rootView.findViewById(R.id.list);
        list.setOnScrollListener(this);
        ac_m=(MainApp)ac;
        // An adapter built before this view existed is attached here.
        if (ad!=null){list.setAdapter(ad);}
        return rootView;
    }
    /**
     * The array is not stored; after a call made before onCreateView, the adapter is attached when
     * the view is created.
     */
    public void setJson(JSONArray j){

        if (ad == null) {
            ad = new indexAdapter(ac_m, j, this, tracce);
            if (list != null) {
                list.setAdapter(ad);
            }
        } else {
            ad.setJson(j, tracce);
        }
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastInScreen = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // load the next page once the list rests at its end
        if (lastInScreen == totalItemCount && ac_m!=null) {

            // Stops a load from an empty list, where both counts are 0.
            if (totalItemCount>0) {
                if (!isloading ) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        // Set before the request so a second idle event cannot start another; this
                        // class never clears it.
                        isloading = true;
                        utility.info("LOADINIG");
                        // The next page starts 40 past the host's start: with start 0 it asks from
                        // 40, sending lastpos along.
                        ac_m.loadmoredata(ac_m.start + 40, ac_m.lastpos);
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
        // Refreshes the rows half a second after each tap, whether or not a row was opened.
        MainApp.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ad.notifyDataSetChanged();
            }
        }, 500);
    }
}
