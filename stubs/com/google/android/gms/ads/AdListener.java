// Stand-in for the Google Mobile Ads SDK, which is not served here: every ad request is answered with no fill.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
