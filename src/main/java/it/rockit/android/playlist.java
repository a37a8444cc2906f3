/*
 * Lets the user pick which of their playlists a track goes into, with the track given as JSON in
 * the launch intent. Once the service connects, the first page of playlists is requested. Pages
 * return through indexjson, which replaces or extends the json array and feeds playlistAdapter.
 * Scroll callbacks track position, and reaching the end of the list while idle requests the next
 * page, with isloading preventing overlapping requests. Tapping an entry adds the track to that
 * playlist; the action bar add button opens nuovaplaylist for the same track. Either path ends
 * with the addMyPlaylist callback closing the screen.
 */
package it.rockit.android;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.rockit.android.adapter.playlistAdapter;
import it.rockit.android.helper.textcustomfont;
import it.rockit.android.helper.utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class playlist extends generalActivity implements AbsListView.OnScrollListener,AdapterView.OnItemClickListener {
    
    private JSONObject json_brano;
    private JSONArray json;
	private ListView list;
	/**
	 * Offset of the last page received; the next request uses start+40.
	 */
	int start=0;
    playlistAdapter pref_ada=null;
	/**
	 * True from a page request until indexjson handles its result; blocks further scroll-triggered
	 * loads meanwhile.
	 */
	public boolean isloading;
	/**
	 * Index just past the last visible row, from onScroll; equal to totalItemCount when the end of
	 * the list is on screen.
	 */
	private int lastInScreen;
	private int totalItemCount;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        dataUpdateReceiver.registerLocalBroadcast_playlist(mLocalBroadcastManager);

		restoreActionBar(true,true);


		Tracker t = ((Application) getApplication())
				.getTracker(Application.TrackerName.APP_TRACKER);
		t.setScreenName("playlist");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		
		 Intent j = getIntent();
			if (j != null) {
				String h = j.getStringExtra("json");

				if (h != null) {

					try {
						// The track to be added is kept for onItemClick and for the add button.
						json_brano = new JSONObject(h);

                        list = (ListView) findViewById(R.id.list);
                        list.setOnScrollListener(this);


                        // Returning skips the finish below, which runs only when the extra is
                        // missing or unparseable.
                        return;

					} catch (JSONException e) {
						utility.err(e);
					}

				}
			}
			finish();

	}

		
    /**
     * The first page is requested at offset 0 and the wait is shown until the add flow finishes.
     */
    public void connessoservizio(){
    	attendere(this);

		isloading = true;
		rockitService.getMyPlaylist(0);
	}
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
     // Example: with the first visible row 30 and 10 rows visible, lastInScreen is 40; with 40
     // items loaded, the end is reached.
     this.lastInScreen = firstVisibleItem + visibleItemCount;
     this.totalItemCount = totalItemCount;
    }


	
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
     // load the next page once the list is scrolled to the end and comes to rest
     if((this.lastInScreen == this.totalItemCount) && this.totalItemCount>0){
      if(!isloading) {
         if (scrollState == SCROLL_STATE_IDLE) {
         	isloading = true;

             utility.info("LOADINIG");
             // Offsets step by 40: after the page at 0 the next request is 40, then 80, based on
             // the stored start.
             rockitService.getMyPlaylist(start+40);
         }
      }
     }
    }
	@Override
	public void indexjson (JSONArray jo,int start) {
		// Results arriving while pause is set are ignored and isloading is left as it was.
		if (!pause) {
			isloading = false;
			// Offset 0 replaces the whole list; later pages are appended entry by entry, and an
			// entry that fails is logged and skipped.
			if (start == 0)
	            this.json = jo;
			else {
				int max=jo.length();
	            for(int i=0;i<max;i++){
	            	try{
	            		this.json.put(jo.getJSONObject(i));
	            	}
	            	catch(Exception e) {
	            		utility.err(e);
	            	}
	            }

			}
			this.start=start;
            // The first result creates the adapter and registers the click listener, so rows
            // cannot be tapped before data arrives; later results only hand the grown array to the
            // adapter.
            if (pref_ada==null) {
            	pref_ada=new playlistAdapter(this, this.json);
            	list.setAdapter(pref_ada);
            	list.setOnItemClickListener(this);
            }
			else
	            pref_ada.setjson(this.json);
		}
	}
		
	@Override
	public void restoreActionBar(boolean back, boolean login) {
		actionBar = getActionBar();
		


		actionBar.setDisplayShowTitleEnabled(false);


		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		actionBar.setCustomView(R.layout.barra_playlist);

        // Opens nuovaplaylist with the same track JSON so the track goes into a newly created
        // playlist.
        ImageButton aggiungi = (ImageButton) actionBar.getCustomView().findViewById(R.id.add_play);
		aggiungi.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                Intent myIntent = new Intent(playlist.this, nuovaplaylist.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    myIntent.putExtra("json", playlist.this.json_brano.toString());
                    startActivity(myIntent);

                } catch (Exception e) {
                    utility.err(e);
                }

			}
		});



		textcustomfont ba = (textcustomfont) actionBar.getCustomView()
				.findViewById(R.id.testina);
		ba.setText(R.string.scegliplaylist);
		
		


		ImageButton ba_b = (ImageButton) actionBar.getCustomView().findViewById(R.id.back);
		ba_b.setImageResource(R.drawable.back_playlist);
		ba_b.setVisibility(View.VISIBLE);
		ba_b.setOnClickListener(new View.OnClickListener() {

            @Override
			public void onClick(View v) {
				onBackPressed();

			}
		});

		if (login) {
			aggiungi.setVisibility(View.VISIBLE);
			
		}
		else 
			aggiungi.setVisibility(View.INVISIBLE);



	}

    @Override
	public void addMyPlaylist() {
		super.addMyPlaylist();
		// Reached after either adding to an existing playlist or returning from creating one; the
		// wait ends and the screen closes on the main thread.
		mainHandler.post(new Runnable() {
            @Override
			public void run() {
                stopattendere();
                finish();
            }
		});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's cd_album and de_titolo identify the chosen playlist, and json_brano supplies
		// the track's id_brano.
		JSONObject j = (JSONObject) parent.getItemAtPosition(position);

        attendere(this);

        rockitService.addMyPlaylist(j.optString("cd_album",""), json_brano.optString("id_brano",""),j.optString("de_titolo",""));
	}
}
