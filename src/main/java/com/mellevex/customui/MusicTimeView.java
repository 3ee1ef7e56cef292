/*
 * updateTime sets the position, duration and play state and reschedules the single tick Runnable.
 * While playing, each tick recomputes the position from uptime, redraws, notifies the listener and
 * posts itself again. Detaching from the window removes any pending tick, and all of this runs on
 * the view's message queue.
 */
package com.mellevex.customui;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

/**
 * Elapsed playback time as m:ss. While playing it advances every second on its own and reports
 * each tick, so the owner can move its seek bar; it stops at the track's duration.
 */
public class MusicTimeView extends AppCompatTextView {
    public interface TimeListener {
        void onMusicTimeUpdate(long timeMs);
    }

    private TimeListener listener;
    private long positionMs;
    private long durationMs;
    /**
     * Uptime at which playback would have been at 0, so ticks follow the clock, not their count.
     */
    private long startUptime;
    private boolean playing;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            positionMs = SystemClock.uptimeMillis() - startUptime;
            // With no known duration (0 or less) there is no end, and the time keeps running until
            // updateTime stops it.
            if (durationMs > 0 && positionMs >= durationMs) {
                positionMs = durationMs;
                playing = false;
            }
            showTime();
            if (listener != null) listener.onMusicTimeUpdate(positionMs);
            // The delay lands the next tick on a whole second of playback; e.g. at 2300 ms it
            // waits 700 ms, so the display turns over at 3000.
            if (playing) postDelayed(this, 1000 - positionMs % 1000);
        }
    };

    public MusicTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMusicTimeUpdate(TimeListener listener) {
        this.listener = listener;
    }

    public void updateTime(long positionMs, long durationMs, boolean playing) {
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.playing = playing;
        startUptime = SystemClock.uptimeMillis() - positionMs;
        // Any pending tick is dropped first, so repeated updates never leave two ticks running.
        removeCallbacks(tick);
        showTime();
        if (playing) postDelayed(tick, 1000 - positionMs % 1000);
    }

    private void showTime() {
        long seconds = positionMs / 1000;
        setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
