/*
 * Shows the user's album notifications in a list and lets them switch notifications on or off from
 * an action bar button. onCreate works out whether the screen was opened from a notification,
 * records the screen view, and clears stored notifications through utility.deleteNot and a
 * "deletenotifica" local broadcast. It then calls attendere. Once the service connects,
 * connessoservizio refreshes the button label and requests the album list, which comes back
 * through notifichealbumlist. The enable and disable callbacks stop the wait state and relabel the
 * button to match rockitService.mobile_notifiche_rockit.
 */
package it.rockit.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.rockit.android.adapter.indexAdapter;
import it.rockit.android.helper.utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class notifiche extends generalActivity implements
        AdapterView.OnItemClickListener{

    private ListView list;
    private indexAdapter ad;
    public JSONObject json;
    /**
     * Set in onCreate. When true, back leads to MainApp instead of the previous screen, and
     * checkauth is run once the service connects.
     */
    private boolean fromintent=false;


    /**
     * Both state callbacks end the wait started by the toggle button and bring the button text in
     * line with the new setting.
     */
    @Override
    public void notifichedisabled() {
    	super.notifichedisabled();
    	stopattendere();
    	aggiorna_bottonenot();
    }
    @Override
    public void notificheenabled() {
    	super.notificheenabled();
    	stopattendere();
    	aggiorna_bottonenot();
    }



    @Override
	public void onBackPressed() {
    	// When opened from a notification there may be no screen behind this one, so MainApp is
    	// started explicitly and this activity finishes.
    	if (fromintent) {
            Intent j = new Intent(this, MainApp.class);
            startActivity(j);
            finish();
    	}
    	else
    		super.onBackPressed();

	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifiche);

        list = (ListView) findViewById(R.id.list);


        Intent i= getIntent();
        if (i != null) {
            Bundle b= i.getExtras();
            if (b != null) {
                // The action is only checked when the intent carries extras, so an intent with
                // action OPEN_ACTIVITY_1 but no extras leaves fromintent false.
                fromintent =b.getBoolean("approckit_album",false) || "OPEN_ACTIVITY_1".equals(i.getAction());
            }
        }

		Tracker t = ((Application) getApplication())
				.getTracker(Application.TrackerName.APP_TRACKER);
		t.setScreenName("notifiche");
		t.send(new HitBuilders.AppViewBuilder().build());

		dataUpdateReceiver.registerLocalBroadcast_notifiche(mLocalBroadcastManager);

		utility.deleteNot(this);
		Intent intenterr = new Intent("deletenotifica");
		mLocalBroadcastManager.sendBroadcast(intenterr);

        // Toggle behaviour: if notifications are off they are enabled at once; if on, a yes/no
        // dialog is shown first and only "yes" calls unregisterNotification(true). The initial
        // "disattiva" label is corrected by aggiorna_bottonenot once the service state is known.
        restoreActionBar_button(true,"disattiva",new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!rockitService.mobile_notifiche_rockit) {
                    attendere(notifiche.this);
                    rockitService.enableNotification();
                }
                else {
                    AlertDialog.Builder miaAlert=new AlertDialog.Builder(notifiche.this);
                    miaAlert.setTitle(R.string.app_name);
                    miaAlert.setMessage("Disattivando le notifiche non riceverai più aggiornameti sui nuovi album dei tuoi artisti preferiti. Sei sicuro?");
                    miaAlert.setIcon(android.R.drawable.ic_dialog_alert);
                    miaAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            attendere(notifiche.this);
                            rockitService.unregisterNotification(true);
                        }
                    });
                    miaAlert.setNegativeButton(android.R.string.no,null);

                    AlertDialog alert=miaAlert.create();

                    alert.show();
                }
            }
        });
        // The wait stays up until notifichealbumlist or a notification state callback calls
        // stopattendere.
        attendere(this);



    }
    
 
    @Override
    public void connessoservizio() {
        super.connessoservizio();
        if (fromintent) {
            rockitService.checkauth();
        }

    	aggiorna_bottonenot();
			// The reply arrives in notifichealbumlist.
			rockitService.getNotification_album();
		

    }
	@Override
	public void okauth() {
        super.okauth();
		aggiorna_bottonenot();
	}
	/**
	 * If called off the main looper, the label update is posted to mainHandler so the button is
	 * only touched on the main thread.
	 */
	private void aggiorna_bottonenot() {

		if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
		      aggiorna_bottonenot2();
		  } else {
			  mainHandler.post(new Runnable() {
		            @Override
		            public void run() {
		            	aggiorna_bottonenot2();
		            }
		        });
		  }

	}
	private void aggiorna_bottonenot2() {
		// Before the action bar button exists or the service is connected, nothing is changed.
		if (bottone_actionbar!=null && rockitService != null) {

			if (rockitService.mobile_notifiche_rockit)
				bottone_actionbar.setText("disattiva");
			else 
				bottone_actionbar.setText("attiva");
		}
		
	}

    @Override
    public void notifichealbumlist (final JSONArray albums) {


        stopattendere();
        // A null or empty result shows a dialog whose OK runs onBackPressed, so a screen opened
        // from a notification goes on to MainApp.
        if (albums==null || albums.length()==0) {
            AlertDialog.Builder miaAlert=new AlertDialog.Builder(notifiche.this);
            miaAlert.setTitle(R.string.app_name);
            miaAlert.setMessage("Nessuna nuova notifica");
            miaAlert.setIcon(android.R.drawable.ic_dialog_alert);
            miaAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifiche.this.onBackPressed();
                }
            });
            AlertDialog alert=miaAlert.create();

            alert.show();
        }
        else {
            // Each non-empty result builds a new adapter, replacing any list shown before.
            ad=new indexAdapter(this, albums, this, false);
            list.setAdapter(ad);
        }
    }

    
   
    
        
    @Override
    public void changepref(Bundle b) {
        super.changepref(b);

        // Preference changes reach the list only after albums have loaded; before that only the
        // superclass handles them.
        if (ad != null) {
            ad.set_preferiti(b);
            ad.notifyDataSetChanged();


        }
    }

   
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        utility.info("pos: "+position);
        if (ad != null) {
            // The tapped album's JSON is passed to detail as a string under "json".
            JSONObject j = (JSONObject)ad.getItem(position);
            if (j != null) {

                Intent myIntent = new Intent(this, detail.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.putExtra("json", j.toString());

                startActivity(myIntent);
            }
        }
        // About 500 ms after the tap the list is redrawn, whether or not detail was opened.
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                ad.notifyDataSetChanged();

            }
        }, 500);
    }
 

    
    
}
