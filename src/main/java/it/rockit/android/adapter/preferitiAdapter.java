/*
 * Backs a list of favourites held in a JSONArray, one row per JSON object with its name and
 * picture. Each row has a vistaopzioni options panel that is opened or closed through the clic
 * callbacks, and cur_open and cur_vistaopzioni record the one row whose panel is open. On a row
 * that is not open, touches go through a per-row GestureDetector that shows the selector
 * highlight. After a tap it posts the fragment's onItemClick on the main handler. The delete
 * button posts removepref for that row's JSON object.
 */
package it.rockit.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.rockit.android.MainApp;
import it.rockit.android.R;
import it.rockit.android.fragment.preferitiFragment;
import it.rockit.android.generalActivity;
import it.rockit.android.helper.click_opzioni;
import it.rockit.android.helper.textcustomfont;
import it.rockit.android.helper.utility;
import it.rockit.android.helper.vistaopzioni;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class preferitiAdapter extends BaseAdapter{
	private MainApp 	context;
	private LayoutInflater 	fInflater;
	private JSONArray items;
	private Resources res;
	/**
	 * Position of the row whose options panel is open, or -1 when none is; getView opens only this
	 * row and skips touch handling for it.
	 */
	public int cur_open=-1;
	public vistaopzioni cur_vistaopzioni=null;
	View header=null;
	private preferitiFragment pref;
	private clic click_f;	
	/**
	 * Passed to every row's options panel. click closes the previously open panel with its
	 * animation only when a different row opens, then records the new one. endClose clears the
	 * record only when the closing index is the recorded one, so a late close of an old row does
	 * not erase a newer open row.
	 */
	public class clic implements click_opzioni{
		@Override
		public void click(int position,vistaopzioni opz) {
			if(cur_vistaopzioni==null) utility.info("HKJHKJKJ");
			if(cur_vistaopzioni!=null && cur_vistaopzioni.aperto ) utility.info("HKJHKJKJ2 "+cur_vistaopzioni.aperto);
			if(position!=cur_open) utility.info("HKJHKJKJ4 "+cur_open);
			if(cur_vistaopzioni!=null && cur_vistaopzioni.aperto && position!=cur_open){				
				cur_vistaopzioni.chiudi_anim();									
			}				
			cur_open=position;
			cur_vistaopzioni=opz;			
		}
		@Override
		public void endClose(int indx) {
			if(indx==cur_open){
				cur_open=-1;
				cur_vistaopzioni=null;
			}
			// Redraws in every case so getView applies apri or chiudi again to the visible rows.
			notifyDataSetChanged();
		}
	}
	public preferitiAdapter(MainApp app, JSONArray items,preferitiFragment pref) {        
		this.context = app;
		fInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items=items;
		res=app.getResources();
		this.pref=pref;
		click_f=new clic();
	}
	/**
	 * index is the position the row was last bound to. toccato and rilasciato mark press and
	 * release; a click fires only when both are set.
	 */
	static class ViewHolder {
		ImageView 		immagine;
		textcustomfont 	titolo;
		public vistaopzioni opzioni;
		public Button opzione_elimina;
		RelativeLayout top,bottom;
		View selector;	
		int index;
		boolean rilasciato,toccato;
	}
	@Override
	public int getCount() {
		return items.length();
	}
	@Override
	public Object getItem(int position) {
		return items.opt(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}	
	@Override
	public View getView(int position,View convertView, ViewGroup parent) {		
		ViewHolder holder;
		// Measured size of a recycled row's image, passed to getimage; it stays 0 by 0 for a
		// freshly inflated row.
		int get_width=0,get_height=0;
		if(convertView!=null){
			ViewHolder hold_tmp=(ViewHolder)convertView.getTag();	
			if(hold_tmp!=null && hold_tmp.immagine!=null){
				get_width=hold_tmp.immagine.getMeasuredWidth();
				get_height=hold_tmp.immagine.getMeasuredHeight();
			}
		}
			
		// Inflates when there is no recycled view or its tag is not a ViewHolder, so a foreign
		// view is never reused.
		if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolder)){				
			convertView=fInflater.inflate(R.layout.cella_preferiti,parent,false);
			holder=new ViewHolder();
			holder.opzioni=(vistaopzioni)convertView.findViewById(R.id.cellaopzioni);
			holder.opzioni.addViste(context,R.layout.cella_preferiti_bottom,R.layout.cella_preferiti_top,R.id.opz,80,click_f);
			holder.immagine=(ImageView) convertView.findViewById(R.id.immagine);	
			holder.titolo=(textcustomfont)convertView.findViewById(R.id.titolo);
			holder.index=position;
			holder.top=(RelativeLayout)convertView.findViewById(R.id.top);
			holder.bottom=(RelativeLayout)convertView.findViewById(R.id.bottom);
			holder.selector=convertView.findViewById(R.id.selector);
			holder.opzione_elimina=(Button)convertView.findViewById(R.id.opzione_elimina);
			// Hidden until a press shows it.
			holder.selector.setVisibility(View.GONE);
			convertView.setTag(holder);	
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		// Set on every bind because a recycled row can show a different position.
		holder.opzioni.setIndex(position);
		final ViewHolder hold=holder;
		final int currentPosition=position;
		// Built on each bind so the listener captures this bind's holder and position.
		final GestureDetector gestureDetector = new GestureDetector(context,new GestureDetector.OnGestureListener() {   
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if(cur_open!=currentPosition){
					utility.info("rilasciato up");
					hold.rilasciato=true;hold.toccato=true;
					hold.selector.setVisibility(View.VISIBLE);hold.selector.bringToFront();			
				}
				return false;
			}
			@Override
			public void onShowPress(MotionEvent e) {
				if(cur_open!=currentPosition){
					utility.info("toccato");
					hold.toccato=true;
					hold.selector.setVisibility(View.VISIBLE);
					hold.selector.bringToFront();			
					hold.rilasciato=false;
				}
			}
			
			@Override
			
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			        float distanceY) {
			    utility.info("onScroll");
			    if(cur_open!=currentPosition){
			    	hold.selector.setVisibility(View.GONE);
			    }
			    return false;
			}
		    
			
			@Override
			public void onLongPress(MotionEvent e) {
				if(cur_open!=currentPosition){
					utility.info("rilasciato");
					hold.rilasciato=true;		
				}
			}         
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}   

			@Override
			public boolean onDown(MotionEvent e) {      
				// Returning true makes the detector report the down as handled, so onTouch
				// consumes it and goes on receiving the rest of the gesture.
				return true;
			}
		}); 
		convertView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if(cur_open!=currentPosition){
					// Events the detector handles are consumed. On any other event, if both flags
					// were set (for example a short tap: the up runs onSingleTapUp), they are
					// reset and the fragment click is posted. Without both flags, for example
					// after a scroll, the highlight is hidden.
					if (gestureDetector.onTouchEvent(motionEvent))
					{	
						return true;
					}else{
						if(hold.rilasciato && hold.toccato){
							hold.toccato=false;
							hold.rilasciato=false;
							view.performClick();	
							// Posted so the fragment's click and the hiding of the highlight run
							// after the current touch dispatch finishes.
							generalActivity.mainHandler.post(new Runnable() {
								@Override
								public void run() {
									pref.onItemClick(hold.index);
									hold.selector.setVisibility(View.GONE);	
								}
							});
						}else{
							hold.selector.setVisibility(View.GONE);								
						}	
						return false;
					}						
				}else{
					return false;
				}	
				
			}
		});
		
		convertView.setTag(holder);
		holder.index=position;		
		final JSONObject jsonItem= items.optJSONObject(position);				
		context.rockitService.getimage(utility.get_url(jsonItem.optString("pic")), holder.immagine,generalActivity.mainHandler,get_width,get_height,0);
		float spost=120;
		holder.opzioni.setSposta(spost,context);
		// A recycled view may carry another row's panel state, so every bind sets it again from
		// cur_open.
		if(cur_open==position) holder.opzioni.apri();
		else holder.opzioni.chiudi();	
		holder.opzione_elimina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generalActivity.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// Alters the row's own object inside items: copies "id" into "cd_band"
							// and sets "is_pref" to 1 before passing it to removepref.
							jsonItem.put("cd_band",jsonItem.optString("id",""));
							jsonItem.put("is_pref",1);
							pref.removepref(jsonItem);
						} catch (JSONException e) {
							utility.err(e);
						}
					}
				});
			}
		});
		if (null!=jsonItem) {
			holder.titolo.setText(jsonItem.optString("nome",""));
			context.rockitService.getimage(jsonItem.optString("pic",""), holder.immagine,generalActivity.mainHandler);	
		}	
		return convertView;              	
	}
	/**
	 * Only swaps the array; getCount and getView read the new one from the next redraw.
	 */
	public void setjson(JSONArray json){
		items=json;
	}
}
