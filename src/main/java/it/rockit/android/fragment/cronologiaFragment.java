/*
 * Lists recently played tracks and plays one when its row is chosen. setItems takes an object
 * whose "brani" array feeds a cronologiaAdapter, and keeps the whole object because the host's
 * player plays from it by position. onItemClick, which receives a position, posts to the main
 * handler, refreshes the rows, starts playback and, if the player view is hidden, slides and fades
 * it in from the bottom. removepref passes an entry to rockitService.setPreferiti after calling
 * attendere on the host.
 */
package it.rockit.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import it.rockit.android.MainApp;
import it.rockit.android.R;
import it.rockit.android.adapter.cronologiaAdapter;
import it.rockit.android.generalActivity;
import it.rockit.android.helper.utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class cronologiaFragment extends generalFragment {
    MainApp ac_m;
    private ListView list;
    cronologiaAdapter brano;
    private JSONArray j;
    /**
     * Whole object given to setItems; player.play needs it together with the row position.
     */
    private JSONObject json;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_preferiti, container, false);

        list = (ListView) rootView.findViewById(R.id.list);
        ac_m=(MainApp)ac;
        return rootView;
    }

    /**
     * Needs the list from onCreateView; a missing "brani" key throws JSONException, which is
     * logged and leaves the old adapter in place.
     */
    public void setItems(JSONObject j){
        try {
            this.json=j;
            this.j=j.getJSONArray("brani");

            // The adapter receives this fragment along with the array.
            brano= new cronologiaAdapter(ac_m,this.j,this);
            list.setAdapter(brano);
        }catch (JSONException e){
            utility.err(e);
        }
    }
    public void onItemClick(final int position) {
        // Work is posted to the main thread's queue, so it runs after the current event finishes.
        generalActivity.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    brano.notifyDataSetChanged();

                    // Without a player nothing is played and the player view is left alone.
                    if (ac_m.player!=null) {
                        ac_m.player.play(json,position,null);
                        final View player = ac_m.findViewById(R.id.player);
                        if (player!=null) {
                            // slide the hidden player in from the bottom while fading it in
                            if (player.getVisibility()==View.GONE){
                                // Y goes from 1 to 0 parent heights, so the view starts one full
                                // parent height below its place; X stays at 0.
                                TranslateAnimation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
                                        0, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 1, TranslateAnimation.RELATIVE_TO_PARENT, 0);

                                slide.setDuration(500);
                                // true makes both animations share the set's interpolator.
                                AnimationSet set= new AnimationSet(true);
                                // Fill before and after hold the start state until the set runs
                                // and the end state once it stops.
                                slide.setFillBefore(true);
                                slide.setFillAfter(true);
                                slide.setFillEnabled(true);
                                set.addAnimation(slide);
                                AlphaAnimation animation = new AlphaAnimation(0f, 1.0f);
                                animation.setFillBefore(true);
                                animation.setFillAfter(true);
                                animation.setFillEnabled(true);
                                animation.setDuration(500);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        // A GONE view draws nothing, so it becomes visible as the
                                        // fade starts.
                                        player.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        player.setAlpha(1.0f);
                                        setlist();
                                    }
                                });
                                set.addAnimation(animation);
                                player.startAnimation(set);
                            }
                        }
                    }
                } catch (Exception e) {
                    utility.err(e);
                }
            }
        });
    }
    private void setlist(){

    }
    public void removepref(JSONObject e){

        ac_m.attendere(ac_m);
        ac_m.rockitService.setPreferiti(e);

    }
}
