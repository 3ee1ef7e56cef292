/*
 * Launches the action that a panel slot stands for. The view listens to its own clicks. onClick
 * closes the panel, waits AnimationConfig.launchDelayMs, then asks actionIntent for an intent
 * chosen by the view's id, or the launch intent of the packageName set through bindAction, and
 * starts it.
 */
package com.mellevex.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.mellevex.controlcenter.R;
import com.mellevex.controlcenter.TransparentActivity;
import com.mellevex.controlcenter.TransparentScreenRecordActivity;

import app.prironix.util.AnimationConfig;
import app.util.IconLoader;

/**
 * Action slot button. A tap closes the panel and, once it has gone, opens what the slot's id
 * names: screenshot, screen recording, camera, clock, calculator or system settings. The chosen-app
 * slot shows that app's icon and launches it.
 */
public class CustomActionView extends ImageViewClickAnimation implements View.OnClickListener {
    /**
     * Created on the thread that builds the view, so the delayed launch runs on that thread.
     */
    public Handler handler = new Handler();
    public String packageName;
    public int index;

    public CustomActionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    /**
     * path is the package name kept as the item's icon path; index is the slot the item fills.
     */
    public void bindAction(String path, int index) {
        this.packageName = path;
        this.index = index;
        // A null path loads no icon and leaves the current image.
        if (path != null) new IconLoader(this).execute(path);
    }

    private Intent actionIntent() {
        switch (getId()) {
            case R.id.action_screenshot:
                return new Intent(getContext(), TransparentActivity.class);
            case R.id.action_record:
                return new Intent(getContext(), TransparentScreenRecordActivity.class);
            case R.id.action_camera:
                return new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            case R.id.action_clock:
                return new Intent(AlarmClock.ACTION_SHOW_ALARMS);
            case R.id.action_calculator:
                return Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALCULATOR);
            case R.id.action_settings:
                return new Intent(Settings.ACTION_SETTINGS);
            default:
                // getLaunchIntentForPackage gives null for a package with no launcher activity;
                // the caller then starts nothing.
                return packageName == null ? null : getContext().getPackageManager().getLaunchIntentForPackage(packageName);
        }
    }

    @Override
    public void onClick(View v) {
        if (panel != null) panel.hideWithAnimation();
        // Drops any launch still pending, so several taps within the delay start only the last
        // one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A package without a launcher entry, or a device without such an app, opens
                // nothing.
                try {
                    Intent intent = actionIntent();
                    if (intent != null) {
                        // Starting an activity from a context that is not an activity requires
                        // this flag.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, AnimationConfig.launchDelayMs);
    }
}
