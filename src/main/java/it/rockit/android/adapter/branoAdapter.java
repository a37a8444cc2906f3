/*
 * Backs a track list with a JSON object whose "brani" array holds one JSON object per row, and
 * builds a separate header view from the same object's album-level fields. Each row carries a
 * swipe-open options panel (vistaopzioni); the adapter tracks which single row is open through
 * cur_open and cur_vistaopzioni, which the inner clic callback updates and getView reads to open
 * or close panels on rebind. Row taps are detected by a per-row GestureDetector plus two flags in
 * the ViewHolder, then forwarded to the detail activity by posting to generalActivity.mainHandler.
 * Button actions in rows and header are also posted to that handler or start activities directly.
 */
package it.rockit.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import it.rockit.android.Login;
import it.rockit.android.R;
import it.rockit.android.detail;
import it.rockit.android.generalActivity;
import it.rockit.android.helper.RoundedImageView;
import it.rockit.android.helper.buttoncustomfont;
import it.rockit.android.helper.click_opzioni;
import it.rockit.android.helper.textcustomfont;
import it.rockit.android.helper.utility;
import it.rockit.android.helper.vistaopzioni;
import it.rockit.android.playlist;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter whose rows come from el and whose header is built on demand by getheader, with touch and
 * click work delegated to the owning detail activity c.
 */
public class branoAdapter extends BaseAdapter {

	private detail c;
	private LayoutInflater fInflater;
	private JSONArray el;
	private JSONObject json;
	/**
	 * True when at least one row's "band" differs from the top-level "de_nome"; it decides whether
	 * each row shows its band label.
	 */
	private boolean variousArtists;
	/**
	 * Set once from the "isplaylist" field; switches the playlist button between adding (opens
	 * playlist or Login) and removing (confirm dialog).
	 */
	private boolean isplaylist;
	private Resources res;
	/**
	 * Position of the row whose options panel is open, or -1 when none is; rows at this position
	 * ignore touch handling in getView.
	 */
	public int cur_open = -1;
	/**
	 * Panel of the open row, kept so clic.click can animate it shut when another row opens.
	 */
	public vistaopzioni cur_vistaopzioni = null;
	private clic click_f;

	/**
	 * Reads rows from "brani" (absent gives a null el and zero rows) and scans them once for
	 * variousArtists.
	 */
	public branoAdapter(detail ac, JSONObject url) {
		c = ac;
		fInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		json = url;
		el = url.optJSONArray("brani");
		res = ac.getResources();
		variousArtists = false;
		int max = el != null ? el.length() : 0;
		String nome = url.optString("de_nome", "");
		// Example: de_nome "X" with rows whose band is "X", missing, and "Y" sets variousArtists
		// at the third row; a missing band defaults to nome so it counts as matching, and a null
		// row is skipped.
		for (int i = 0; i < max; i++) {
			JSONObject j = el.optJSONObject(i);
			if (nome == null || j != null && !nome.equals(j.optString("band", nome))) {
				variousArtists = true;
				break;
			}
		}
		// Only the string "1" turns isplaylist on; a missing key or any other value leaves it
		// false.
		if (url.has("isplaylist") && url.optString("isplaylist", "0").equals("1")) {
			isplaylist = true;
		} else {
			isplaylist = false;
		}
		click_f = new clic();
	}

	@Override
	public int getCount() {
		return el != null ? el.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		return el.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Cached child views of one row plus its tap state: index is the bound position, toccato marks
	 * a press shown, rilasciato marks a release or long press.
	 */
	static class ViewHolder {
		vistaopzioni options;
		textcustomfont titolo;
		textcustomfont traccia;
		textcustomfont band;
		RelativeLayout top;
		RelativeLayout bottom;
		public ImageButton opzione_album;
		public ImageButton opzione_playlist;
		public ImageButton opzione_condividi;
		View selector;
		int index;
		boolean toccato;
		boolean rilasciato;
	}

	/**
	 * Cached child views of the single header view built by getheader.
	 */
	static class ViewHolder_header {
		ImageView imm;
		textcustomfont album;
		textcustomfont band;
		ImageButton condividi;
		ImageView filetto;
		ImageView filetto2;
		ImageButton recensione;
		LinearLayout ads;
		RoundedImageView avatar;
		ImageButton preferiti;
		ImageButton openweb;
		buttoncustomfont compra;

	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Reuses cv only when its tag is a ViewHolder, because getheader's header view carries a
	 * ViewHolder_header tag and must not be recycled as a row.
	 */
	@Override
	public View getView(final int pp, View cv, ViewGroup parent) {
		View cellView;
		ViewHolder holder_;
		if (cv == null || cv.getTag() == null || !(cv.getTag() instanceof ViewHolder)) {
			cellView = fInflater.inflate(R.layout.cella_brano, parent, false);

			holder_ = new ViewHolder();

			holder_.options = (vistaopzioni) cellView.findViewById(R.id.cellaopzioni);

			// Inflates the row's bottom and top layers into the options view once per new cell and
			// registers click_f, so every row reports open and close through the same clic
			// instance.
			holder_.options.addViste(c, R.layout.cella_brano_bottom, R.layout.cella_brano_top, R.id.opz, 80, click_f);

			holder_.traccia = (textcustomfont) cellView.findViewById(R.id.traccia);
			holder_.titolo = (textcustomfont) cellView.findViewById(R.id.titolo);
			holder_.band = (textcustomfont) cellView.findViewById(R.id.band);
			holder_.top = (RelativeLayout) cellView.findViewById(R.id.top);
			holder_.bottom = (RelativeLayout) cellView.findViewById(R.id.bottom);
			holder_.selector = cellView.findViewById(R.id.selector);
			holder_.opzione_album = (ImageButton) cellView.findViewById(R.id.opzione_album);
			holder_.opzione_playlist = (ImageButton) cellView.findViewById(R.id.opzione_playlist);
			holder_.opzione_condividi = (ImageButton) cellView.findViewById(R.id.opzione_condividi);
			// The selector highlight starts hidden and is shown only while a press is in progress.
			holder_.selector.setVisibility(View.GONE);
			cellView.setTag(holder_);
		} else {
			cellView = cv;
			holder_ = (ViewHolder) cv.getTag();
		}

		final ViewHolder holder = holder_;
		// Rebinding must reset the panel index so clic callbacks report the current position, not
		// the one this recycled view last showed.
		holder.options.setIndex(pp);
		// A new detector is built on every bind so its callbacks capture the current pp and
		// holder.
		final GestureDetector j = new GestureDetector(c, new GestureDetector.OnGestureListener() {

			// A quick tap marks both flags, so the touch listener below fires the click on the
			// same up event.
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (cur_open != pp) {
					utility.info("rilasciato up");
					holder.rilasciato = true;
					holder.toccato = true;
					holder.selector.setVisibility(View.VISIBLE);
					holder.selector.bringToFront();
				}
				return false;
			}

			// Shown while a press lingers; clearing rilasciato here means only a later
			// onSingleTapUp or onLongPress can complete the click.
			@Override
			public void onShowPress(MotionEvent e) {
				if (cur_open != pp) {
					utility.info("toccato show");
					holder.toccato = true;
					holder.selector.setVisibility(View.VISIBLE);
					holder.selector.bringToFront();
					holder.rilasciato = false;
				}
			}

			// Dragging only hides the highlight; the list keeps scrolling because false is
			// returned.
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				utility.info("onScroll");
				if (cur_open != pp) {
					holder.selector.setVisibility(View.GONE);
				}
				return false;
			}

			// Sets rilasciato so a long press that follows onShowPress counts as a click once the
			// finger lifts.
			@Override
			public void onLongPress(MotionEvent e) {
				if (cur_open != pp) {
					utility.info("rilasciato");
					holder.rilasciato = true;
				}
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				utility.info("onFling");
				return false;
			}

			// Returning true claims the gesture on down, which the detector needs to deliver the
			// later tap and press callbacks.
			@Override
			public boolean onDown(MotionEvent e) {
				utility.info("ondown");
				return true;
			}
		});

		// Runs for every touch on the row except on the open row, whose events pass straight
		// through to the options panel.
		cellView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View vv, MotionEvent event) {

				if (cur_open != pp) {
					// Events the detector reports as handled, such as the initial down, are
					// consumed here.
					if (j.onTouchEvent(event)) {
						return true;

					}
					// Both flags set means a tap or a long press has finished; they are cleared
					// first so the same gesture cannot fire twice.
					if (holder.rilasciato && holder.toccato) {
						holder.toccato = false;
						holder.rilasciato = false;
						vv.performClick();
						// onItemClick reads holder.index inside the posted task, so it gets the
						// position bound at the moment the task runs.
						generalActivity.mainHandler.post(new Runnable() {

							@Override
							public void run() {
								c.onItemClick(holder.index);
								holder.selector.setVisibility(View.GONE);
							}
						});

						return false;
					} else {
						holder.selector.setVisibility(View.GONE);
					}
				}
				return false;
			}
		});

		// Stored for the posted click task above.
		holder.index = pp;
		holder.top.setBackgroundColor(res.getColor(R.color.white));
		final JSONObject e = el.optJSONObject(pp);
		// Offset handed to setSposta: 150 without the album button, 185 when the button is shown.
		float spost = 150.0f;
		// The album button appears only for a positive numeric "album_id"; a null, missing or zero
		// value hides it and clears its listener so a recycled view keeps no stale action.
		if (e != null && e.has("album_id") && !e.isNull("album_id") && e.optLong("album_id", 0) > 0) {
			spost = 185.0f;
			holder.opzione_album.setVisibility(View.VISIBLE);
			holder.opzione_album.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					generalActivity.mainHandler.post(new Runnable() {

						@Override
						public void run() {
							c.getalbum(e);

						}
					});
				}
			});
		} else {
			holder.opzione_album.setVisibility(View.GONE);
			holder.opzione_album.setOnClickListener(null);
		}

		// Only the playlist image is swapped; the listener below reads isplaylist itself when
		// clicked.
		if (isplaylist) {
			holder.opzione_playlist.setImageResource(R.drawable.opzione_delplaylist);
		}

		holder.opzione_playlist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isplaylist) {
					// remove the track from the playlist
					AlertDialog.Builder miaAlert = new AlertDialog.Builder(c);
					miaAlert.setTitle(R.string.app_name);
					miaAlert.setMessage(R.string.eliminaplaylist);
					miaAlert.setIcon(android.R.drawable.ic_dialog_alert);
					miaAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							c.attendere(c);
							// Sends the album code from the top-level object and the track's
							// "id_brano", using empty strings when either is absent.
							c.rockitService.removeMyPlaylist(json.optString("cd_album", ""), e != null ? e.optString("id_brano", "") : "");

						}
					});

					miaAlert.setNegativeButton(android.R.string.cancel, null);
					AlertDialog alert = miaAlert.create();
					alert.show();

				} else {
					// Adding needs an authenticated rockitService; otherwise the Login activity
					// opens instead of the playlist screen.
					if (c.rockitService != null && c.rockitService.isAuth()) {
						Intent myIntent = new Intent(c, playlist.class);
						myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							myIntent.putExtra("json", e.toString());
							c.startActivity(myIntent);
						} catch (Exception e1) {
							utility.err(e1);
						}
					} else {
						Intent myIntent = new Intent(c, Login.class);
						myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						c.startActivity(myIntent);
					}
				}

			}
		});

		// Must run before apri or chiudi below so the panel opens to the offset that matches the
		// visible buttons.
		holder.options.setSposta(spost, c);

		// Restores each recycled row to the open state that cur_open records, since view recycling
		// would otherwise carry over another row's panel.
		if (cur_open == pp) {

			holder.options.apri();
		} else {
			holder.options.chiudi();
		}
		holder.opzione_condividi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				generalActivity.mainHandler.post(new Runnable() {

					@Override
					public void run() {
						// Shares the row itself when it has a non-"0" "cd_band", otherwise the
						// whole album object.
						if (e != null && !e.optString("cd_band", "0").equals("0")) {
							c.oncondividifb(e);
						} else {
							c.oncondividifb(json);
						}
					}
				});

			}
		});
		if (e != null) {
			holder.titolo.setText(e.optString("de_titolo", ""));

			// Two-digit track numbers from the position: pp 0 gives "01.", pp 11 gives "12.", pp
			// 99 gives "100.".
			NumberFormat formatter = new DecimalFormat("00");
			holder.traccia.setText(formatter.format(pp + 1) + ".");
			// INVISIBLE rather than GONE keeps the row layout the same whether or not band labels
			// are shown.
			if (variousArtists == false) {
				holder.band.setVisibility(View.INVISIBLE);
			} else {
				holder.band.setVisibility(View.VISIBLE);
				if (e.isNull("band")) {
					holder.band.setText("");
				} else {
					holder.band.setText(e.optString("band", ""));
				}
			}
		}

		return cellView;
	}

	/**
	 * Only json and el are replaced; variousArtists and isplaylist keep the values computed in the
	 * constructor.
	 */
	public void setjson(JSONObject json2) {
		json = json2;
		el = json.optJSONArray("brani");
	}

	/**
	 * Fetches the cover from rockitService using the "copertina" field run through
	 * utility.get_url.
	 */
	public Bitmap getAlbumDraw() {
		return c.rockitService.get_image(utility.get_url(json.optString("copertina", "")));
	}

	/**
	 * Single header view, built once and rebound on each getheader call; adView lives alongside
	 * it.
	 */
	public View headerView = null;
	AdView adView;

	/**
	 * Inflates the header only when headerView is missing or carries the wrong tag, so the banner
	 * ad is created and loaded at most once per built header.
	 */
	public View getheader() {

		View cellView;
		ViewHolder_header holder_;

		if (headerView == null || headerView.getTag() == null || !(headerView.getTag() instanceof ViewHolder_header)) {

			cellView = fInflater.inflate(R.layout.cella_header, null, false);

			holder_ = new ViewHolder_header();
			holder_.imm = (ImageView) cellView.findViewById(R.id.imm);
			holder_.avatar = (RoundedImageView) cellView.findViewById(R.id.avatar);
			holder_.album = (textcustomfont) cellView.findViewById(R.id.titolo);
			holder_.band = (textcustomfont) cellView.findViewById(R.id.band);
			holder_.condividi = (ImageButton) cellView.findViewById(R.id.condividi);
			holder_.filetto = (ImageView) cellView.findViewById(R.id.filetto);
			holder_.filetto2 = (ImageView) cellView.findViewById(R.id.filetto2);
			holder_.recensione = (ImageButton) cellView.findViewById(R.id.recensione);
			holder_.ads = (LinearLayout) cellView.findViewById(R.id.ads);
			holder_.preferiti = (ImageButton) cellView.findViewById(R.id.preferiti);
			holder_.openweb = (ImageButton) cellView.findViewById(R.id.openweb);
			holder_.compra = (buttoncustomfont) cellView.findViewById(R.id.compra);

			// Without ads the container is hidden, so it takes no space.
			if (c.rockitService.isAds()) {
				adView = new AdView(c);
				adView.setAdSize(AdSize.SMART_BANNER);
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

				holder_.ads.addView(adView);
				AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
				adView.loadAd(adRequest);

			} else {
				holder_.ads.setVisibility(View.GONE);
			}
			cellView.setTag(holder_);
			headerView = cellView;
		} else {
			cellView = headerView;
			holder_ = (ViewHolder_header) headerView.getTag();
		}

		utility.info("HEADER");

		// The "de_titolo" value goes into the view stored as band and "de_nome" into the one
		// stored as album.
		holder_.band.setText(json.optString("de_titolo", ""));
		if (json.isNull("de_nome")) {
			holder_.album.setText("");
		} else {
			holder_.album.setText(json.optString("de_nome", ""));
		}
		// A buy link shorter than five characters is treated as absent and hides the button.
		if (json.has("link_amazon") && json.optString("link_amazon").length() > 4) {
			holder_.compra.setVisibility(View.VISIBLE);
			holder_.compra.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(json.optString("link_amazon")));
					c.startActivity(i);

				}
			});
		} else {
			holder_.compra.setVisibility(View.GONE);
		}

		// Favourites need a band code other than "0"; the filetto divider is later matched to this
		// visibility.
		if (json.optString("cd_band", "0").equals("0")) {
			holder_.preferiti.setVisibility(View.GONE);
		} else {
			holder_.preferiti.setVisibility(View.VISIBLE);
		}

		holder_.preferiti.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				generalActivity.mainHandler.post(new Runnable() {

					@Override
					public void run() {
						c.onpreferiti(v);

					}
				});

			}
		});

		// A non-empty "url" shows the share and open-web buttons together with their divider.
		if (json.optString("url", "").length() > 0) {
			holder_.condividi.setVisibility(View.VISIBLE);
			holder_.openweb.setVisibility(View.VISIBLE);
			holder_.filetto2.setVisibility(View.VISIBLE);
		} else {
			holder_.condividi.setVisibility(View.GONE);
			holder_.openweb.setVisibility(View.GONE);
			holder_.filetto2.setVisibility(View.GONE);
		}

		holder_.condividi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				generalActivity.mainHandler.post(new Runnable() {

					@Override
					public void run() {
						c.oncondividi(v);

					}
				});

			}
		});
		holder_.openweb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				generalActivity.mainHandler.post(new Runnable() {

					@Override
					public void run() {
						c.openweb(v);

					}
				});

			}
		});

		// Must follow the preferiti visibility choice above, because the divider copies it.
		holder_.filetto.setVisibility(holder_.preferiti.getVisibility());

		// Fewer than four characters hides the review button but keeps its space.
		if (json.optString("url_recensione", "").length() < 4) {
			holder_.recensione.setVisibility(View.INVISIBLE);
		} else {
			holder_.recensione.setVisibility(View.VISIBLE);
		}

		// Images load through rockitService, which is given mainHandler for delivering results;
		// the avatar is requested with an extra 75.0f argument and marked rounded before loading.
		c.rockitService.getimage(utility.get_url(json.optString("copertina", "")), holder_.imm, generalActivity.mainHandler);
		holder_.avatar.rounded = true;

		c.rockitService.getimage(utility.get_url(json.optString("avatar", "")), holder_.avatar, generalActivity.mainHandler, 75.0f);
		holder_.recensione.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				generalActivity.mainHandler.post(new Runnable() {

					@Override
					public void run() {
						c.onrecensione(v);

					}
				});

			}
		});

		// Full opacity only when the album is a favourite and the user is authenticated; otherwise
		// the button is dimmed to half.
		if (json.optInt("is_pref", 0) == 1 && c.rockitService.isAuth()) {
			holder_.preferiti.setAlpha(1.0f);
		} else {
			holder_.preferiti.setAlpha(0.5f);
		}
		return headerView;
	}

	/**
	 * Receives panel events from every row's vistaopzioni and keeps at most one panel open across
	 * the list.
	 */
	public class clic implements click_opzioni {

		@Override
		public void click(int i, vistaopzioni l) {
			if (cur_vistaopzioni == null)
				utility.info("HKJHKJKJ");
			if (cur_vistaopzioni != null && cur_vistaopzioni.aperto)
				utility.info("HKJHKJKJ2 " + cur_vistaopzioni.aperto);
			if (i != cur_open)
				utility.info("HKJHKJKJ4 " + cur_open);

			// Opening a different row animates the previously open panel closed before this row
			// becomes current.
			if (cur_vistaopzioni != null && cur_vistaopzioni.aperto && i != cur_open) {
				cur_vistaopzioni.chiudi_anim();
			}
			cur_open = i;
			cur_vistaopzioni = l;
		}

		/**
		 * Clears the open state only when the closed panel is the current one, so a late close
		 * from an older panel cannot undo a newer open.
		 */
		@Override
		public void endClose(int i) {
			if (i == cur_open) {
				cur_open = -1;
				cur_vistaopzioni = null;
			}

			// Rebinds all rows so each applies apri or chiudi against the updated cur_open.
			notifyDataSetChanged();

		}

	}

}
