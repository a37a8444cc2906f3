/*
 * Creates a new playlist holding a single track. The track arrives as a JSON string in the launch
 * intent's "json" extra. onCreate parses it, focuses the name field with the soft keyboard, and
 * routes the keyboard's Done action to oncrea. oncrea sends the name and the track's id_brano to
 * rockitService.addMyPlaylist. The addMyPlaylist callback then ends the wait and closes the
 * screen. A missing or unparseable extra closes the screen straight away.
 */
package it.rockit.android;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.rockit.android.helper.textcustomfont;
import it.rockit.android.helper.utility;

import org.json.JSONException;
import org.json.JSONObject;

public class nuovaplaylist extends generalActivity {
    
    private JSONObject json_brano;
    private EditText np;
    
    

	/**
	 * Bound to the create control and also called with a null view from the editor listener; the
	 * view argument is not read.
	 */
	public void oncrea(View view) {

		String d = np.getText().toString();
		// Names must have at least three characters: "ab" shows the min3 message, while "abc"
		// starts the request.
		if (d != null && d.length() >= 3) {
            attendere(nuovaplaylist.this);
			// Passes "0" in the position where playlist passes the cd_album of an existing entry.
			rockitService.addMyPlaylist("0",json_brano.optString("id_brano", ""),d);
		}
		else {
			message(getString(R.string.min3), this);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuovaplaylist);
        dataUpdateReceiver.registerLocalBroadcast_playlist(mLocalBroadcastManager);

		restoreActionBar(true,false);


		Tracker t = ((Application) getApplication())
				.getTracker(Application.TrackerName.APP_TRACKER);
		t.setScreenName("nuovaplaylist");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		
		 Intent j = getIntent();
			if (j != null) {
				String h = j.getStringExtra("json");

				if (h != null) {

					try {
						json_brano = new JSONObject(h);

                        np = (EditText) findViewById(R.id.playlistname);
                        np.requestFocus();
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(np, InputMethodManager.SHOW_IMPLICIT);
                        np.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if (actionId==EditorInfo.IME_ACTION_DONE) {
                                    utility.info("RETURN");
                                    oncrea(null);
                                }
                                // Returning false leaves the Done action unconsumed, so the
                                // keyboard's default handling still runs after oncrea.
                                return false;
                            }
                        });
                        // Returning here skips the finish below, which is reached only when the
                        // extra is absent or not valid JSON.
                        return;

					} catch (JSONException e) {
						utility.err(e);
					}

				}
			}
			finish();

	}

		
    /**
     * Overridden with an empty body, so no data is requested when the service connects.
     */
    public void connessoservizio(){

	}
		
	/**
	 * Replaces the title with the barra_playlist custom view. onCreate passes login false, so the
	 * add button stays invisible and its empty click handler is never reachable.
	 */
	public void restoreActionBar(boolean back, boolean login) {
		actionBar = getActionBar();
		


		actionBar.setDisplayShowTitleEnabled(false);


		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		actionBar.setCustomView(R.layout.barra_playlist);

        ImageButton aggiungi = (ImageButton) actionBar.getCustomView().findViewById(R.id.add_play);
		aggiungi.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
			}
		});



		textcustomfont ba = (textcustomfont) actionBar.getCustomView()
				.findViewById(R.id.testina);
		ba.setText(R.string.nuovaplaylist);
		
		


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
		// Posted to mainHandler so stopattendere and finish run on the main thread.
		mainHandler.post(new Runnable() {
            @Override
			public void run() {
                stopattendere();
                finish();
            }
		});

	}

}
