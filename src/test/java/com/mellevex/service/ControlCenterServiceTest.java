/*
 * Exercises ControlCenterService on a 360 by 1000 dp screen. Starting it with a stored edge posts
 * a notification and adds a styled handle window. Dragging that handle pulls out a
 * ControlCenterView panel, which opens or slides back depending on where the finger is released,
 * and back, taps and swipes close it. start() reuses one ServiceController, so repeated starts
 * reach the same service. touch() and pull() advance the main looper after each event so
 * animations run. The gravity checks show edges 0 to 3 as top, left, right and bottom.
 */
package com.mellevex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mellevex.controlcenter.R;
import com.mellevex.controlcenter.SplashActivity;
import com.mellevex.view.ChatHeadView;
import com.mellevex.view.ControlCenterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import app.prironix.util.PrefUtil;

/** The service's handle, and the panel that a drag on it pulls out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ControlCenterServiceTest {
    static final String ACTION = "com.truiton.foregroundservice.action.";
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<ControlCenterService> controller;
    /**
     * Pre-incremented before each start, so the first start uses id 1 and every later start gets a
     * new id.
     */
    int startId;
    /**
     * Wall-clock time of the last press, read by pull to space presses apart.
     */
    long lastPress;

    /** Stores the edge and sends the start action, as Main's switch and SettingsActivity do. */
    ControlCenterService start(int edge, String action) {
        PrefUtil.putInt("postion_chathead", edge, app);
        Intent intent = new Intent(app, ControlCenterService.class).setAction(ACTION + action);
        // Built and created once per test; later calls only send a new start command to the same
        // service.
        if (controller == null) controller = Robolectric.buildService(ControlCenterService.class, intent).create();
        controller.withIntent(intent).startCommand(0, ++startId);
        // idle(0) runs what is already due on the main looper without advancing its clock.
        idle(0);
        return controller.get();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    <T> T find(Class<T> type) {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (type.isInstance(v)) return type.cast(v);
        }
        return null;
    }

    /** Sends one event, then lets a few frames pass, as a finger does. */
    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        // With 50 ms per event, a down, two moves and an up span 200 ms of looper time before
        // pull's final wait.
        idle(50);
    }

    /**
     * Presses the handle at from, drags to the far point and lets go at release. The service
     * ignores a press within 500 ms of wall-clock time after the last one it took.
     */
    ControlCenterView pull(float[] from, float[] far, float[] release) throws InterruptedException {
        // Sleeps until 510 ms after the previous press, 10 ms past the guard; if the last press
        // was 200 ms ago, it sleeps 310 ms.
        Thread.sleep(Math.max(0, lastPress + 510 - System.currentTimeMillis()));
        lastPress = System.currentTimeMillis();
        ChatHeadView head = find(ChatHeadView.class);
        touch(head, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // Looked up right after the down, because the press adds the panel; it is returned even if
        // it later detaches.
        ControlCenterView panel = find(ControlCenterView.class);
        // A midpoint move comes before the farthest point, so the drag passes through an
        // intermediate position.
        touch(head, MotionEvent.ACTION_MOVE, (from[0] + far[0]) / 2, (from[1] + far[1]) / 2);
        touch(head, MotionEvent.ACTION_MOVE, far[0], far[1]);
        touch(head, MotionEvent.ACTION_UP, release[0], release[1]);
        // One second lets the open or slide-out spring finish.
        idle(1000);
        return panel;
    }

    static float[] at(float x, float y) {
        return new float[]{x, y};
    }

    @Test
    public void startPostsNotificationAndAddsStyledHandleAndStopRemovesThem() throws Exception {
        PrefUtil.putInt("_width", 300, app);
        PrefUtil.putInt("_height", 20, app);
        PrefUtil.putInt("_color", 0xFF112233, app);
        PrefUtil.putInt("_alpha", 204, app);
        PrefUtil.putInt("y_location", 150, app);
        // Edge 1 is the left side.
        ControlCenterService service = start(1, "startforeground");

        Notification n = shadowOf(service).getLastForegroundNotification();
        // Tapping the notification reopens SplashActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());

        ChatHeadView head = find(ChatHeadView.class);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) head.getLayoutParams();
        // On a side edge the handle runs vertically, so the stored width sets the window height
        // and the stored height sets the bar width.
        assertEquals(300, p.height);
        assertEquals(Gravity.LEFT | Gravity.CENTER_VERTICAL, p.gravity);
        // The stored alpha 204 scaled to 0 to 1 is 204 / 255 = 0.8.
        assertEquals(0.8f, p.alpha, 0.001f);
        assertEquals(150, p.y);
        View bar = head.getChildAt(0);
        assertEquals(20, bar.getLayoutParams().width);
        assertEquals(Gravity.LEFT, ((FrameLayout.LayoutParams) bar.getLayoutParams()).gravity);
        assertEquals(0xFF112233, ((GradientDrawable) bar.getBackground()).getColor().getDefaultColor());

        // the icon loaded off the main thread is added to the notification once it is ready
        for (int i = 0; i < 100 && shadowOf(service).getLastForegroundNotification().getLargeIcon() == null; i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertNotNull(shadowOf(service).getLastForegroundNotification().getLargeIcon());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // The stop action removes the notification and stops the service itself; the handle window
        // is gone only after destroy.
        start(1, "stopforeground");
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertNull(find(ChatHeadView.class));
    }

    @Test
    public void dragOnHandleFollowsAndSpringsOpenBackClosesLayersShortPullSlidesOut() throws Exception {
        start(2, "startforeground");
        ChatHeadView head = find(ChatHeadView.class);
        // Recorded, so a later pull in this test waits out the interval after this press.
        lastPress = System.currentTimeMillis();
        // The press sits near the right edge, where edge 2 places the handle; moving left to x 40
        // should carry the panel with the finger.
        touch(head, MotionEvent.ACTION_DOWN, 355, 200);
        ControlCenterView panel = find(ControlCenterView.class);
        touch(head, MotionEvent.ACTION_MOVE, 200, 200);
        touch(head, MotionEvent.ACTION_MOVE, 40, 200);
        // The panel's layout follows the finger, offset by horizontalPadding.
        assertEquals(40 - panel.horizontalPadding, panel.mainLayout.getX(), 0.5f);
        // Released exactly minDistance back from the farthest point, which still counts as within
        // reach, so the panel springs to x 0.
        touch(head, MotionEvent.ACTION_UP, 40 + panel.minDistance, 200);
        idle(1500);
        assertSame(panel, find(ControlCenterView.class));
        assertEquals(0, panel.mainLayout.getX(), 0.5f);

        // action_time_out hides the main layout; the first back brings it back, and only the
        // second back removes the panel.
        panel.findViewById(R.id.action_time_out).performClick();
        assertEquals(View.GONE, panel.mainLayout.getVisibility());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        panel.dispatchKeyEvent(back);
        idle(1000);
        assertEquals(View.VISIBLE, panel.mainLayout.getVisibility());
        assertSame(panel, find(ControlCenterView.class));
        panel.dispatchKeyEvent(back);
        idle(1000);
        assertNull(find(ControlCenterView.class));

        // Released minDistance + 1 from the farthest point at x 40, one pixel too far, so the
        // panel slides out and detaches.
        panel = pull(at(355, 200), at(40, 200), at(41 + panel.minDistance, 200));
        assertTrue(panel != null && !panel.isAttachedToWindow());
        assertNull(find(ControlCenterView.class));
    }

    @Test
    public void eachEdgeGetsItsLayoutSizeGravityAndRestoredAxis() {
        PrefUtil.putInt("_width", 200, app);
        PrefUtil.putInt("_height", 10, app);
        PrefUtil.putInt("x_location", 30, app);
        PrefUtil.putInt("y_location", 40, app);
        // The measured touch area along the edge is the handle length of 200 plus
        // action_view_size.
        int touchArea = 200 + app.getResources().getDimensionPixelOffset(R.dimen.action_view_size);
        int[] edges = {0, 2, 3};
        int[] gravities = {Gravity.TOP, Gravity.RIGHT, Gravity.BOTTOM};
        int[] along = {Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL, Gravity.CENTER_HORIZONTAL};
        for (int i = 0; i < 3; i++) {
            start(edges[i], "startforeground");
            ChatHeadView head = find(ChatHeadView.class);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) head.getLayoutParams();
            FrameLayout.LayoutParams bar = (FrameLayout.LayoutParams) head.getChildAt(0).getLayoutParams();
            assertEquals(gravities[i] | along[i], p.gravity);
            assertEquals(gravities[i], bar.gravity);
            // Only the right edge is a side edge here. For it the length maps to height and y is
            // restored; for top and bottom the length maps to width and x is restored.
            boolean side = edges[i] == 2;
            assertEquals(200, side ? p.height : p.width);
            assertEquals(10, side ? bar.width : bar.height);
            // Only the axis along the edge keeps its stored location; the other axis is 0.
            assertEquals(side ? 0 : 30, p.x);
            assertEquals(side ? 40 : 0, p.y);
            assertEquals(touchArea, side ? head.getMeasuredHeight() : head.getMeasuredWidth());
        }
    }

    @Test
    public void releaseWithinMinDistanceOfTheFarthestPointOpensFartherCloses() throws Exception {
        int d = app.getResources().getDimensionPixelSize(R.dimen.min_distance);
        int[] edges = {0, 1, 3};
        // Start points sit near the top, left and bottom edges of the 360 by 1000 screen, each
        // pulling inward to its farthest point.
        float[][] from = {at(180, 5), at(5, 500), at(180, 995)};
        float[][] far = {at(180, 900), at(300, 500), at(180, 450)};
        float[][] step = {at(0, -1), at(-1, 0), at(0, 1)};
        for (int i = 0; i < 3; i++) {
            start(edges[i], "startforeground");
            // open is the farthest point moved d back toward the edge; for the top edge with a d
            // of 20 px, far y 900 gives a release at y 880.
            float[] open = at(far[i][0] + step[i][0] * d, far[i][1] + step[i][1] * d);
            ControlCenterView panel = pull(from[i], far[i], open);
            assertSame(panel, find(ControlCenterView.class));
            // A left panel opens horizontally to x 0, while top and bottom panels open with the
            // layout's bottom at the screen's height.
            if (edges[i] == 1) {
                assertEquals(0, panel.mainLayout.getX(), 0.5f);
            } else {
                assertEquals(panel.screenHeight - panel.mainLayout.getHeight(), panel.mainLayout.getY(), 0.5f);
            }
            panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            idle(1000);
            assertNull(find(ControlCenterView.class));
            // One pixel beyond d from the farthest point: no panel is left.
            pull(from[i], far[i], at(open[0] + step[i][0], open[1] + step[i][1]));
            assertNull(find(ControlCenterView.class));
        }
    }

    @Test
    public void tapOnPanelKeepsItTapAboveItAndSwipeCloseIt() throws Exception {
        start(2, "startforeground");
        // Released at the farthest point itself, so the panel opens.
        ControlCenterView panel = pull(at(355, 200), at(40, 200), at(40, 200));
        float top = panel.mainLayout.getY();
        assertTrue(top > 100);
        // A tap 2 px inside the panel's top-left corner keeps it; a tap 50 px above its top closes
        // it.
        touch(panel, MotionEvent.ACTION_DOWN, 2, top + 2);
        touch(panel, MotionEvent.ACTION_UP, 2, top + 2);
        idle(1000);
        assertSame(panel, find(ControlCenterView.class));
        touch(panel, MotionEvent.ACTION_DOWN, 180, top - 50);
        touch(panel, MotionEvent.ACTION_UP, 180, top - 50);
        idle(1000);
        assertNull(find(ControlCenterView.class));

        panel = pull(at(355, 200), at(40, 200), at(40, 200));
        touch(panel, MotionEvent.ACTION_DOWN, 2, top + 2);
        // A press inside the panel and a release 198 px lower form a swipe down, which closes the
        // panel.
        touch(panel, MotionEvent.ACTION_UP, 2, top + 200);
        idle(1000);
        assertNull(find(ControlCenterView.class));
    }

    @Test
    public void rotationRebuildsAnOpenTransparentPanel() throws Exception {
        PrefUtil.putInt("_background", 1, app);
        start(2, "startforeground");
        pull(at(355, 200), at(40, 200), at(40, 200));
        // The configuration change is delivered straight to the service with the current
        // configuration, and the panel window must still exist afterwards.
        controller.get().onConfigurationChanged(app.getResources().getConfiguration());
        assertNotNull(find(ControlCenterView.class));
    }

    @Test
    public void forcedReleaseOnTheBottomHandleSendsTheLastTouchOnly() {
        Settings.Secure.putInt(app.getContentResolver(), "navigation_mode", 2);
        start(3, "startforeground");
        ChatHeadView head = find(ChatHeadView.class);
        // a press and a pull up within 50 ms; the next input event reuses the recycled one
        long t = SystemClock.uptimeMillis();
        // A down at y 995 and a move to y 450 share one timestamp and get no up; the panel must
        // still be fully open a second later.
        for (int y : new int[]{995, 450}) {
            MotionEvent e = MotionEvent.obtain(t, t, y > 900 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 180, y, 0);
            head.dispatchTouchEvent(e);
            e.recycle();
        }
        MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 180, 995, 0);
        idle(1000);
        ControlCenterView panel = find(ControlCenterView.class);
        assertNotNull(panel);
        assertEquals(panel.screenHeight - panel.mainLayout.getHeight(), panel.mainLayout.getY(), 0.5f);
    }
}
