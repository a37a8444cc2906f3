/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): an ad network is not rebuilt, every request answers no fill. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner slot: it stays empty, since the stand-in network never fills it. */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        setVisibility(GONE);
    }
}
