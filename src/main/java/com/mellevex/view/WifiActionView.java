/*
 * Shows a Wi-Fi toggle whose TransitionDrawable cross-fades between off and on images as the state
 * changes. The enabled state reported to the view system comes from the controller rather than
 * from setEnabled. Before Android 10, a tap toggles Wi-Fi directly, guarded by isBusy for the
 * length of the fade. From Android 10 on, it instead hides the panel and opens the system internet
 * panel after the launch delay.
 */
package com.mellevex.view;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import app.prironix.WifiController;
import app.prironix.util.AnimationConfig;

public class WifiActionView extends ImageViewClickAnimation {
    public TransitionDrawable transitionDrawable;
    public Handler handler = new Handler();
    private WifiController wifiController;
    private boolean isBusy;
    public WifiActionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initDrawable(context);
    }

    @Override
    public boolean isEnabled() {
        return wifiController.isWifiEnabled();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A zero-length transition snaps the image to the current Wi-Fi state on attach.
        if (wifiController.isWifiEnabled()) {
            transitionDrawable.startTransition(0);
        } else transitionDrawable.resetTransition();
    }

    public final void initDrawable(Context context) {
        // The view's drawable must be a TransitionDrawable, or this cast throws.
        transitionDrawable = (TransitionDrawable) getDrawable();
        transitionDrawable.setCrossFadeEnabled(true);
        wifiController = new WifiController(getContext());
    }

    public boolean toggleWifi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (panel != null) panel.hideWithAnimation();
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wifiController.openInternetPanel();
                }
            }, AnimationConfig.launchDelayMs);
        } else {
            // A tap during the 300 ms fade is ignored and returns false.
            if (isBusy) return false;
            boolean newState = !wifiController.isWifiEnabled();
            if (newState) {
                // Enabling takes effect at once; disabling waits for the reversed fade to finish
                // before the posted Runnable turns Wi-Fi off and clears isBusy.
                transitionDrawable.startTransition(300);
                wifiController.setWifiEnabled(1);
            } else transitionDrawable.reverseTransition(300);
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!newState) wifiController.setWifiEnabled(0);
                    isBusy = false;
                }
            }, 300);
            isBusy = true;
            return true;
        }
        return false;
    }
}
