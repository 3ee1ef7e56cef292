/*
 * Starts or stops screen recording from a transparent activity. A launch that carries an action
 * extra, or one made while ScreenRecorderService is running, only sends the stop action to that
 * service. Otherwise it gathers microphone and storage permission through BaseRecordActivity and
 * asks for screen-capture consent with code 10054. On approval it shows a 3-2-1 counter driven by
 * CountdownRunnable and CountdownTick, which start the service with the capture result and close
 * the activity.
 */
package com.mellevex.controlcenter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mellevex.service.ScreenRecorderService;

import app.prironix.util.AppUtils;

public class TransparentScreenRecordActivity extends BaseRecordActivity {

    MediaProjectionManager mMediaProjectionManager;
    /**
     * Seconds left in the countdown; CountdownRunnable lowers it on its own thread and
     * CountdownTick reads it on the UI thread. It starts at 3 to match the text set when the
     * countdown begins.
     */
    int count = 3;

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused consent or any other request code ends the activity.
        if (requestCode == 10054 && resultCode == RESULT_OK) {
            final TextView view = findViewById(R.id.txtCounter);
            view.setVisibility(View.VISIBLE);
            view.setText("3");
            setViewScaleIn(view);
            new Thread(new CountdownRunnable(this, view, resultCode, data)).start();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back only works while a permission is still missing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                        .PERMISSION_GRANTED) {
            // With both permissions granted, back presses are ignored; && binds tighter than ||,
            // so the storage check applies on every API level and the audio check only from API
            // 23.
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyLanguage(this);
        setContentView(R.layout.activity_transparent);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        // A running recorder or an action extra turns this launch into a stop request; the extra's
        // value is not inspected.
        boolean isServiceRunning = AppUtils.isServiceRunning(ScreenRecorderService.class, this);
        String stopAction = (getIntent() != null) ? getIntent().getStringExtra("action") : null;
        if (stopAction != null || isServiceRunning) {
            Intent intent = new Intent(this, ScreenRecorderService.class);
            intent.setAction("com.serenegiant.service.ScreenRecorderService.ACTION_STOP");
            startService(intent);
            finish();
            return;
        }
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context
                .MEDIA_PROJECTION_SERVICE);
        // Requests whatever is missing; the check below then decides whether to wait for
        // onRequestPermissionsResult or go straight to the capture prompt.
        requestCapturePermissions();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                        .PERMISSION_GRANTED) {
            return;
        }
        try {
            // Any failure to start the consent prompt closes the activity.
            startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), 10054);
        } catch (Throwable th) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 123 matches the code used by requestCapturePermissions; requiring matching array lengths
        // with at least one entry rules out an interrupted request, which the system reports with
        // empty arrays.
        if (requestCode == 123 && grantResults.length > 0 && grantResults.length == permissions.length) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager
                            .PERMISSION_GRANTED) {
                try {
                    startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), 10054);
                } catch (Throwable th) {
                    finish();
                }
                return;
            }
            // When some permission was denied for good the settings dialog is already up, so the
            // activity stays open and one of the dialog's buttons finishes it.
            if (permissionDialog != null && permissionDialog.isShowing()) {
                return;
            }
        }
        finish();
    }

    public void setViewScaleIn(final View view) {
        view.setVisibility(View.VISIBLE);

        // Grows the view from 30% to full size about its center over 800 ms; fillAfter holds the
        // final size until the end listener clears the animation.
        ScaleAnimation scaleInAnimation = new ScaleAnimation(0.3f, 1f, 0.3f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleInAnimation.setDuration(800);
        scaleInAnimation.setFillAfter(true);
        scaleInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(scaleInAnimation);
        view.setFocusable(true);
        view.setClickable(true);

    }
}
