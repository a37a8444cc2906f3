/*
 * Runs a text search and lists the results in three groups held by the host MainApp. A query
 * starts from the keyboard's Done action or from the search button and goes to cerca, which
 * rejects queries under three characters with a dialog and otherwise hides the keyboard and passes
 * the query to rockitService.listacerca. refresh builds a cercaAdapter from the host's json_album,
 * json_artisti and json_brani, so it must run after those are filled. Tapping an artist row loads
 * that artist's albums through getAlbum; any other row opens the detail screen.
 */
package it.rockit.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.rockit.android.MainApp;
import it.rockit.android.R;
import it.rockit.android.adapter.cercaAdapter;
import it.rockit.android.detail;
import it.rockit.android.helper.utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class cercaFragment extends generalFragment  implements AdapterView.OnItemClickListener {
    MainApp ac_m;
    private EditText cerca;
    private ListView list;
    private ImageButton cerca_b;
    private JSONArray j;
    private cercaAdapter ada;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_cerca, container, false);

        cerca = (EditText) rootView.findViewById(R.id.cerca);
        list = (ListView) rootView.findViewById(R.id.list);
        // ac is set in generalFragment.onCreate, which runs before onCreateView, so the cast sees
        // the host activity.
        ac_m=(MainApp)ac;
        cerca_b=(ImageButton)rootView.findViewById(R.id.cerca_b);
        cerca.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    utility.info("RETURN");
                    cerca();
                }
                // Returning false leaves the keyboard's own handling of the action in place.
                return false;
            }
        });
        cerca_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cerca();
            }
        });
        return rootView;
    }
    void cerca(){
        // Trimming counts only inner characters: "  ab  " becomes "ab", length 2, and gets the
        // dialog.
        String query=cerca.getText().toString().trim();
        if (query.length()<3){
            AlertDialog.Builder skipmessage = new AlertDialog.Builder(ac_m);
            skipmessage.setCancelable(true);
            skipmessage.setMessage(R.string.min3char);
            skipmessage.setTitle(R.string.app_name);
            skipmessage.setIcon(android.R.drawable.ic_dialog_alert);
            skipmessage.setPositiveButton("OK", null);
            skipmessage.show();
        }else{

            // If the service is not bound yet the search is dropped without any message.
            if (ac_m.rockitService!=null) {
                InputMethodManager imm = (InputMethodManager) ac_m.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cerca.getWindowToken(), 0);
                // Besides closing the keyboard now, this keeps it hidden when the window regains
                // focus.
                ac_m.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                ac_m.attendere(ac_m);
                ac_m.rockitService.listacerca(query);
            }
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        utility.info("CLICk "+position);
        JSONObject j=(JSONObject)parent.getItemAtPosition(position);
        // The adapter decides from the position alone which rows are artists.
        if (ada.isArtist(position)) {
            try {
                // getString throws when "id_pagina" is missing; the catch below logs it and
                // nothing is opened.
                String ida = j.getString("id_pagina");
                ac_m.getAlbum(ida);
            } catch (Exception e) {
                utility.err(e);
            }
        } else {
            if (j != null) {
                Intent myIntent = new Intent(ac_m, detail.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.putExtra("json", j.toString());
                startActivity(myIntent);
            }
        }
    }
    /**
     * A new adapter is made on every call, and the click listener is attached only here, so taps
     * do nothing before the first refresh.
     */
    public void refresh(){
        ada= new cercaAdapter(ac_m, ac_m.json_album, ac_m.json_artisti, ac_m.json_brani);
        list.setAdapter(ada);
        list.setOnItemClickListener(this);
    }
}
