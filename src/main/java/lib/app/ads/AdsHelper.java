/*
 * Keeps at most one loaded interstitial in a static field shared across activities. Each call
 * shows that ad if one is ready, clears it so it is never shown twice, and starts a new load. So
 * the first call shows nothing, and each later call shows the ad from an earlier load once that
 * load has finished.
 */
package lib.app.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.mellevex.controlcenter.R;

/**
 * Full-screen ads between screens: shows the ad loaded on an earlier call, if any, and loads the
 * next one.
 */
public class AdsHelper {
    private static InterstitialAd interstitialAd;

    public static void showInterstitial(Activity activity) {
        if (interstitialAd != null) {
            interstitialAd.show(activity);
            interstitialAd = null;
        }
        InterstitialAd.load(activity.getApplicationContext(), activity.getString(R.string.admob_full),
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // A failed load leaves nothing to show on the next call.
                        interstitialAd = null;
                    }
                });
    }
}
