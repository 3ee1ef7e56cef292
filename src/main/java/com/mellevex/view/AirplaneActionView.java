/*
 * Shows airplane mode as the activated state, read from the global setting each time the view is
 * attached; toggleAirplaneMode only launches the settings screen, so the state shown changes only
 * when the view is attached again.
 */
package com.mellevex.view;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

/**
 * Apps cannot switch airplane mode, so the button opens its setting screen. ControlCenterView
 * closes the panel first and calls toggleAirplaneMode once the close animation is over.
 */
public class AirplaneActionView extends ImageViewClickAnimation {
    public AirplaneActionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setActivated(Settings.Global.getInt(getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
    }

    public void toggleAirplaneMode() {
        try {
            Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            // NEW_TASK lets the screen start even when the view's context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
