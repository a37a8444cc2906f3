/*
 * Fills a list with rows that miamiAdapter reads from a CSV file. A copy named miami2015.csv in
 * the app's external cache directory is used when it exists; otherwise the copy bundled in the
 * assets is read.
 */
package it.rockit.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import it.rockit.android.MainApp;
import it.rockit.android.R;
import it.rockit.android.adapter.miamiAdapter;
import it.rockit.android.diskcache.Utils;
import it.rockit.android.helper.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class miamiFragment extends generalFragment {
    public ListView list;
    public boolean isloading;
    private MainApp ac_m;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_index, container, false);
        list = (ListView) rootView.findViewById(R.id.list);
        ac_m=(MainApp)ac;
        // Built from the external cache directory returned by Utils, plus the file name.
        File f=new File(Utils.getExternalCacheDir(ac_m).getAbsolutePath()+"/miami2015.csv");

        // prefer the cached csv, fall back to the bundled asset
        try {
        if (f.exists()){
            list.setAdapter(new miamiAdapter(ac_m,new InputStreamReader(new FileInputStream(f))));
        }else{
            list.setAdapter(new miamiAdapter(ac_m,new InputStreamReader(ac_m.getAssets().open("csv/miami2015.csv"))));
        }}catch (Exception e){
            utility.err(e);
        }

        return rootView;
    }
}
