/*
 * Runs on the UI thread for each countdown step. While the shared count is above zero it shows the
 * number with a scale-in animation. At zero it hides the counter, starts the recorder service with
 * the capture result code and data held by its CountdownRunnable, and finishes the activity.
 */
package com.mellevex.controlcenter;

import android.content.Intent;
import android.view.View;

import com.mellevex.service.ScreenRecorderService;

class CountdownTick implements Runnable {

    final CountdownRunnable runnable;

    CountdownTick(CountdownRunnable countdownRunnable) {
        this.runnable = countdownRunnable;
    }

    @Override
    public void run() {
        if (runnable.activity.count > 0) {
            runnable.view.setText("" + runnable.activity.count);
            runnable.activity.setViewScaleIn(runnable.view);
            return;
        }
        runnable.view.setVisibility(View.GONE);
        Intent intent = new Intent(runnable.activity.getApplicationContext(), ScreenRecorderService.class);
        intent.setAction("com.serenegiant.service.ScreenRecorderService.ACTION_START");
        intent.putExtra("com.serenegiant.service.ScreenRecorderService.EXTRA_RESULT_CODE", runnable.resultCode);
        intent.putExtras(runnable.data);
        runnable.activity.startService(intent);
        runnable.activity.finish();
    }
}
