/*
 * Groups a semicolon-separated festival programme by day and stage and shows one day of it as a
 * list of rows. The constructor parses the reader it is given, then starts a background download;
 * when the download finishes, the cached CSV is parsed again on the main thread and the list is
 * refreshed. Row 0 is a scaled banner and row 1 is a three-day selector. Each later row is either
 * a stage header or a concert with expandable options. getCount rebuilds the sorted stage list
 * that getView indexes into, so the two share that state and getCount must run first for the
 * current day.
 */
package it.rockit.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.CalendarContract;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import it.rockit.android.R;
import it.rockit.android.diskcache.Utils;
import it.rockit.android.generalActivity;
import it.rockit.android.helper.click_opzioni;
import it.rockit.android.helper.textcustomfont;
import it.rockit.android.helper.utility;
import it.rockit.android.helper.vistaopzioni;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The field giorno selects the day on display. The field cur_open holds the list position of the
 * single concert row whose options view is expanded, or -1 when none is.
 */
public class miamiAdapter extends BaseAdapter {
    /**
     * Holds 0, 1 or 2; getdatabygiorno turns it into the date key looked up in programma.
     */
    public int giorno=0;

    private generalActivity host;
    private LayoutInflater fInflater;

    /**
     * Maps the date string from column 0 to a map from the stage key in column 4 to that stage's
     * rows, each row kept as the split CSV fields in file order.
     */
    HashMap<String, HashMap<String, ArrayList<String[]>>> programma;

    /**
     * Set together with cur_open by clic.click so that a later tap on another row can animate this
     * one closed.
     */
    public vistaopzioni cur_vistaopzioni=null;
    public int cur_open=-1;

    /**
     * One listener shared by every concert row's options view, so open/close state is tracked in
     * one place.
     */
    private clic click_f;
    public miamiAdapter(generalActivity c, InputStreamReader reader) {
        host = c;
        fInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Today's date formatted as yyyyMMdd preselects the second or third day when it equals
        // that day's key; on any other date the first day is shown.
        Calendar oggi = Calendar.getInstance(Locale.ITALY);
        SimpleDateFormat form = new SimpleDateFormat("yyyyMMdd");

        String j=form.format(oggi.getTime());
        if (j.equals("20150606")){
            giorno=1;
        }else if (j.equals("20150607")){
            giorno=2;
        }else{
            giorno=0;
        }

        click_f=new clic();
        // Passing true makes setfile start the download after parsing; the download's own call
        // passes false, so it never triggers another download.
        setfile(reader, true);
    }

    /**
     * A null reader skips parsing and keeps the current programma, but it still notifies or
     * downloads as the flag asks.
     */
    private void setfile(InputStreamReader reader, boolean download){

        if (reader!=null){
            BufferedReader st = new BufferedReader(reader);

            if (st != null){
                // Never incremented, so the COUNT log below always reports 0.
                int count=0;
                try {
                    //mappa programma
                    programma = new HashMap<String, HashMap<String, ArrayList<String[]>>>();
                    while (true) {

                        String d = st.readLine();

                        if (d == null) break;

                        // String.split drops trailing empty strings, so a line such as a;b;c;d;e;
                        // yields 5 fields and is logged and skipped by the check below.
                        String[] fields = d.split(";");

                        // Only lines with exactly 6 fields are kept; getView later reads the time
                        // from index 1, the artist from index 2 and a link from index 3.
                        if (fields.length!=6){
                            //eccezzione
                            utility.err("ERRORE CSV " + d);
                        }else{
                            //giorno
                            String data1 = fields[0];

                            if (!programma.containsKey(data1)){
                                programma.put(data1,new HashMap<String, ArrayList<String[]>>());
                            }

                            HashMap<String,ArrayList<String[]>> palchi=programma.get(data1);
                            //palco
                            String palco=fields[4];

                            if (!palchi.containsKey(palco)){
                                palchi.put(palco, new ArrayList<String[]>());
                            }

                            // Rows are appended, so a stage's concerts keep their order in the
                            // file; the two put calls below store the same map objects again.
                            ArrayList<String[]> concerti=palchi.get(palco);
                            concerti.add(fields);


                            palchi.put(palco, concerti);
                            programma.put(data1,palchi);
                        }

                    }

                } catch (Exception x) {
                    // Parse errors are only logged; whatever was added to programma before the
                    // failure stays in place.
                    utility.err(x);
                }

                utility.info("COUNT " + count);


            }

            // The reader is closed here whether or not parsing succeeded.
            try {
                reader.close();
            }
            catch (Exception e){
                utility.err(e);
            }
        }

        // The download thread posts the false call to the handler, so the list is notified in the
        // same step that replaces programma.
        if (!download)notifyDataSetChanged();
        else downloadfile();

    }

    /**
     * Saves the CSV into the external cache on a background thread. In finally it always has the
     * cache file reparsed on the main thread, so a failed download falls back to whatever file is
     * already there. If no file exists, the open throws and is only logged, so the earlier data stays.
     */
    private void downloadfile(){
        // Network and file I/O run off the main thread; only the reparse is posted back through
        // mainHandler.
        new Thread(new Runnable() {
            public void run() {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(utility.baseurl_ssl + "miami/2015/miami2015.csv");

                    utility.info("DOWNLOAD " + url.toString());

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // Connecting and each read give up after 10 seconds, and the error lands in
                    // the catch below.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setInstanceFollowRedirects(true);
                    connection.setAllowUserInteraction(false);
                    connection.setDefaultUseCaches(false);
                    connection.setUseCaches(true);
                    connection.setDoInput(true);
                    connection.setDoOutput(false);

                    connection.connect();

                    input = connection.getInputStream();

                    // written beside the cache file and put in its place only once complete
                    File f=new File(Utils.getExternalCacheDir(host).getAbsolutePath() + "/miami2015.csv.part");

                    output = new FileOutputStream(f);

                    // Copies the response in 1024-byte chunks until read returns -1 at end of
                    // stream.
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    // The rename happens only after a full, flushed write, so a download that
                    // fails midway leaves the previous cache file in place.
                    f.renameTo(new File(Utils.getExternalCacheDir(host).getAbsolutePath() + "/miami2015.csv"));

                }catch (Exception e){
                    utility.err(e);
                }
                finally {
                    try {
                        if (input != null) input.close();
                        if (output != null) output.close();
                        if (connection != null) connection.disconnect();

                        // Opens the cache file even after a failed download, so the last saved
                        // copy is shown.
                        final InputStreamReader cached = new InputStreamReader(new FileInputStream(Utils.getExternalCacheDir(host).getAbsolutePath() + "/miami2015.csv"));
                        // setfile(cached, false) runs on the main thread, where changing programma
                        // and calling notifyDataSetChanged belong.
                        generalActivity.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setfile(cached, false);
                            }
                        });

                    } catch (Exception e) {
                        utility.err(e);
                    }
                }
            }
        }).start();
    }

    @Override
    public int getCount() {
        // Two fixed rows (banner and day selector) plus, for each stage of the day, one header row
        // and one row per concert.
        int tot=0;
        if (programma==null){
            // Before any data has been parsed the count is 3.
            tot=3;
        }else{
            tot=2;

            HashMap<String,ArrayList<String[]>> date=programma.get(getdatabygiorno());
            if (date!=null) {
                for (String palchi : date.keySet()) {
                    final ArrayList<String[]> concerti = date.get(palchi);

                    // Example: stages with 3 and 2 concerts give 2 + (3+1) + (2+1) = 9 rows.
                    tot += concerti.size() + 1;
                }
                // Rebuilt on every count for the current day; getView reads stage order and names
                // from this list, so it has to match the map that was just counted.
                palchik = new ArrayList<String>(date.keySet());

                // PERTINI first, TORCIDA last, the other stages in between
                Collections.sort(palchik, new Comparator<String>() {
                    public int compare(String s1, String s2) {
                        int rit = 0;
                        if (!s2.equals("PERTINI")) {
                            if (s2.equals("TORCIDA")) {
                                rit = -1;
                            } else if (s1.equals("PERTINI")) {
                                rit = -1;
                            } else if (s1.equals("TORCIDA")) {
                                rit = 1;
                            } else {
                                rit = 0;
                            }
                        }
                        else{
                            rit=1;
                        }
                        return rit;
                    }
                });
            }
        }

        return tot;
    }

    @Override
    public Object getItem(int position) {
        // Rows have no backing item object; getView reads programma directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Stage keys of the current day in display order, filled only by getCount when data for that
     * day exists.
     */
    private List<String> palchik;

    class ViewHolder_giorni{
        textcustomfont giorno1;
        textcustomfont giorno2;
        textcustomfont giorno3;
    }

    /**
     * Cached child views of a stage header row, stored as the row's tag so recycled views skip
     * findViewById.
     */
    static class ViewHolder_palco{
        textcustomfont palco;
    }
  /**
   * Cached child views of a concert row. The flags toccato and rilasciato are set by the row's
   * gesture listener and cleared by its touch listener.
   */
  static class ViewHolder_concerto {
      textcustomfont ora;
      textcustomfont artista;

      vistaopzioni opzioni;

      public ImageButton opzione_scheda;
      public ImageButton opzione_calendario;


      RelativeLayout top;
      RelativeLayout bottom;

      protected boolean toccato;
      protected boolean rilasciato;

      public int index;
    }

    /**
     * Matches the key upper-cased with the Italian locale against the two named stages; any other
     * key gets the third label.
     */
    private String getpalco(String palco){
        return palco.toUpperCase(Locale.ITALY).equals("PERTINI") ? "PALCO SANDRO PERTINI" : palco.toUpperCase(Locale.ITALY).equals("TORCIDA") ? "PALCO WIND" : "LA COLLINETTA DI JACK";
    }

    /**
     * Any giorno outside 0 to 2 falls back to the first day's key.
     */
    private String getdatabygiorno(){
        String data="";
        switch (giorno){
            case 0:
                data="20150605";
                break;
            case 1:
                data="20150606";
                break;
            case 2:
                data="20150607";
                break;
            default:
                data="20150605";
                break;
        }

        return data;
    }

    @Override
    public View getView(int position1, View convertView, ViewGroup parent) {
        if (position1==0) {
            // Reuses a recycled view only when its tag is the string header, so the bitmap size is
            // measured only when a header view is inflated.
            if (convertView==null || convertView.getTag()==null || !convertView.getTag().equals("header")) {
                convertView = fInflater.inflate(R.layout.cella_miami_header, parent, false);

                Drawable drawable = host.getResources().getDrawable(R.drawable.miami2015);
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

                int w=bitmap.getWidth();
                int h=bitmap.getHeight();

                Display display = host.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int wc=size.x;

                // Keeps the banner's aspect ratio at full screen width; for example, a 1000x400
                // bitmap on a 720-pixel-wide screen gives 720*400/1000 = 288 pixels high, rounded
                // down by integer division.
                int hc=h*wc/w;

                ViewGroup.LayoutParams li=convertView.getLayoutParams();
                li.height=hc;
                convertView.setLayoutParams(li);
                convertView.setTag("header");

            }

        }else if (position1==1){
            ViewHolder_giorni v=null;
            // A view tagged with another holder type, or with the string header, is inflated
            // afresh. The string tag set next is replaced by the holder before the method returns.
            if (convertView==null || convertView.getTag()==null || !convertView.getTag().getClass().equals(ViewHolder_giorni.class)) {
                convertView = fInflater.inflate(R.layout.cella_miami_giorni, parent, false);
                convertView.setTag("giorni");

                v=new ViewHolder_giorni();

                v.giorno1=(textcustomfont)convertView.findViewById(R.id.giorno1);
                v.giorno2=(textcustomfont)convertView.findViewById(R.id.giorno2);
                v.giorno3=(textcustomfont)convertView.findViewById(R.id.giorno3);

                convertView.setTag(v);
            }else{
                v=(ViewHolder_giorni)convertView.getTag();
            }

            // All three buttons are reset to the unselected look first, because a recycled view
            // still shows the previous selection.
            v.giorno1.setTextColor(host.getResources().getColor(android.R.color.black));
            v.giorno2.setTextColor(host.getResources().getColor(android.R.color.black));
            v.giorno3.setTextColor(host.getResources().getColor(android.R.color.black));

            v.giorno1.setBackgroundDrawable(host.getResources().getDrawable(R.drawable.miami_giorni));
            v.giorno2.setBackgroundDrawable(host.getResources().getDrawable(R.drawable.miami_giorni));
            v.giorno3.setBackgroundDrawable(host.getResources().getDrawable(R.drawable.miami_giorni));


            v.giorno1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switching day closes any expanded row and refreshes, which makes getCount
                    // rebuild palchik for the new day before rows are drawn.
                    giorno=0;
                    cur_open=-1;
                    notifyDataSetChanged();
                }
            });

            v.giorno2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    giorno=1;
                    cur_open=-1;
                    notifyDataSetChanged();
                }
            });


            v.giorno3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    giorno=2;
                    cur_open=-1;
                    notifyDataSetChanged();
                }
            });


            switch (giorno){
                case 0:
                    v.giorno1.setTextColor(host.getResources().getColor(android.R.color.white));
                    v.giorno1.setBackgroundDrawable(host.getResources().getDrawable(R.drawable.miami_giorni_sel));
                    break;
                case 1:
                    v.giorno2.setTextColor(host.getResources().getColor(android.R.color.white));
                    v.giorno2.setBackgroundDrawable(host.getResources().getDrawable(R.drawable.miami_giorni_sel));
                    break;
                case 2:
                    v.giorno3.setTextColor(host.getResources().getColor(android.R.color.white));
                    v.giorno3.setBackgroundDrawable(host.getResources().getDrawable(R.drawable.miami_giorni_sel));
                    break;
            }

        }else {

            // Drops the two fixed rows so position counts from the first stage header.
            int position=position1-2;


            HashMap<String,ArrayList<String[]>> palchi=programma.get(getdatabygiorno());
            int i=0;
            final int max=palchik.size();
            // find the stage the row belongs to; position becomes the offset inside it (0 = stage header)
            for (i=0; i<max; i++){
                // Example with stages of 3 and 2 concerts: position1 7 gives position 5; the first
                // stage does not hold it (3 < 5), so position becomes 5 - 4 = 1 and the loop stops
                // at i = 1, the first concert of the second stage.
                final ArrayList<String[]> con= palchi.get(palchik.get(i));
                final int c=con.size();
                if (c>=position)break;
                position=position-(c+1);
            }


            // Offset 0 inside a stage is its header row; offset n is the stage's concert at index
            // n - 1.
            if (position==0){
                //palco
                ViewHolder_palco f=null;
                if (convertView==null || convertView.getTag()==null || !convertView.getTag().getClass().equals(ViewHolder_palco.class)) {
                    convertView = fInflater.inflate(R.layout.cella_miami_palco, parent, false);
                    f = new ViewHolder_palco();

                    f.palco =  (textcustomfont) convertView.findViewById(R.id.palco);

                    convertView.setTag(f);
                }
                else{
                    f = (ViewHolder_palco)convertView.getTag();
                }

                f.palco.setText(getpalco(palchik.get(i)));

            }else{
                ArrayList<String[]> con= palchi.get(palchik.get(i));

                final String[] field = con.get(position-1);

                final ViewHolder_concerto f;
                if (convertView==null || convertView.getTag()==null || !convertView.getTag().getClass().equals(ViewHolder_concerto.class)) {
                    convertView = fInflater.inflate(R.layout.cella_miami_concerto, parent, false);
                    f = new ViewHolder_concerto();

                    f.opzioni = (vistaopzioni) convertView.findViewById(R.id.cellaopzioni);
                    // Builds the expandable top and bottom layouts inside the options view and
                    // links its clicks to the shared clic listener.
                    f.opzioni.addViste(host, R.layout.cella_miami_concerto_bottom, R.layout.cella_miami_concerto_top, R.id.opz, 125, click_f);

                    f.ora = (textcustomfont) convertView.findViewById(R.id.ora);
                    f.artista =  (textcustomfont) convertView.findViewById(R.id.artista);
                    f.top =  (RelativeLayout) convertView.findViewById(R.id.top);
                    f.bottom =  (RelativeLayout) convertView.findViewById(R.id.bottom);
                    f.opzione_scheda =  (ImageButton) convertView.findViewById(R.id.opzione_scheda);
                    f.opzione_calendario =  (ImageButton) convertView.findViewById(R.id.opzione_calendario);


                    convertView.setTag(f);
                }
                else{
                    f = (ViewHolder_concerto)convertView.getTag();
                }


                f.ora.setText(field[1]);
                f.artista.setText(field[2]);

                // The info button shows only when the link column is longer than 4 characters.
                if ( field[3].length() > 4 ) {
                    f.opzione_scheda.setVisibility(View.VISIBLE);
                }
                else {
                    f.opzione_scheda.setVisibility(View.GONE);
                }

                final String url =  field[3];
                // Copied into a final local so the calendar listener can look up the stage label
                // when it is clicked.
                final int indicepalco=i;

                f.opzione_calendario.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(Intent.ACTION_INSERT);
                        intent.setType("vnd.android.cursor.item/event");

                        // Column 0 plus the time is parsed as yyyyMMdd HH:mm; if that fails, the
                        // HH.mm form is tried, and if both fail Start keeps the current time.
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm", Locale.ITALIAN);
                        Date Start=new Date();

                        try {

                            Start = format.parse(field[0] + " " + field[1]);
                        }
                        catch (Exception e){
                            utility.err(e);
                            SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd HH.mm", Locale.ITALIAN);
                            try {
                                Start = format1.parse(field[0] + " " + field[1]);
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                            }
                        }

                        // Example: a row dated for one day with time 01:30 gets its begin moved to
                        // 01:30 of the following date.
                        Calendar s = Calendar.getInstance();
                        s.setTime(Start);

                        int ho=s.get(Calendar.HOUR_OF_DAY);

                        // concerts after midnight belong to the next calendar day
                        if (ho>=0&&ho<9) s.add(Calendar.DAY_OF_MONTH,1);

                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, s.getTimeInMillis());
                        // The event ends one hour (3600000 ms) after it begins.
                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, s.getTimeInMillis() + 3600000);
                        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
                        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, "MAGNOLIA - " + getpalco(palchik.get(indicepalco)));
                        intent.putExtra(CalendarContract.Events.TITLE, "MI AMI - " + field[2]);
                        host.startActivity(intent);

                    }
                });

                f.opzione_scheda.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Empty or null links do nothing; errors from opening the link are only
                        // logged.
                        if ( url != null && url.length() > 0 ) {
                            try {
                                utility.openlink(host, url);
                            }
                            catch (Exception e){
                                utility.err(e);
                            }
                        }

                    }});


                // Uses the absolute list position, the same value stored in cur_open, so clic can
                // tell rows apart.
                f.opzioni.setIndex(position1);


                final int pp=position1;
                // A new detector and listener pair is made on every bind, capturing this row's
                // position pp and holder f.
                final GestureDetector j=new GestureDetector(host, new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e)
                    {
                        utility.info("ondown");
                        return true; // must be true to receive the following events
                    }

                    @Override
                    public void onShowPress(MotionEvent e)
                    {
                        // Each callback ignores touches on the row that is currently expanded.
                        if (cur_open!=pp) {
                            utility.info("toccato show");
                            f.toccato=true;
                            f.rilasciato=false;
                        }
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e)
                    {
                        if (cur_open!=pp) {

                            utility.info("rilasciato up");
                            f.rilasciato=true;
                            f.toccato=true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
                    {
                        utility.info("onScroll");
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e)
                    {
                        if (cur_open!=pp) {
                            utility.info("rilasciato");
                            f.rilasciato=true;
                        }
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                           float velocityY)
                    {
                        utility.info("onFling");
                        return false;
                    }

                });

                // Replaces any touch listener from an earlier bind of this recycled view.
                convertView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View d, MotionEvent event) {
                        boolean ritorno=false;
                        // On the expanded row the event is never consumed, so it passes on to the
                        // row's own views.
                        if (cur_open!=pp) {
                            if (j.onTouchEvent(event)){
                                ritorno=true;
                            }
                            else{

                                // Once a press has been both shown and released, and the detector
                                // did not consume the event, both flags are cleared for the next
                                // gesture.
                                if (f.rilasciato && f.toccato) {
                                    f.toccato=false;
                                    f.rilasciato=false;
                                }

                            }

                        }
                        return ritorno;
                    }
                });

                // Recycled views are opened or closed from cur_open, so the expanded state follows
                // the position, not the view object.
                if (cur_open==position1){
                    f.opzioni.apri();
                }
                else{
                    f.opzioni.chiudi();
                }

                f.index=position1;
            }
        }

        return convertView;
    }

    /**
     * Keeps at most one options view expanded across the list; a row's options call click when
     * opening and endClose when a close finishes.
     */
    public class clic implements click_opzioni{
        @Override
        public void click(int i,vistaopzioni l) {
            if (cur_vistaopzioni==null){
                utility.info("HKJHKJKJ");
            }
            if (cur_vistaopzioni!= null && cur_vistaopzioni.aperto){
                utility.info("HKJHKJKJ2 " + cur_vistaopzioni.aperto);

            }
            if (i!= cur_open){
                utility.info("HKJHKJKJ4 " + cur_open);
            }

            // Animates the previously expanded row closed only when another row is being opened;
            // its endClose then leaves cur_open alone because the number no longer matches.
            if (cur_vistaopzioni!=null && cur_vistaopzioni.aperto && i!= cur_open ){
                cur_vistaopzioni.chiudi_anim();
            }

            // The tapped row becomes the open one even when no previous row was open.
            cur_open=i;
            cur_vistaopzioni=l;
        }

        @Override
        public void endClose(int i) {

            // Clears the open state only if the row that finished closing is still the one
            // recorded.
            if (i==cur_open) {

                cur_open = -1;
                cur_vistaopzioni = null;


            }

            // Refreshes in every case so rebound rows pick up the current open state.
            notifyDataSetChanged();

        }
    }

}
