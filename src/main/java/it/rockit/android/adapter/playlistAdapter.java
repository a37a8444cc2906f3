/*
 * Binds a JSON array of playlists to list rows showing a cover image, a title and a track count.
 * setjson swaps in a new array and refreshes the list. Each row reads its object through getItem,
 * asks the host's service to load the cover into the row's image view via the main handler, and
 * shows the length of the brani array. A count of exactly 1 uses the singular string; any other
 * count, including 0 when brani is missing, uses the number followed by the plural string.
 */
package it.rockit.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import it.rockit.android.R;
import it.rockit.android.generalActivity;
import it.rockit.android.helper.textcustomfont;
import it.rockit.android.helper.utility;
import it.rockit.android.playlist;

import org.json.JSONArray;
import org.json.JSONObject;

public class playlistAdapter extends BaseAdapter {

    private playlist playlistHost;
    private LayoutInflater fInflater;
    private Resources res;
    private JSONArray json_album;

    public playlistAdapter(playlist ac_m,JSONArray json_album) {
        playlistHost = ac_m;
        fInflater = (LayoutInflater) ac_m.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        res=playlistHost.getResources();
        this.json_album=json_album;
    }

    public void setjson(JSONArray json_album){
        this.json_album=json_album;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        // Assumes a non-null array; the constructor and setjson store whatever they are given.
        return json_album.length();
    }

    @Override
    public Object getItem(int position) {
        return json_album.opt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        ImageView immagine;
        textcustomfont testo;
        textcustomfont tracce;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder v;
        // Only a view already tagged with this adapter's ViewHolder is reused; anything else is
        // inflated afresh.
        if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolder)) {
            convertView = fInflater.inflate(R.layout.cella_playlist, parent, false);
            v = new ViewHolder();

            v.testo = (textcustomfont) convertView.findViewById(R.id.testo);
            v.tracce = (textcustomfont) convertView.findViewById(R.id.tracce);
            v.immagine = (ImageView) convertView.findViewById(R.id.immagine);
            convertView.setTag(v);

        } else {
            v = (ViewHolder) convertView.getTag();
        }

        // optString with an empty default keeps a missing title or cover key from throwing.
        JSONObject el=((JSONObject)getItem(position));

            playlistHost.rockitService.getimage(utility.get_url(el.optString("copertina", "")), v.immagine,generalActivity.mainHandler);

            v.testo.setText(el.optString("de_titolo", ""));
            int tracce=0;
            JSONArray brani=el.optJSONArray("brani");
            if (brani!=null){
                tracce=brani.length();
            }

            if (tracce==1){
                v.tracce.setText(R.string.unatraccia);
            }
            else v.tracce.setText(tracce+" "+playlistHost.getString(R.string.tracce));
        return convertView;
    }

}
