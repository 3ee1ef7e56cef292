/*
 * Shows an animated splash screen while a full-screen interstitial ad loads, then opens Main. A
 * background LoadTask ticks the elapsed time in 100 ms steps until the splash duration passes, or
 * stops after 1.2 s once the ad load has failed. When it ends it opens Main unless an ad has been
 * shown. The ad load callback shows the ad no sooner than 900 ms after startup, and the ad's
 * dismiss, failure and fallback paths all lead to gotoMain. The paused and gotoMainDone flags keep
 * Main from opening more than once or while the activity is in the background, and onResume
 * retries after the task has finished.
 */
package com.mellevex.controlcenter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.prironix.util.AnimationConfig;
import app.prironix.util.NativeAdUtils;
import app.prironix.util.PrefUtil;

public class SplashActivity extends AppCompatActivity {

    /**
     * Cancelled in onDestroy; the interrupt from that cancel ends the wait loop.
     */
    LoadTask loadTask;
    private boolean isPremium = false;
    /**
     * Set by the ad load failure callback and read by LoadTask to shorten the splash.
     */
    private boolean adLoadFailed = false;
    /**
     * Set by the first gotoMain call made while not paused, even if the activity is already
     * finishing, so every later call does nothing.
     */
    private boolean gotoMainDone = false;
    private InterstitialAd interstitialAd;
    // elapsed splash time in milliseconds
    private int progress = 0;
    /**
     * True between onPause and onResume; while set, a freshly loaded ad is dropped and gotoMain
     * does nothing.
     */
    private boolean paused;
    private long startTime;
    private boolean interstitialShown = false;
    /**
     * Raised to 6000 in onCreate when the stored FIRST_TIME flag is set.
     */
    public int splashDuration = 5000;
    public ImageView topImage;
    public TextView securityContentLabel;
    public View securityLabel;
    private long animDuration = 700;

    private boolean adDisplayed = false;
    private boolean taskFinished = false;

    @SuppressLint("StaticFieldLeak")
    private class LoadTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            // Example: if the ad fails at 400 ms, the left side turns false and the loop runs only
            // until progress reaches 1200, twelve sleeps in all. Without a failure it runs to
            // splashDuration, which is 50 sleeps at 5000. A failure reported after 1200 ms ends
            // the loop at its next check.
            while ((!adLoadFailed && progress < splashDuration) || progress < 1200) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt, as sent by cancel(true) in onDestroy, ends the task with no
                    // further ticks; after cancellation AsyncTask calls onCancelled rather than
                    // onPostExecute.
                    return null;
                }
                progress = progress + 100;
                publishProgress(progress);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            progress = 0;
            taskFinished = true;
            // Navigation is left to the ad callbacks only while an ad has been shown and is still
            // held; otherwise Main opens now, and gotoMainDone turns any repeat call into a no-op.
            if (isInterstitialNull() || !interstitialShown) {

                gotoMain();
            }
            super.onPostExecute(result);
        }

    }

    private boolean isInterstitialNull() {
        return interstitialAd == null;
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Cleared first so an old ad is not shown and an earlier failure does not shorten this
        // splash.
        interstitialAd = null;
        adLoadFailed = false;
        InterstitialAd.load(this,getResources().getString(R.string.admob_full),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.e("AppDebug", "load ads faild:" + adError.getMessage());
                        interstitialAd = null;
                        adLoadFailed = true;

                    }

                    @Override
                    public void onAdLoaded(final InterstitialAd interstitialAd) {
                        // An ad that arrives while the activity is in the background is discarded,
                        // not kept for later.
                        if (paused) return;
                        SplashActivity.this.interstitialAd = interstitialAd;
                        adLoadFailed = false;
                        long endTime = System.currentTimeMillis();
                        long delay = 900; // minimum time before the ad is shown
                        Log.i("AppDebug", "delay show Ads : " + (delay - (endTime - startTime)) + " load time :"
                                + (endTime - startTime));
                        // Keeps the ad from appearing sooner than 900 ms after onCreate: an ad
                        // loaded after 300 ms is shown 600 ms later, and one loaded after 1500 ms
                        // is shown at once.
                        if (endTime - startTime < delay) {
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    showInterstitialAd();
                                }
                            }, delay - (endTime - startTime));
                            Log.i("AppDebug", "delay show Ads : " + (animDuration - (endTime - startTime)));
                        } else {
                            showInterstitialAd();
                        }
                    }
                });
    }

    private void startAnimations() {
        float density = getResources().getDisplayMetrics().density;
        // 45 dp converted to pixels; on a screen with density 2.0 the labels slide up 90 px.
        int distance = (int) (45 * density);
        topImage.setAlpha(0f);
        securityLabel.setAlpha(0f);
        securityLabel.setTranslationY(50);
        securityContentLabel.setAlpha(0f);
        securityContentLabel.setTranslationY(50);
        AnimatorSet animatorSet = new AnimatorSet();
        Animator topAnimator = AnimationConfig.interpolatedAnimator(topImage, new LinearInterpolator(),
                AnimationConfig.alpha(0f, 1f));
        AnimationConfig.delay(topAnimator, 100L);
        Animator labelAnimator = AnimationConfig.together(new DecelerateInterpolator(),
                AnimationConfig.propertyAnimator(securityLabel, AnimationConfig.alpha(0f, 1f)),
                AnimationConfig.propertyAnimator(securityLabel, AnimationConfig.translationY(distance, 0f)));
        AnimationConfig.delay(labelAnimator, 200L);
        Animator contentAnimator = AnimationConfig.together(new DecelerateInterpolator(),
                AnimationConfig.propertyAnimator(securityContentLabel, AnimationConfig.alpha(0f, 1f)),
                AnimationConfig.propertyAnimator(securityContentLabel, AnimationConfig.translationY(distance, 0f)));
        AnimationConfig.delay(contentAnimator, 200L);
        // The three animators all get the same 700 ms duration and are started as one set.
        animatorSet.playTogether(
                topAnimator.setDuration(animDuration),
                labelAnimator.setDuration(animDuration),
                contentAnimator.setDuration(animDuration)
        );
        animatorSet.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Forces the light theme before super.onCreate, so the activity is created with it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        MobileAds.initialize(this);
        RequestConfiguration.Builder builder=new RequestConfiguration.Builder();
        // Marks the listed devices as test devices for ad requests made after this configuration
        // is set.
        builder.setTestDeviceIds(NativeAdUtils.testDeviceIds);
        MobileAds.setRequestConfiguration(builder.build());
        // Reference point for the 900 ms minimum delay before an ad is shown.
        startTime = System.currentTimeMillis();
        // Reading the flag and then clearing it gives the longer 6000 ms splash only while the
        // stored flag is still set.
        if (PrefUtil.getFlag(this, "FIRST_TIME")) {
            splashDuration = 6000;
        }
        PrefUtil.setFlag("FIRST_TIME", this, false);


        if (!isPremium) {
            loadInterstitialAd();
        }

        topImage = findViewById(R.id.img_top_flash);
        securityContentLabel = findViewById(R.id.lbl_scurity_content);
        securityLabel = findViewById(R.id.lbl_security);
        securityContentLabel.setVisibility(View.GONE);
        // Waits for the first draw pass so the views are laid out before they animate, then
        // removes itself so the animation starts only once; returning true lets the frame draw.
        topImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                startAnimations();
                topImage.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
        loadTask = new LoadTask();
        loadTask.execute();
    }

    @Override
    protected void onDestroy() {
        loadTask.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a resume that follows a pause retries navigation, and only after LoadTask has
        // finished, because gotoMain refused to act while paused.
        if (paused) {
            paused = false;
            if (taskFinished) gotoMain();
        }
    }

    public void gotoMain() {
        // While paused nothing happens and gotoMainDone stays false, so onResume can call again.
        if (!gotoMainDone && !paused) {
            if (!isFinishing()) {
                startActivity(new Intent(SplashActivity.this,
                        Main.class));
                // Main is started first and the splash finishes one second later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
            }
            gotoMainDone = true;

        }


    }


    public void showInterstitialAd() {
        Log.e("AppDebug", "showInterstitialAs isGotoMain:" + gotoMainDone + " isPremium:" + isPremium + " mInterstitialAd" +
                " != null && mInterstitialAd.isLoaded():");
        if (!gotoMainDone) {
            // With no ad held there is nothing to show, so Main opens directly.
            if (isPremium || interstitialAd == null) {
                gotoMain();
            } else {
                Log.e("AppDebug", "showInterstitialAs called");
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        interstitialAd = null;
                        if (!isFinishing()) {
                            gotoMain();
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        interstitialAd = null;
                        if (!isFinishing()) {
                            gotoMain();
                        }
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        adDisplayed = true;
                    }
                });
                interstitialAd.show(SplashActivity.this);
                // Tells onPostExecute to leave navigation to the callbacks below while the ad is
                // still held.
                interstitialShown = true;
                adDisplayed = false;
                final Handler handler = new Handler();
                // Fallback: 1 s after the show call, open Main unless adDisplayed was set. If a
                // callback already navigated, gotoMainDone makes this a no-op.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!adDisplayed) {
                            gotoMain();
                        }
                    }
                }, 1000);
            }
        }
    }
}
