/*
 * Binds a JSONArray of album entries to rows that show a title, a name, cover and avatar images, a
 * favourite toggle, share and buy buttons, and a label. The label holds a track count or a genre
 * depending on tracce. Row taps pass through a GestureDetector and a touch listener that highlight
 * a selector and forward the row position to the OnItemClickListener given at construction.
 * set_preferiti updates is_pref in place for every entry of one band, and setJson replaces the
 * data and refreshes. getView also copies any "week" value into the activity's player.
 */
package it.rockit.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.rockit.android.R;
import it.rockit.android.generalActivity;
import it.rockit.android.helper.buttoncustomfont;
import it.rockit.android.helper.textcustomfont;
import it.rockit.android.helper.utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class indexAdapter extends BaseAdapter {

	private LayoutInflater fInflater;
	private JSONArray el;
	private AdapterView.OnItemClickListener click;
	private boolean tracce;
	private Resources res;
	private generalActivity activity;

	/**
	 * The click listener is later called with null parent and view and an id of 0, so only the
	 * position argument carries information.
	 */
	public indexAdapter(generalActivity activity, JSONArray el,
			AdapterView.OnItemClickListener clk, boolean tracce) {
		this.activity = activity;
		this.fInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.res = activity.getResources();
		this.el = el;
		this.click = clk;
		this.tracce = tracce;
	}

	public void setJson(JSONArray el, boolean tracce) {
		this.el = el;
		this.tracce = tracce;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return el.length();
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
	 * The Bundle supplies "band" and "del". Each entry whose cd_band matches gets is_pref 0 when
	 * del is true and 1 otherwise. An entry without cd_band makes getString throw, which is logged
	 * and ends the loop for the remaining entries. There is no notify here, so the caller must
	 * refresh the list.
	 */
	public void set_preferiti(Bundle b) {
		try {
			String cd_band = b.getString("band");
			boolean del = b.getBoolean("del");

			int max = el.length();

			for (int a = 0; a < max; a++) {
				JSONObject o = el.getJSONObject(a);
				if (o.getString("cd_band").equals(cd_band)) {
					if (del)
						o.put("is_pref", 0);
					else
						o.put("is_pref", 1);
					// The entry is written back at the same index after put has modified it in
					// place.
					el.put(a, o);
				}

			}
		} catch (Exception x) {
			utility.err(x);
		}
	}

	@Override
	public View getView(final int p, View view, final ViewGroup parent) {
		// item is null when the position is out of range or does not hold an object.
		final JSONObject item = el.optJSONObject(p);

		// A bound row with a "week" other than -1 overwrites the player's week whenever it is
		// shown.
		if (item != null && item.has("week")) {
			// aggiorna la settimana del player
			int week = item.optInt("week", -1);
			if (week != -1 && activity.player != null)
				activity.player.week = week;

		}

		ViewHolder holder = null;

		if (view == null || view.getTag() == null) {

			view = fInflater.inflate(R.layout.cella_index, parent, false);
			holder = new ViewHolder();
			holder.band = (textcustomfont) view.findViewById(R.id.band);

			holder.album = (textcustomfont) view.findViewById(R.id.titolo);
			holder.imm = (ImageView) view.findViewById(R.id.imm);
			holder.avatar = (ImageView) view.findViewById(R.id.avatar);
			holder.filetto = (ImageView) view.findViewById(R.id.filetto);
			holder.preferiti = (ImageButton) view
					.findViewById(R.id.preferiti);
			holder.condividi = (ImageButton) view
					.findViewById(R.id.condividi);
			holder.selector = view.findViewById(R.id.selector);
			holder.etichetta = (textcustomfont) view
					.findViewById(R.id.etichetta);
			holder.compra = (buttoncustomfont) view.findViewById(R.id.compra);

			view.setTag(holder);

		} else {

			holder = (ViewHolder) view.getTag();

		}

		// The test reduces to tracce being true and the item lacking a non-empty brani array. Such
		// rows get no touch listener and cannot be clicked. Example: tracce true with brani of
		// length 0 gives a null listener, while tracce false always installs one.
		if (tracce && (!tracce || item == null || item.optJSONArray("brani") == null || 
				item.optJSONArray("brani").length() <= 0)) {
														

			view.setOnTouchListener(null);
		} else {
			final ViewHolder final_holder = holder;

			// onDown returns true to keep the gesture stream. onSingleTapUp returns false, so the
			// up event reaches the flag check in onTouch and fires the click.
			final GestureDetector gd = new GestureDetector(activity,
					new GestureDetector.OnGestureListener() {

						@Override
						public boolean onSingleTapUp(MotionEvent e) {

							utility.info("rilasciato up");
							final_holder.rilasciato = true;
							final_holder.toccato = true;
							final_holder.selector.setVisibility(View.VISIBLE);
							final_holder.selector.bringToFront();
							return false;
						}

						@Override
						public void onShowPress(MotionEvent e) {

							utility.info("toccato");

							final_holder.toccato = true;
							final_holder.selector.setVisibility(View.VISIBLE);
							final_holder.selector.bringToFront();
							final_holder.rilasciato = false;
						}

						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {

							utility.info("onScroll");

							// The highlight is hidden here, but the toccato and rilasciato flags
							// are left as they are.
							final_holder.selector.setVisibility(View.GONE);

							return false;

						}

						@Override
						public void onLongPress(MotionEvent e) {

							utility.info("rilasciato");

							final_holder.rilasciato = true;

						}

						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2,
								float velocityX, float velocityY) {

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
					if (gd.onTouchEvent(event)) {
						ritorno = true;

					} else if (final_holder.rilasciato
							&& final_holder.toccato) {

						final_holder.toccato = false;
						final_holder.rilasciato = false;

						v.performClick();
						// pos is read at click time and updated on every bind, so the listener
						// reports the row's current position.
						click.onItemClick(null, null, final_holder.pos, 0);
					} else {
						final_holder.selector.setVisibility(View.GONE);
					}

					return ritorno;
				}
			});
		}

		holder.pos = p;
		// The selector is reset on each bind so a recycled view never shows a stale highlight.
		holder.selector.setVisibility(View.GONE);

		holder.condividi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				activity.oncondividifb(item);

			}
		});

		if (item != null) {

			// A link of four characters or fewer counts as no link and hides the buy button.
			if (!item.has("link_amazon")
					|| item.optString("link_amazon").length() <= 4) {
				holder.compra.setVisibility(View.GONE);
			} else {
				holder.compra.setVisibility(View.VISIBLE);
				holder.compra.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(item.optString(
								"link_amazon")));
						activity.startActivity(intent);

					}
				});
			}

			holder.band.setText(item.optString("de_titolo", ""));

			if (item.isNull("de_nome")) {

				holder.album.setText("");

			} else {
				holder.album.setText(item.optString("de_nome", ""));
			}
			// Images load only when the service exists. Otherwise the views keep whatever a
			// recycled row last showed.
			if (activity.rockitService != null) {

				activity.rockitService.getimage(
						utility.get_url(item.optString("copertina", "")),
						holder.imm, generalActivity.mainHandler);

				activity.rockitService.getimage(
						utility.get_url(item.optString("avatar", "")),
						holder.avatar, generalActivity.mainHandler, 0.0F);

			}
			// The old listener is cleared first so a hidden button keeps no previous item's
			// action.
			holder.preferiti.setOnClickListener(null);
			if (item.optString("cd_band", "0").equals("0")) {

				holder.preferiti.setVisibility(View.GONE);

			} else {

				holder.preferiti.setVisibility(View.VISIBLE);
				// Full opacity only when the entry is a favourite and the user is authenticated.
				// Otherwise the button is half transparent but still enabled.
				if (item.optInt("is_pref", 0) == 1
						&& activity.rockitService != null && activity.rockitService.isAuth()) {
					holder.preferiti.setAlpha(1);
				} else {
					holder.preferiti.setAlpha(.5f);

				}
				holder.preferiti.setEnabled(true);
				holder.preferiti.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// When logged in, a wait indicator is shown and a copy of the item,
						// rebuilt from its string form, is sent to setPreferiti. Otherwise login
						// is started.
						if (activity.rockitService != null && activity.rockitService.isAuth()) {
							activity.attendere(activity);
							try {
								activity.rockitService
										.setPreferiti(new JSONObject(item
												.toString()));
							} catch (Exception a) {
								utility.err(a);
							}

						} else {
							activity.onlogin(null);
						}

					}

				});
			}
			if (item.optString("url", "").length() > 0) {

				holder.condividi.setVisibility(View.VISIBLE);

			} else
				holder.condividi.setVisibility(View.GONE);

			// With tracce the label shows a count, for example 3 brani gives "3 tracce" and 1
			// gives "1 traccia". Otherwise a non-null, non-empty genre is shown padded on the
			// adsgiallo colour, and in every other case the label is hidden.
			if (tracce) {
				holder.etichetta.setVisibility(View.VISIBLE);
				int counter = 0;
				if (item.optJSONArray("brani") != null)
					counter = item.optJSONArray("brani").length();
				if (counter == 1)
					holder.etichetta.setText(counter + " traccia");
				else
					holder.etichetta.setText(counter + " tracce");
				holder.etichetta.setBackgroundColor(Color.TRANSPARENT);
			} else if (!tracce && !item.isNull("de_genere")
					&& item.optString("de_genere", "").length() > 0) {
				holder.etichetta.setVisibility(View.VISIBLE);

				holder.etichetta.setText(" "
						+ item.optString("de_genere", "") + " ");

				holder.etichetta.setBackgroundColor(activity.getResources()
						.getColor(R.color.adsgiallo));
			} else {
				holder.etichetta.setVisibility(View.GONE);
			}

			// The divider image takes the same visibility as the favourite button.
			holder.filetto.setVisibility(holder.preferiti.getVisibility());

		}

		return view;

	}

	static class ViewHolder {

		textcustomfont band;
		textcustomfont album;
		ImageView imm;
		ImageView avatar;
		ImageView filetto;
		ImageButton preferiti;
		ImageButton condividi;

		boolean rilasciato;
		boolean toccato;
		View selector;
		textcustomfont etichetta;
		buttoncustomfont compra;
		int pos;

	}

	static class ViewHolder_adview {
		LinearLayout conertView;
	}

}
