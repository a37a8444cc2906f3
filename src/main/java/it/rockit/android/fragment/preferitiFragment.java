/*
 * Shows the user's favourites from a JSON array and handles their removal. setItems stores the
 * array and builds a preferitiAdapter that receives this fragment; onItemClick loads the chosen
 * entry's albums by its "id". removepref with a Bundle filters the local array by the "band" value
 * and updates the adapter; removepref with a JSONObject passes the entry to
 * rockitService.setPreferiti after calling attendere on the host.
 */
package it.rockit.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import it.rockit.android.MainApp;
import it.rockit.android.R;
import it.rockit.android.adapter.preferitiAdapter;
import it.rockit.android.helper.utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class preferitiFragment extends generalFragment  {
    MainApp ac_m;
    private ListView list;
    preferitiAdapter brano;
    private JSONArray j;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_preferiti, container, false);

        list = (ListView) rootView.findViewById(R.id.list);
        ac_m=(MainApp)ac;
        return rootView;
    }

    /**
     * Uses the list, so it must run after onCreateView.
     */
    public void setItems(JSONArray j){
        this.j=j;
        brano= new preferitiAdapter(ac_m,j,this);
        list.setAdapter(brano);
    }
    public void onItemClick(int position){
        try {
            // A position outside the array or an entry without "id" throws; the catch logs it and
            // opens nothing.
            String ida = j.getJSONObject(position).getString("id");
            ac_m.getAlbum(ida);
        } catch (Exception e) {
            utility.err(e);
        }
    }
    // drops the entry whose id matches the "band" value and refreshes the list
    public void removepref(Bundle e){
        int max=j.length();
        // Defaults to "0" when the bundle has no "band".
        String band=e.getString("band","0");
        JSONArray rimasti=new JSONArray();
        for (int i=0;i<max;i++){
            try {
                JSONObject pref=j.getJSONObject(i);
                // Entries without an id compare as "" and stay. Example: ids 5, 7, 5 with band "5"
                // leave only 7, since every match is dropped.
                if (!pref.optString("id","").equals(band)){
                    rimasti.put(pref);
                }
            } catch (JSONException e1) {
                utility.err(e1);
            }
        }
        j=rimasti;
        if (brano!=null) {
            // The adapter's open row and options view are cleared before it gets the shorter
            // array.
            brano.cur_open = -1;
            brano.cur_vistaopzioni = null;
            brano.setjson(j);
            brano.notifyDataSetChanged();
        }
    }
    public void removepref(JSONObject e){

        ac_m.attendere(ac_m);
        ac_m.rockitService.setPreferiti(e);

    }
}
