/*
 * Shows and flips auto-rotate through an AutoRotateController. Activated means rotation is locked,
 * the inverse of isAutoRotateOn. Both onAttachedToWindow and toggle set it from a fresh read of
 * the rotation mode.
 */
package com.mellevex.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import app.prironix.AutoRotateController;
import app.prironix.util.AnimationConfig;

/**
 * Rotation lock. isAutoRotateOn is true while the screen follows the device.
 */
public class RotateActionView extends ImageViewClickAnimation {
    public Handler handler = new Handler();
    private AutoRotateController rotateController;

    public RotateActionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        rotateController = new AutoRotateController(getContext());
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setActivated(!isAutoRotateOn());
    }

    public boolean isAutoRotateOn() {
        // Mode 1 means auto-rotate is on; any other value counts as locked.
        return rotateController.getRotationMode() == 1;
    }

    /**
     * Without the write-settings grant the panel is hidden and the grant screen opens after the
     * close animation; nothing changes, so false.
     */
    public boolean toggle() {
        // canWrite exists from Android 6.0 on; earlier versions have no runtime grant for system
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getContext())) {
            if (panel != null) panel.hideWithAnimation();
            // Cancels a pending request, so repeated taps open the grant screen once.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rotateController.requestWriteSettings();
                }
            }, AnimationConfig.launchDelayMs);
            return false;
        }
        rotateController.setRotationMode(isAutoRotateOn() ? 0 : 1);
        // Read back after the write, so the icon shows the mode the controller now reports.
        setActivated(!isAutoRotateOn());
        return true;
    }
}
