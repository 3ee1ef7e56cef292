/*
 * Reads and flips silent mode. isSilent picks the ringer mode or the interruption filter by SDK
 * level, and toggle writes the opposite through the same API. onAttachedToWindow and toggle set
 * the activated state from that result. Without do-not-disturb access, toggle only schedules the
 * access screen and reports false.
 */
package com.mellevex.view;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import app.prironix.VolumeController;
import app.prironix.util.AnimationConfig;
import app.prironix.util.AppUtils;

/**
 * Do-not-disturb switch. Below Android 6.0, which has no do-not-disturb, it switches the ringer
 * between silent and normal.
 */
public class SilentActionView extends ImageViewClickAnimation {
    public Handler handler = new Handler();
    private NotificationManager notificationManager;
    private AudioManager audioManager;

    public SilentActionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setActivated(isSilent());
    }

    public boolean isSilent() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Vibrate does not count as silent, so a tap from vibrate goes to silent.
            return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
        }
        int filter = notificationManager.getCurrentInterruptionFilter();
        // Any filter other than ALL and UNKNOWN counts as silent, so priority-only, alarms-only
        // and total silence all show as on.
        return filter != NotificationManager.INTERRUPTION_FILTER_ALL && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
    }

    /**
     * Without notification policy access nothing changes: the access screen opens once the panel,
     * which ControlCenterView closes in that case, is gone.
     */
    public boolean toggle() {
        if (!AppUtils.hasDndAccess(getContext())) {
            // Drops an earlier pending request, so repeated taps open the access screen once.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new VolumeController(getContext()).openVolumePolicySettings();
                }
            }, AnimationConfig.launchDelayMs);
            return false;
        }
        boolean silent = !isSilent();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            audioManager.setRingerMode(silent ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_NORMAL);
        } else {
            // Turning on always picks priority-only; turning off restores ALL, whichever filter
            // was set.
            notificationManager.setInterruptionFilter(silent ? NotificationManager.INTERRUPTION_FILTER_PRIORITY : NotificationManager.INTERRUPTION_FILTER_ALL);
        }
        // Set from the intended state rather than read back.
        setActivated(silent);
        return true;
    }
}
