/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): an ad network is not rebuilt, every request answers no fill. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
