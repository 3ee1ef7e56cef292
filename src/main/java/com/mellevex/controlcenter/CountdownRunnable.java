/*
 * Counts the recording countdown down once per second on a background thread, lowering the count
 * field it shares with the activity and posting a CountdownTick to the UI thread after each step.
 * The tick, not this loop, starts the recorder service when the count reaches zero.
 */
package com.mellevex.controlcenter;

import android.content.Intent;
import android.widget.TextView;

import com.mellevex.service.ScreenRecorderService;

class CountdownRunnable implements Runnable {

    final TransparentScreenRecordActivity activity;
    final TextView view;
    final int resultCode;
    final Intent data;

    CountdownRunnable(TransparentScreenRecordActivity transparentScreenRecordActivity, TextView textView, int resultCode, Intent data) {
        this.activity = transparentScreenRecordActivity;
        this.view = textView;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public void run() {
        // Example: from 3 the count becomes 2, 1 and 0 after one, two and three seconds, with a
        // tick posted after each; at 0 the loop ends.
        while (activity.count > 0) {
            try {
                Thread.sleep(1000);
                activity.count--;
                activity.runOnUiThread(new CountdownTick(this));
            } catch (InterruptedException e) {
                e.printStackTrace();
                Intent intent = new Intent(activity.getApplicationContext(), ScreenRecorderService.class);
                intent.setAction("com.serenegiant.service.ScreenRecorderService.ACTION_START");
                intent.putExtra("com.serenegiant.service.ScreenRecorderService.EXTRA_RESULT_CODE", this.resultCode);
                intent.putExtras(this.data);
                activity.startService(intent);
                activity.finish();
                return;
            }
        }
    }
}
