/*
 * Shows one item described by a JSON object passed as the "json" intent extra, with its tracks
 * under "brani", in a ListView driven by a branoAdapter. onCreate and onNewIntent parse the extra,
 * but the adapter and its header view are built only once the service connects. The shared json
 * object is changed by playlist removal and preference replies, then pushed back into the adapter.
 * It is also what gets played, shared and sent as a favourite. Clicking a track plays it and, if
 * the player is hidden, slides it in, after which the list is laid out above the player.
 */
package it.rockit.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.rockit.android.adapter.branoAdapter;
import it.rockit.android.helper.utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class detail extends generalActivity {

    /**
     * Looked up only when the "json" extra parses, so it stays null otherwise.
     */
    private ListView list;

    /**
     * Read from the extra with a default of false; when it is true, connessoservizio asks the
     * service to check authentication.
     */
    private boolean fromintent;
    private branoAdapter brano;
    /**
     * Stays null when the extra is missing or does not parse, and then connessoservizio builds no
     * adapter.
     */
    public JSONObject json;

    @Override
    public void removeplaylist(Bundle bundle) {
        // Clears the adapter's record of an open row, since row positions shift once a track is
        // removed.
        brano.cur_open=-1;
        brano.cur_vistaopzioni=null;

        stopattendere();
        // The "dettaglio" entry holds the id_brano of the track to drop.
        String idbrano = bundle.getString("dettaglio");
        JSONArray brani=json.optJSONArray("brani");
        if(brani!=null){
            int max=brani.length();
            // Rebuilds the track array without the matching id: for ids [a, b, c] and idbrano b,
            // the result is [a, c]. Every duplicate of the id is dropped, and an entry that cannot
            // be read as an object is logged and left out.
            JSONArray rimasti=new JSONArray();
            for(int i=0;i<max;i++) {
                try {
                    JSONObject traccia = brani.getJSONObject(i);
                    if (!traccia.optString("id_brano","").equals(idbrano))
                        rimasti.put(traccia);
                } catch (JSONException e) {
                    utility.err(e);
                }
            }
            try {
                this.json.put("brani",rimasti);
            } catch (JSONException e) {
                utility.err(e);
            }
        }
        // If "brani" is absent, the adapter is still refreshed with the unchanged json.
        brano.setjson(this.json);
        brano.notifyDataSetChanged();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so that later getIntent calls return it instead of the one that
        // first started the screen.
        this.setIntent(intent);

        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                String j = b.getString("json");
                fromintent=b.getBoolean("fromintent",false);
                if (j != null) {
                    try {
                        json = new JSONObject(j);

                        // Only json and list are replaced here; the adapter is created solely in
                        // connessoservizio.
                        list = (ListView) this.findViewById(R.id.list);
                    } catch (JSONException e) {
                        utility.err(e);
                    }
                }

            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_detail);
        dataUpdateReceiver.registerLocalBroadcast_detail(mLocalBroadcastManager);


        Tracker t = ((Application) this.getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName("detail");
        t.send(new HitBuilders.AppViewBuilder().build());



        restoreActionBar(true,true);
        Intent i=this.getIntent();
        if (i != null){
            Bundle b=i.getExtras();
            if (b != null) {
                String j = b.getString("json");
                fromintent=b.getBoolean("fromintent",false);
                if (j != null) {
                    try {
                        json = new JSONObject(j);
                        list = (ListView) this.findViewById(R.id.list);
                    } catch (JSONException e) {
                        utility.err(e);
                    }
                }

            }
        }

    }

    public void oncondividi(View w) {
        brano.notifyDataSetChanged();
        oncondividifb(json);
    }

    @Override
    public void changepref(Bundle p){
        // The item is marked with is_pref 1 only when the reply is not a deletion and the user is
        // authenticated; in every other case it gets 0. For example, del=false with no login gives
        // 0.
        boolean d=p.getBoolean("del");
        stopattendere();
        if (!d && this.rockitService.isAuth()) {
            try {
                json.put("is_pref", 1);
            } catch (Exception e) {
                utility.err(e);
            }
        }else{
            try {
                json.put("is_pref", 0);
            } catch (Exception e) {
                utility.err(e);
            }
        }
        // The adapter update is queued on mainHandler rather than run inline, and it is skipped
        // while the adapter does not exist yet.
        mainHandler.post(new Runnable() {
                             @Override
                             public void run() {
                                 if (brano!=null) {
                                     brano.setjson(json);
                                     brano.getheader();
                                 }
                             }
                         }
        );
    }

    @Override
    public void okauth(){
        super.okauth();
        // The adapter is null until the service has connected, so there is no header to refresh
        // yet.
        if (brano!=null) {
            brano.getheader();
            brano.notifyDataSetChanged();
        }
    }

    public void onpreferiti(View w) {
        // Unauthenticated users are sent to login instead. The waiting indicator started here is
        // cleared by stopattendere in changepref when the reply arrives.
        if (this.rockitService.isAuth()) {
            attendere(this);
            this.rockitService.setPreferiti(json);
        }else{
            onlogin(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void restoreActionBar(boolean back,boolean login) {

        super.restoreActionBar(back,login);
    }

    public void onrecensione(View w) {
        brano.notifyDataSetChanged();

        try {
            // A missing url_recensione passes an empty string to openlink, and any exception it
            // throws is only logged.
            utility.openlink(detail.this,json.optString("url_recensione",""));
        } catch (Exception e) {
            utility.err(e);
        }
    }

    @Override
    public void connessoservizio(){
        super.connessoservizio();
        // Auth is rechecked only when the extras flagged the screen as opened from an intent.
        if (fromintent)
            this.rockitService.checkauth();
        mainHandler.post(new Runnable() {
                             @Override
                             public void run() {
                                 if (json!=null) {
                                     // Header and adapter are created together here, once the
                                     // service is available; the header is added before
                                     // setAdapter, as ListView requires on older Android versions.
                                     brano = new branoAdapter(detail.this, json);
                                     list.addHeaderView(brano.getheader());
                                     list.setAdapter(brano);
                                 }
                                 // If the player is already visible, the list is anchored above it
                                 // right away instead of waiting for the slide-in animation.
                                 if (playerView!=null && playerView.getVisibility()==View.VISIBLE)
                                 setlist();
                             }
                         }

        );
    }

    // Plays the clicked track and slides the player in if it is hidden
    public void onItemClick(final int position) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    brano.notifyDataSetChanged();
                    if (player != null) {
                    // The whole json and the clicked position go to the player, together with the
                    // album image held by the adapter.
                    player.play(json, position, brano.getAlbumDraw());
                    final View playerContainer = detail.this.findViewById(R.id.player);

                    if (playerContainer!= null && playerContainer.getVisibility() == View.GONE) {
                        // Slides the player from one parent height below its place up to its final
                        // position over 500 ms, while a fade from transparent to opaque of the
                        // same length runs in parallel. The fill flags keep the start state before
                        // running and the end state afterwards.
                        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1f,
                                Animation.RELATIVE_TO_PARENT, 0);

                        slide.setDuration(500);
                        AnimationSet set = new AnimationSet(true);
                        slide.setFillBefore(true);
                        slide.setFillAfter(true);
                        slide.setFillEnabled(true);
                        set.addAnimation(slide);

                        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setFillBefore(true);
                        anim.setFillAfter(true);
                        anim.setFillEnabled(true);
                        anim.setDuration(500);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The container is made visible only when the animation starts, so
                                // it does not flash in place before sliding.
                                playerContainer.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                          // After the animation, alpha is set to fully opaque and the list is
                          // placed above the player so its last rows are not covered.
                          playerContainer.setAlpha(1);
                            setlist();
                         }
                         });
                         set.addAnimation(anim);
                         playerContainer.startAnimation(set);
                         }
                        }

                       } catch (Exception e) {
                              utility.err(e);
                       }
                    }
                }
        );
    }


    /**
     * Adds a RelativeLayout ABOVE rule tying the list's bottom to the player view; this is posted
     * through mainHandler and skipped while list is null.
     */
    private void setlist(){
        mainHandler.post(new Runnable() {
                             @Override
                             public void run() {
                                 if (list != null) {
                                     RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) list.getLayoutParams();
                                     p.addRule(RelativeLayout.ABOVE, R.id.player);
                                     list.setLayoutParams(p);
                                 }
                             }
                         }
        );
    }

    public void openweb(View v) {
        String url=json.optString("url","");
        // An empty or missing "url" does nothing, and a failure to open the link is only logged.
        if (url!=null && url.length()>0)
        try {
            utility.openlink(detail.this,url);
        } catch (Exception e) {
            utility.err(e);
        }
    }
}
