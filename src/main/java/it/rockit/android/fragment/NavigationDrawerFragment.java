/*
 * A drawer list that maps list positions to MainApp rows. With the festival header shown
 * (isMiami), position 0 is the header and row = position − 1, and setSel adds the one back. Clicks
 * go to MainApp.showrow, which in turn calls setSel.
 */
package it.rockit.android.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import it.rockit.android.MainApp;
import it.rockit.android.adapter.menuAdapter;
import it.rockit.android.helper.utility;

/**
 * The drawer's list of menuAdapter rows. Rows are numbered as in menuAdapter without the festival
 * header, which is -1.
 */
public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {
    public ListView list;
    public menuAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        adapter = new menuAdapter((MainApp) getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Disabled positions are ignored. Example: position 1 becomes row 0, and position 0
        // becomes row -1, the festival screen.
        if (adapter.isEnabled(position))
            selectItem(utility.isMiami() ? position - 1 : position);
    }

    public void selectItem(int row) {
        ((MainApp) getActivity()).showrow(row);
    }

    /**
     * Highlights the row shown.
     */
    public void setSel(int row) {
        if (adapter != null)
            adapter.setSel(utility.isMiami() ? row + 1 : row);
    }

    public void refresh() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
