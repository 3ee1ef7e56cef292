/*
 * Drives SettingsActivity against a running ControlCenterService under Robolectric and checks the
 * overlay handle it restyles and moves. The service is started first with a stored color and
 * alpha, then the activity is set up. Each settings change the activity makes sends a service
 * start from a worker thread; forward() picks that start up from the shadow application and feeds
 * it to the same ServiceController under a fresh start id. Handle and panel windows are looked up
 * among the views the shadow window manager holds, and drags are built as down, move and up touch
 * events.
 */
package com.mellevex.controlcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.mellevex.service.ControlCenterService;
import com.mellevex.view.ChatHeadView;
import com.mellevex.view.ColorSeekBar;
import com.mellevex.view.ControlCenterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import app.prironix.util.PrefUtil;

/** Display settings restyle and move the running handle. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<ControlCenterService> service;
    /**
     * Begins at 1 because the first startCommand uses id 1; forward pre-increments it so every
     * forwarded start gets a new id.
     */
    int startId = 1;

    /**
     * Returns the first overlay view of the given type that is currently added through the window
     * manager, so a removed window reads as null.
     */
    View window(Class<?> type) {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (type.isInstance(v)) return v;
        }
        return null;
    }

    /** Hands the start that SettingsActivity sent from its worker thread to the running service. */
    void forward() throws InterruptedException {
        Intent next = null;
        // Polls up to 500 times with 10 ms sleeps, about five seconds in all, because the start is
        // sent off the main thread and may not have been recorded yet.
        for (int i = 0; i < 500 && next == null; i++) {
            next = shadowOf(app).getNextStartedService();
            if (next == null) Thread.sleep(10);
        }
        assertNotNull(next);
        // Replays the intent on the existing controller rather than building a new service, so the
        // same instance gets the update; idling the main looper afterward runs whatever the
        // service posted.
        service.withIntent(next).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now; recycling after dispatch returns the event to the
        // pool.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void settingsRestyleTheRunningHandleAndMoveItWhileOpen() throws Exception {
        // Seeded before the service starts, so the handle and both seek bars begin from known
        // values that the later picks must differ from.
        PrefUtil.putInt("_color", 0xFF336699, app);
        PrefUtil.putInt("_alpha", 100, app);
        service = Robolectric.buildService(ControlCenterService.class,
                new Intent("com.truiton.foregroundservice.action.startforeground")).create().startCommand(0, 1);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ColorSeekBar color = activity.findViewById(R.id.seekbar_color);
        ColorSeekBar alpha = activity.findViewById(R.id.seekbar_alpha);
        assertEquals(0xFF336699, color.getColor());
        // the alpha bar shows the stored alpha: position 255 - 100
        assertEquals(100, alpha.getColor() >>> 24);

        // while the screen is open a drag moves the right-edge handle along y, kept on screen
        drag(window(ChatHeadView.class), 0, 60);
        assertEquals(60, PrefUtil.getInt("y_location", 0, app));
        // A 5000 px drag overshoots, so the stored y is clamped to half the usable height: with a
        // 1000 px screen and a 50 px status bar it would be (1000 - 50) / 2 = 475.
        drag(window(ChatHeadView.class), 0, 5000);
        int statusBar = app.getResources().getDimensionPixelSize(
                app.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        int screen = app.getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds().height();
        assertEquals((screen - statusBar) / 2, PrefUtil.getInt("y_location", 0, app));

        // Each control below changes one setting and sends its own start, which must be forwarded
        // before the next change. The click moves the handle to the bottom edge, as the gravity
        // check shows.
        activity.findViewById(R.id.bottom).performClick();
        forward();
        // Called directly with fromUser true, as the seek bar would call it during a drag.
        activity.onProgressChanged(activity.findViewById(R.id.seekbar_width), 200, true);
        forward();
        activity.onProgressChanged(activity.findViewById(R.id.seekbar_height), 10, true);
        forward();
        // A release at half the bar's width picks a new color; the assertion after the checks
        // confirms that both picked values differ from the seeds.
        touch(color, MotionEvent.ACTION_UP, color.getWidth() / 2f, 20);
        forward();
        touch(alpha, MotionEvent.ACTION_UP, alpha.getWidth() / 2f, 20);
        forward();

        ChatHeadView head = (ChatHeadView) window(ChatHeadView.class);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) head.getLayoutParams();
        View bar = head.getChildAt(0);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, p.gravity);
        // Width and bar height are the progress plus the minimum dimension, so a width progress of
        // 200 gives 200 + tab_bar_width_min pixels.
        assertEquals(200 + px(R.dimen.tab_bar_width_min), p.width);
        assertEquals(10 + px(R.dimen.tab_bar_height_min), bar.getLayoutParams().height);
        int stored = PrefUtil.getInt("_color", 0, app);
        assertEquals(color.getColor(), stored);
        assertEquals(stored, ((GradientDrawable) bar.getBackground()).getColor().getDefaultColor());
        int storedAlpha = PrefUtil.getInt("_alpha", 0, app);
        assertEquals(alpha.getColor() >>> 24, storedAlpha);
        // The window alpha is the stored 0 to 255 alpha scaled to 0 to 1; for example, 204 gives
        // 0.8.
        assertEquals(storedAlpha / 255f, p.alpha, 0.001f);
        assertTrue(storedAlpha != 100 && stored != 0xFF336699);

        // a bottom handle moves along x; once the screen is left, drags no longer move it
        drag(head, 60, 0);
        assertEquals(60, PrefUtil.getInt("x_location", 0, app));
        // Pausing leaves the settings screen, after which a drag on the handle changes neither
        // x_location nor the window's x.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        drag(head, 60, 0);
        assertEquals(60, PrefUtil.getInt("x_location", 0, app));
        assertEquals(60, p.x);
        // the drag pulled the panel out instead; let its spring settle
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(window(ControlCenterView.class));
    }

    int px(int dimen) {
        // Converts a dimension resource to whole pixels, the same way the expected handle sizes
        // are computed.
        return app.getResources().getDimensionPixelOffset(dimen);
    }

    /**
     * Always presses at (100, 300), so only dx and dy decide the displacement the handle sees.
     */
    static void drag(View head, float dx, float dy) {
        touch(head, MotionEvent.ACTION_DOWN, 100, 300);
        touch(head, MotionEvent.ACTION_MOVE, 100 + dx, 300 + dy);
        touch(head, MotionEvent.ACTION_UP, 100 + dx, 300 + dy);
    }
}
