/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): an ad network is not rebuilt, every request answers no fill. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Answers no fill on the main thread, as the network does when it has no ad. */
    public void loadAd(AdRequest request) {
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
