/*
 * Base fragment that stores the host activity as a generalActivity in ac during onCreate, so
 * subclasses can use it from onCreateView on.
 */
package it.rockit.android.fragment;

import android.app.Fragment;
import android.os.Bundle;

import it.rockit.android.generalActivity;

public class generalFragment extends Fragment {
    protected generalActivity ac;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ac=(generalActivity)getActivity();
    }
}
