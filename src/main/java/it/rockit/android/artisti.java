/*
 * Shows a paged list of artists for the "ida" value taken from the launching intent's extras, and
 * closes at once if the intent has no extras. The first request is made only after the service
 * connects: connessoservizio calls loadmoredata(0), and the reply comes back through listaArt.
 * listaArt either shows a blocking alert and closes the screen when the array is empty, or hands
 * the JSON to an artistiFragment. The start field is shared between the request and its reply, and
 * it decides whether a new fragment is created.
 */
package it.rockit.android;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.rockit.android.fragment.artistiFragment;
import it.rockit.android.helper.generalArtisti;

import org.json.JSONArray;

public class artisti  extends generalActivity implements generalArtisti {
    /**
     * Offset of the most recent request: when it is 0 the reply builds a new fragment, and any
     * other value appends to the existing one.
     */
    public int start;

    private String ida;
    private artistiFragment index;



    @Override
    public void loadmoredata(int st) {
        // The waiting indicator shown here is cleared by stopattendere in listaArt once the reply
        // arrives.
        attendere(this);
        start=st;
        rockitService.listaArtisti(ida,start);
    }

    @Override
    public void changepref(Bundle p){
        super.changepref(p);
        // Before the first page arrives, index and its adapter are still null, so the change only
        // reaches the superclass.
        if (index != null) {
            if (index.ad != null) {
                index.ad.set_preferiti(p);
                index.ad.notifyDataSetChanged();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artisti);
        restoreActionBar(true,true);

        dataUpdateReceiver.registerLocalBroadcast_artisti(mLocalBroadcastManager);
        Intent f=this.getIntent();


        // An intent without extras gives no artist id to query, so the screen closes.
        if (f!=null && f.getExtras()!=null){
            ida=f.getExtras().getString("ida");
            Tracker t = ((Application) this.getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
            t.setScreenName("artisti");
            t.send(new HitBuilders.AppViewBuilder().build());
        }else{
            this.finish();
        }

    }
    @Override
    public void connessoservizio(){
        super.connessoservizio();
        // Page 0 is requested only once the service is connected, because the request goes through
        // rockitService.
        loadmoredata(0);
    }

    @Override
    public void listaArt(JSONArray j){
        super.listaArt(j);
        stopattendere();
        // An empty reply on any page, not only the first, shows an alert that cannot be dismissed
        // by back or outside touch, and its OK button closes the screen.
        if (j.length()==0){
            AlertDialog.Builder miaAlert = new AlertDialog.Builder(this);
            miaAlert.setTitle(R.string.app_name );
            miaAlert.setMessage(getString(R.string.noalbum));
            miaAlert.setIcon(android.R.drawable.ic_dialog_alert);
            miaAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    artisti.this.finish();
                }
            });
            miaAlert.setCancelable(false);
            AlertDialog alert = miaAlert.create();
            alert.show();
        }else {
            if (start==0) {
                FragmentManager fragmentManager = this.getFragmentManager();
                index = new artistiFragment();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.container, index);
                ft.commit();
            }
            // Pages after the first reuse the fragment created for page 0.
            index.setJson(j);
        }
    }

}
