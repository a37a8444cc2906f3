/*
 * Binds a JSONArray of track entries to list rows. Each row has a sliding options panel
 * (vistaopzioni) that reveals album, playlist and share buttons. The adapter tracks one open panel
 * at a time in cur_open and cur_vistaopzioni. The inner clic callback sets these when a panel is
 * clicked and clears them when it finishes closing, and getView then opens or closes each recycled
 * row to match. Taps on rows whose panel is not open pass through a GestureDetector and a touch
 * listener, which show a selector overlay and post the item click to the fragment on the main
 * handler.
 */
package it.rockit.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.rockit.android.Login;
import it.rockit.android.MainApp;
import it.rockit.android.R;
import it.rockit.android.fragment.cronologiaFragment;
import it.rockit.android.generalActivity;
import it.rockit.android.helper.click_opzioni;
import it.rockit.android.helper.textcustomfont;
import it.rockit.android.helper.utility;
import it.rockit.android.helper.vistaopzioni;
import it.rockit.android.playlist;

import org.json.JSONArray;
import org.json.JSONObject;

public class cronologiaAdapter extends BaseAdapter {

	private cronologiaFragment fragment;
	private LayoutInflater fInflater;
	private JSONArray el;
	private AdapterView.OnItemClickListener click;
	private Resources res;
	private MainApp mainApp;

	
	/**
	 * All rows share one clic instance, so every panel reports to the same cur_open and
	 * cur_vistaopzioni fields.
	 */
	public cronologiaAdapter(MainApp mainApp,JSONArray el, cronologiaFragment fragment ) {
		
		
		this.mainApp = mainApp;
		this.fInflater = (LayoutInflater) mainApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.el = el;
		this.res = mainApp.getResources(); 
		this.fragment = fragment;
		clickOptions = new clic();
		
	
	}
    @Override
    public int getCount() {
        // Count follows the current array, and setjson swaps that array without notifying, so
        // callers of setjson must call notifyDataSetChanged themselves.
        return this.el.length();
    }
    @Override
    public Object getItem(int position) {
        // opt returns null for a position outside the array instead of throwing.
        return this.el.opt(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    View header = null;
    
    /**
     * Receives callbacks from each row's vistaopzioni. Example: row 2 is open and row 5 is
     * clicked, so click(5) animates row 2 closed and records 5. When row 2 finishes closing,
     * endClose(2) leaves cur_open at 5.
     */
    public class clic implements click_opzioni
    {

		@Override
		public void click(int index, vistaopzioni vopt)
		{
			// These info calls only log and do not change state.
			if (cur_vistaopzioni == null)
				utility.info("HKJHKJKJ");
			if (cur_vistaopzioni != null && cur_vistaopzioni.aperto)
			{
				utility.info("HKJHKJKJ2 "+cur_vistaopzioni.aperto);
			}
			if (index != cur_open)
				utility.info("HKJHKJKJ4 "+cur_open);
			// The previous panel is closed only when it is still open and belongs to a different
			// row, so clicking the already-open row does not close it here.
			if (cur_vistaopzioni != null && cur_vistaopzioni.aperto && index != cur_open)
				cur_vistaopzioni.chiudi_anim();
			cur_open = index;
			cur_vistaopzioni = vopt;
		}

		@Override
		public void endClose(int index)
		{
			
			// The tracking is cleared only when the index matches, so a late close from an old
			// panel cannot erase the row opened since.
			if (index == cur_open) {
				cur_open = -1;
				cur_vistaopzioni = null;
			}
			
			// The refresh makes getView reapply apri or chiudi to every visible row.
			cronologiaAdapter.this.notifyDataSetChanged();
				
		}
		
    }
	/**
	 * A value of -1 means no row's panel is open.
	 */
	public int cur_open=-1;
	public vistaopzioni cur_vistaopzioni = null;
	private clic clickOptions;
    
    
    @Override
    public View getView(final int currentPosition, View view, final ViewGroup parent) {

    	
    	
    	ViewHolder holder = null;    			
    	// A view is inflated again when it carries no ViewHolder tag, because the setup below must
    	// run once per inflated view.
    	if (view == null || view.getTag() == null || !(view.getTag() instanceof ViewHolder)) {
    		    		    		
    		view = fInflater.inflate(R.layout.cella_cronologia, parent, false);  		
    		holder = new ViewHolder();
    	

    		holder.opzioni = (vistaopzioni) view.findViewById(R.id.cellaopzioni);
    	
    		// The panel is wired to the shared clickOptions callback once, when its view is
    		// inflated.
    		holder.opzioni.addViste(mainApp, R.layout.cella_cronologia_bottom, R.layout.cella_cronologia_top, R.id.opz, 80, clickOptions);
    		
    	
    		holder.immagine = (ImageView) view.findViewById(R.id.immagine);

    		
    		holder.titolo = (textcustomfont) view.findViewById(R.id.titolo);
    		holder.band = (textcustomfont) view.findViewById(R.id.band);
    		holder.top=(RelativeLayout) view.findViewById(R.id.top);
    		holder.bottom = (RelativeLayout) view.findViewById(R.id.bottom);
    		holder.selector = view.findViewById(R.id.selector);
    		holder.opzione_album = (ImageButton) view.findViewById(R.id.opzione_album);
    		holder.opzione_playlist = (ImageButton) view.findViewById(R.id.opzione_playlist);
    		holder.opzione_condividi = (ImageButton) view.findViewById(R.id.opzione_condividi);
    		
	     	holder.selector.setVisibility(View.GONE);
    		
    		
    		 view.setTag(holder);

    	}  else  {

    		
    		holder = (ViewHolder) view.getTag();

    	}
    	
    	// The index is set on every bind because a recycled view may now show a different
    	// position.
    	holder.opzioni.setIndex(currentPosition);
    	
    	
    	final ViewHolder final_holder = holder;
    	
    	
    	
    	// A new detector is built on each bind. Every callback is guarded by cur_open, so a row
    	// whose panel is open gets no tap highlight.
    	final GestureDetector gd = new GestureDetector(mainApp,new GestureDetector.OnGestureListener() {

		  @Override
		  public boolean onSingleTapUp(MotionEvent e) {
			  if (	cur_open != currentPosition) {
			  utility.info("rilasciato up");
			  final_holder.rilasciato = true;
			  final_holder.toccato = true;
		      final_holder.selector.setVisibility(View.VISIBLE);
		      final_holder.selector.bringToFront();
		      
			  }
		      return false;
		  }

		  @Override
		  public void onShowPress(MotionEvent e) {
			  if (	cur_open != currentPosition) {
			  utility.info("toccato");

		      final_holder.toccato = true;
		      final_holder.selector.setVisibility(View.VISIBLE);
		      final_holder.selector.bringToFront();
		      final_holder.rilasciato = false;
			  }
		  }

		  @Override
		  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			  utility.info("onScroll");
			  if (	cur_open != currentPosition) {
				  final_holder.toccato = false;
				  final_holder.rilasciato = false;
				  final_holder.selector.setVisibility(View.GONE);
			  }
			  
				 
		      return false;
		      
		      
		  }

		  @Override
		  public void onLongPress(MotionEvent e) {
			  if (	cur_open != currentPosition) {

			  utility.info("rilasciato");
			  
			  final_holder.rilasciato = true;
			  }
		  }

		  @Override
		  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			
		      return false;
		      
		      
		  }

		  @Override
		  public boolean onDown(MotionEvent e) {
			  
			
              return true;
              
              
		  }
		  });
    	
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ritorno = false;

				// cur_open is read at touch time, so a row that was opened after binding stops
				// handling taps.
				if (	cur_open != currentPosition) {
				if (gd.onTouchEvent(event)) {
				    ritorno = true;
					
				} else if (final_holder.rilasciato && final_holder.toccato) {
					
			         final_holder.toccato = false;
			         final_holder.rilasciato = false;
			         
			         v.performClick();
			         
			         // The holder's index is read when the Runnable runs, so the fragment receives
			         // the position the view is bound to at that moment.
			         generalActivity.mainHandler.post(new Runnable() {
						
						@Override
						public void run()
						{
							fragment.onItemClick(final_holder.index);
					         final_holder.selector.setVisibility(View.GONE);
						}
					});
			         
			         
			         
				} else {
					  final_holder.selector.setVisibility(View.GONE);
					  
				}
				
				}
				
				return ritorno;
			}
		});
		
    	// This is updated on each bind and read later by the posted click.
    	holder.index = currentPosition;
    	

	    final JSONObject item = el.optJSONObject(currentPosition);
		
		// The offset passed to setSposta is 185 when the album button is shown and 150 otherwise.
		// Example: album_id 42 gives 185, while a missing, null or 0 album_id gives 150.
		float spost = 150;
		
		if (item.has("album_id") && !item.isNull("album_id") && item.optLong("album_id", 0)>0)
		{
			
			spost = 185;
			holder.opzione_album.setVisibility(View.VISIBLE);
		} else {
			
			
			holder.opzione_album.setVisibility(View.GONE);
			
		}
		
		holder.opzioni.setSposta(spost, mainApp);
		
		
		// The listener is cleared when the button is hidden, so a recycled view does not keep a
		// previous item's album action.
		if (holder.opzione_album.getVisibility() == View.VISIBLE) {
			holder.opzione_album.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					
					generalActivity.mainHandler.post(new Runnable() {

						@Override
						public void run()
						{
							mainApp.getalbum(item);

						}
					});
					
				}
			});
		} else {
			holder.opzione_album.setOnClickListener(null);
		}
		
		// The open state is reapplied on every bind so recycled views match cur_open.
		if (cur_open == currentPosition)
		{
			holder.opzioni.apri();
			
		} else {
			holder.opzioni.chiudi();
		}
		
		// setto listener per playlist
		 holder.opzione_playlist.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				
				// An authenticated service opens the playlist screen with the item serialized
				// under "json". Otherwise the Login screen is opened.
				if (mainApp.rockitService != null && mainApp.rockitService.isAuth())
				{
					Intent myIntent = new Intent(mainApp, playlist.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					try
					{
						myIntent.putExtra("json", item.toString());
						mainApp.startActivity(myIntent);
					} catch (Exception ex)
					{
						utility.err(ex);
					}

				} else
				{

					Intent myIntent = new Intent(mainApp, Login.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					mainApp.startActivity(myIntent);
				}
			}
		});
		
		 
		 // listener per condividi
		 holder.opzione_condividi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				generalActivity.mainHandler.post(new Runnable()
				{
					
					@Override
					public void run()
					{
						
						// condividi il brano se ha una band, altrimenti l'album
						if (!item.optString("cd_band", "0").equals("0"))
						{
							mainApp.oncondividifb(item);
						} else {
							if (item.has("dati_album") && !item.isNull("dati_album"))
							{
								mainApp.oncondividifb(item.optJSONObject("dati_album"));
							}
							
						}
						
						
					}
				});
				
				
			}
		});
		

    	if (item != null)
    	{	
    	holder.titolo.setText(item.optString("de_titolo", ""));
    	    	
    	if (item.has("dati_album") && !item.isNull("dati_album"))
    	{
    		JSONObject alb = item.optJSONObject("dati_album");
    		if (alb != null) {
    		// The cover URL comes from dati_album.copertina through utility.get_url, and the image
    		// loads into the holder's view.
    		mainApp.rockitService.getimage(utility.get_url(alb.optString("copertina","")), holder.immagine, generalActivity.mainHandler);
    		}
    		
    	}
    	
    
   			holder.band.setVisibility(View.VISIBLE);
   		// A JSON null band is checked with isNull first, so the text is cleared explicitly.
   		if (item.isNull("band")) {
   			holder.band.setText("");
   		} else
    	holder.band.setText(item.optString("band",""));
   		
    	
    	
    	}
    	
    	
    	
    
    	
        return view;

    }

    public void setjson(JSONArray el) {
    	this.el = el;
    }
	
	
    /**
     * The toccato and rilasciato flags carry one gesture's state between the detector callbacks
     * and onTouch. index is the position last bound.
     */
    static class ViewHolder {
    	
    	textcustomfont titolo ;
    	textcustomfont band ;
    	ImageView immagine ;
    	RelativeLayout top ;
    	RelativeLayout bottom;
    	int index;
    	View selector;
    	vistaopzioni opzioni;
    	boolean rilasciato;
    	boolean toccato;
    	public ImageButton opzione_album;
    	public ImageButton opzione_playlist;
    	public ImageButton opzione_condividi;
    }

	

}
