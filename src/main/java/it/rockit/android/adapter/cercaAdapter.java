/*
 * Presents three search result lists (albums, artists, tracks) as one list, each section preceded
 * by a header row. Position arithmetic maps a flat position to a header or to an element of one
 * list; getItem and isArtist carry that mapping and getView uses it to choose header or result
 * layout and a round avatar or a cover image.
 */
package it.rockit.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import it.rockit.android.MainApp;
import it.rockit.android.R;
import it.rockit.android.generalActivity;
import it.rockit.android.helper.textcustomfont;
import it.rockit.android.helper.utility;

import java.util.ArrayList;

import org.json.JSONObject;

public class cercaAdapter extends BaseAdapter {

	private MainApp c;

	private LayoutInflater fInflater;

	private Resources res;

	private ArrayList<JSONObject> json_brani;
	private ArrayList<JSONObject> json_album;
	private ArrayList<JSONObject> json_artisti;

	/**
	 * Keeps the lists it is given, so later changes to them show up on the next getCount and
	 * getView.
	 */
	public cercaAdapter(MainApp ac_m, ArrayList<JSONObject> json_album, ArrayList<JSONObject> json_artisti, ArrayList<JSONObject> json_brani) {
		c = ac_m;

		fInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		res = c.getResources();

		this.json_brani = json_brani;
		this.json_album = json_album;
		this.json_artisti = json_artisti;

	}

	/**
	 * Header rows have no item, so they are not clickable.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItem(position) != null;
	}

	@Override
	public int getCount() {

		// Three extra positions for the section headers; empty sections still show their header.
		return json_brani.size() + json_album.size() + json_artisti.size() + 3;
	}

	/**
	 * Example: 2 albums and 3 artists give artist rows at positions 4 to 6, since the album header
	 * is 0, albums are 1 and 2, and the artist header is 3; position 7, the track header, is
	 * already excluded by getItem.
	 */
	public boolean isArtist(int pos) {
		return pos > json_album.size() + 1 && pos < json_artisti.size() + json_album.size() + 3;
	}

	// positions 0, album+1 and album+artisti+2 are section headers and have no item
	@Override
	public Object getItem(int position) {
		// Continuing that example, position 8 maps to track index 8 - 2 - 3 - 3 = 0.
		if (position != 0 && position != json_album.size() + 1 && position != json_album.size() + json_artisti.size() + 2) {
			if (position < json_album.size() + 1) {
				return json_album.get(position - 1);
			} else if (isArtist(position)) {

				return json_artisti.get(position - json_album.size() - 2);

			} else {

				return json_brani.get(position - json_album.size() - json_artisti.size() - 3);
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A fresh view is inflated each time with no reuse of cv, because header and result rows use
	 * different layouts.
	 */
	@Override
	public View getView(int pp, View cv, ViewGroup parent) {
		View cellView;
		if (pp == 0) {
			cellView = fInflater.inflate(R.layout.cella_header_cerca, parent, false);
			textcustomfont testo = (textcustomfont) cellView.findViewById(R.id.testo);
			testo.setText("ALBUM");
		} else if (pp == json_album.size() + 1) {
			cellView = fInflater.inflate(R.layout.cella_header_cerca, parent, false);
			textcustomfont testo = (textcustomfont) cellView.findViewById(R.id.testo);
			testo.setText("ARTISTI");
		} else if (pp == json_album.size() + json_artisti.size() + 2) {
			cellView = fInflater.inflate(R.layout.cella_header_cerca, parent, false);
			textcustomfont testo = (textcustomfont) cellView.findViewById(R.id.testo);
			testo.setText("BRANI");
		} else {

			JSONObject el = (JSONObject) getItem(pp);

			String url = "";

			boolean circolar = true;

			// The range spans the artist section; its upper end equals the track header position,
			// which the header branch above already handles.
			if (pp >= json_album.size() + 1 && pp <= json_album.size() + json_artisti.size() + 2) {
				url = utility.get_url(el.optString("avatar", ""));
			} else {
				circolar = false;
				url = utility.get_url(el.optString("copertina", ""));
			}

			// Artists show their "avatar" with the immaginer overlay visible; albums and tracks
			// show "copertina" with the overlay kept invisible so the layout does not shift.
			cellView = fInflater.inflate(R.layout.cella_cerca, parent, false);

			textcustomfont testo = (textcustomfont) cellView.findViewById(R.id.testo);
			ImageView imm = (ImageView) cellView.findViewById(R.id.immagine);
			if (circolar) {
				cellView.findViewById(R.id.immaginer).setVisibility(View.VISIBLE);
			} else {
				cellView.findViewById(R.id.immaginer).setVisibility(View.INVISIBLE);
			}
			c.rockitService.getimage(url, imm, generalActivity.mainHandler, 0f);
			testo.setText(el.optString("stringa", ""));

			cellView.setBackgroundColor(Color.WHITE);

		}
		return cellView;
	}
}
