/*
 * Wraps a BluetoothController created with the view. Attaching shows the adapter state as the
 * activated state. toggleBluetooth either switches the adapter directly or, from Android 12, hides
 * the panel and schedules the Bluetooth page on the handler. The public handler is created on the
 * thread that builds the view.
 */
package com.mellevex.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import app.prironix.BluetoothController;
import app.prironix.util.AnimationConfig;

public class BluetoothActionView extends ImageViewClickAnimation {
    public Handler handler = new Handler();
    private BluetoothController bluetoothController;

    public BluetoothActionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        bluetoothController = new BluetoothController(getContext());
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setActivated(bluetoothController.isBluetoothEnabled());
    }

    public boolean isBluetoothEnabled() {
        return bluetoothController.isBluetoothEnabled();
    }

    /**
     * From Android 12 the panel is hidden first and the Bluetooth page opens after the close
     * animation; nothing changed yet, so false. Below it the adapter is switched at once. The
     * switch takes effect later, so isBluetoothEnabled still reports the old state right after.
     */
    public boolean toggleBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (panel != null) panel.hideWithAnimation();
            // Clearing the handler first means quick repeated taps open the page only once.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetoothController.openBluetoothPage();
                }
            }, AnimationConfig.launchDelayMs);
            return false;
        }
        // The icon is flipped from the current state before switching, because the adapter reports
        // the change only later.
        setActivated(!bluetoothController.isBluetoothEnabled());
        bluetoothController.toggleBluetooth();
        return true;
    }
}
