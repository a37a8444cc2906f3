/*
 * Supplies the rows of a menu list: getCount sizes it, getView builds each row, isEnabled decides
 * which rows accept taps and setSel moves the highlight. When utility.isMiami() is true, an extra
 * header row sits at adapter position 0 and every other row moves down by one, so setSel and
 * getView both subtract one to work in the same 0 to 11 numbering. In that numbering rows 5 and 11
 * use their own layouts, row 6 shows the user's name and avatar or a login entry, and rows 7 to 10
 * are greyed without an authenticated service. getView copies the service from the host activity,
 * and isEnabled reads that copy.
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

import it.rockit.android.R;
import it.rockit.android.generalActivity;
import it.rockit.android.helper.RoundedImageView;
import it.rockit.android.helper.textcustomfont;
import it.rockit.android.helper.utility;
import it.rockit.android.service;

public class menuAdapter extends BaseAdapter {
    /**
     * Host activity; supplies the inflater, the resources and the rockitService that getView
     * copies.
     */
    private generalActivity c;
    private LayoutInflater fInflater;
    private Resources res;
    /**
     * Highlighted row in the unshifted numbering; -1 can only come from setSel(0) in Miami mode
     * and marks the header row.
     */
    private int selected;
    /**
     * Only assigned in getView, so it stays null until the first row is built, and isEnabled then
     * treats the user as logged out.
     */
    private service rockitService;

    /**
     * Views of a standard cella_menu row, attached to the row with setTag.
     */
    static class ViewHolder {
        textcustomfont testo;
        RoundedImageView icona;
        View back;
        textcustomfont notificasel;
    }


    public menuAdapter(generalActivity context) {
        this.c = context;
        fInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        res = c.getResources();
        // Starts on row 0; in Miami mode this is adapter position 1, not the header.
        selected = 0;
    }

    public boolean isEnabled(int pos) {

        // The listening cell is never clickable; entries after the profile need a logged-in user
        boolean enable = true;
        // The offset makes the checks follow the header shift, and row 11 is tested first so it
        // stays enabled even though it is past 7. Example in Miami mode while logged out: pos 8
        // passes 8 >= 8 and is disabled, pos 12 matches the first branch and is enabled, pos 0
        // falls through and stays enabled.
        if (pos == 11 + (utility.isMiami() ? 1 : 0))
            enable = true;
        else if (pos == 5 + (utility.isMiami() ? 1 : 0))
            enable = false;
        else if (pos >= (7 + (utility.isMiami() ? 1 : 0)) && (pos > (6 + (utility.isMiami() ? 1 : 0)) && (rockitService == null || !rockitService.isAuth())))
            enable = false;
        return enable;
    }

    public void setSel(int sel) {
        // Takes an adapter position and stores it unshifted, e.g. setSel(3) in Miami mode gives 2,
        // the playlist row. notifyDataSetChanged then redraws the rows with the new highlight.
        selected = utility.isMiami() ? sel - 1 : sel;
        notifyDataSetChanged();
    }

    public int getCount() {
        // Twelve regular rows plus the Miami header row.
        return utility.isMiami() ? 13 : 12;
    }

    public Object getItem(int position) {
        // Rows carry no data object; callers identify them by position through getItemId.
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi;
        // Refreshed on every row so login changes show on the next redraw.
        rockitService = c.rockitService;

        if (utility.isMiami()) {
            // The header row returns early, before the shift, with its own layout and icon.
            if (position == 0) {
                vi = fInflater.inflate(R.layout.cella_menu_miami, parent, false);
                ImageView imm = (ImageView) vi.findViewById(R.id.icona);
                if (selected == -1) {
                    imm.setImageResource(R.drawable.miami_menu_sel);
                    vi.setBackgroundColor(res.getColor(R.color.menu_header));
                } else {
                    imm.setImageResource(R.drawable.miami_menu);
                    vi.setBackgroundColor(res.getColor(R.color.menu_back));
                }
                return vi;
            }
            // From here on positions match the unshifted numbering used by selected and the switch
            // below.
            position -= 1;
        }

        // Rows 5 and 11 get fixed layouts with no holder, highlight or text set here.
        if (position == 5)
            vi = fInflater.inflate(R.layout.cella_menu_ascolti, parent, false);
        else if (position == 11)
            vi = fInflater.inflate(R.layout.cella_menu_better, parent, false);
        else {
            vi = fInflater.inflate(R.layout.cella_menu, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.testo = (textcustomfont) vi.findViewById(R.id.testo);
            holder.icona = (RoundedImageView) vi.findViewById(R.id.icona);
            holder.back = vi.findViewById(R.id.background);
            holder.notificasel = (textcustomfont) vi.findViewById(R.id.notificasel2);
            vi.setTag(holder);

            // Sets the base colours; rows 7 to 10 may override the text colour further down.
            if (selected == position) {
                holder.testo.setTextColor(res.getColor(R.color.menu_sel));
                holder.back.setBackgroundColor(res.getColor(R.color.menu_header));
            } else {
                holder.testo.setTextColor(res.getColor(R.color.white));
                holder.back.setBackgroundColor(res.getColor(R.color.menu_back));
            }

            // Only the logged-in avatar is drawn rounded and cropped; rounded and the scale type
            // are set in both branches.
            if (position == 6 && rockitService != null && rockitService.isAuth()) {
                holder.icona.rounded = true;
                holder.icona.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                holder.icona.rounded = false;
                holder.icona.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            switch (position) {
                case 0:
                    if (selected == position)
                        holder.icona.setImageResource(R.drawable.menu_1sel);
                    else
                        holder.icona.setImageResource(R.drawable.menu_1);
                    holder.testo.setText(R.string.rockit);
                    break;
                case 1:
                    if (selected == position)
                        holder.icona.setImageResource(R.drawable.menu_2sel);
                    else
                        holder.icona.setImageResource(R.drawable.menu_2);
                    holder.testo.setText(R.string.compila);
                    break;
                case 2:
                    if (selected == position)
                        holder.icona.setImageResource(R.drawable.menu_3sel);
                    else
                        holder.icona.setImageResource(R.drawable.menu_3);
                    holder.testo.setText(R.string.playlist);
                    break;
                case 3:
                    if (selected == position)
                        holder.icona.setImageResource(R.drawable.menu_4sel);
                    else
                        holder.icona.setImageResource(R.drawable.menu_4);
                    holder.testo.setText(R.string.ultime);
                    break;
                case 4:
                    if (selected == position)
                        holder.icona.setImageResource(R.drawable.menu_5sel);
                    else
                        holder.icona.setImageResource(R.drawable.menu_5);
                    holder.testo.setText(R.string.cerca);
                    break;
                case 6:
                    if (rockitService != null && rockitService.isAuth()) {
                        holder.testo.setText(rockitService.get_display_name());
                        // The avatar from get_Avatar, the target view and the activity's main
                        // handler are passed to the service's getimage.
                        rockitService.getimage(rockitService.get_Avatar(), holder.icona, generalActivity.mainHandler, 60.0F);
                        // notificasel is null-checked because the row layout may lack it; the
                        // badge shows only when utility.getNot reports true.
                        if (holder.notificasel != null && utility.getNot(rockitService))
                            holder.notificasel.setVisibility(View.VISIBLE);
                        else if (holder.notificasel != null)
                            holder.notificasel.setVisibility(View.GONE);
                    } else {
                        holder.testo.setText(R.string.login);
                        holder.icona.setImageResource(R.drawable.avatar_menu);
                        if (holder.notificasel != null)
                            holder.notificasel.setVisibility(View.GONE);
                    }
                    break;
                case 7:
                    if (selected == position)
                        holder.icona.setImageResource(R.drawable.menu_7sel);
                    else
                        holder.icona.setImageResource(R.drawable.menu_7);
                    // Grey is applied after the selection colour, so a logged-out row stays grey
                    // even when selected, matching isEnabled disabling it.
                    if (rockitService == null || !rockitService.isAuth())
                        holder.testo.setTextColor(Color.argb(0xff, 0xaa, 0xaa, 0xaa));
                    holder.testo.setText(R.string.preferiti);
                    break;
                case 8:
                    // Uses the same icons as row 2.
                    if (selected == position)
                        holder.icona.setImageResource(R.drawable.menu_3sel);
                    else
                        holder.icona.setImageResource(R.drawable.menu_3);
                    if (rockitService == null || !rockitService.isAuth())
                        holder.testo.setTextColor(Color.argb(0xff, 0xaa, 0xaa, 0xaa));
                    holder.testo.setText(R.string.mieplay);
                    break;
                case 9:
                    if (selected == position)
                        holder.icona.setImageResource(R.drawable.menu_9sel);
                    else
                        holder.icona.setImageResource(R.drawable.menu_9);
                    if (rockitService == null || !rockitService.isAuth())
                        holder.testo.setTextColor(Color.argb(0xff, 0xaa, 0xaa, 0xaa));
                    holder.testo.setText(R.string.crono);
                    break;
                case 10:
                    if (selected == position)
                        holder.icona.setImageResource(R.drawable.menu_10sel);
                    else
                        holder.icona.setImageResource(R.drawable.menu_10);
                    if (rockitService == null || !rockitService.isAuth())
                        holder.testo.setTextColor(Color.argb(0xff, 0xaa, 0xaa, 0xaa));
                    holder.testo.setText(R.string.esci);
                    break;
            }
        }
        return vi;
    }
}
