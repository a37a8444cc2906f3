/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): an ad network is not rebuilt, every request answers no fill. */
package com.google.android.gms.ads;

public class AdSize {
    /** Full screen width, height chosen by the device. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
