/*
 * Exercises the fixed controls of the control-center panel: connectivity buttons, rotation,
 * do-not-disturb, screen timeout, the brightness and volume sliders with their long-press layers,
 * and the flashlight with its blink layer. Each test opens a panel by starting
 * ControlCenterService and touching its handle window. It then clicks, drags or long-presses views
 * and checks system settings, stream volumes, the torch, the panel's own toast text and the next
 * started screen. A control that needs a grant the app lacks closes the panel and opens the grant
 * screen without changing anything. Sliders work either relatively, where a drag adds to the
 * level, or absolutely, where the level follows the finger.
 */
package com.mellevex.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mellevex.controlcenter.BluetoothActivity;
import com.mellevex.controlcenter.EasyTouchApplication;
import com.mellevex.controlcenter.R;
import com.mellevex.service.ControlCenterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The controls of the panel that a touch on the service's handle opens. */
@RunWith(RobolectricTestRunner.class)
public class PanelControlsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Starts the service, touches its handle and returns the panel it adds to the window. */
    private ControlCenterView openPanel() {
        Robolectric.buildService(ControlCenterService.class,
                new Intent("com.truiton.foregroundservice.action.startforeground")).create().startCommand(0, 1);
        List<View> views = windowViews();
        long t = SystemClock.uptimeMillis();
        // A single down event at (1000, 1000) on the handle opens the panel. idle(0) runs only
        // tasks already due, so no animation time passes.
        views.get(views.size() - 1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, 1000, 0));
        idle(0);
        views = windowViews();
        // The panel is the window added last after the touch.
        return (ControlCenterView) views.get(views.size() - 1);
    }

    private List<View> windowViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private String tap(ControlCenterView panel, int id) {
        panel.findViewById(id).performClick();
        idle(0);
        // Reads the panel's own toast_text view right after the click. It is empty when the click
        // showed nothing, as in the grant test.
        return ((TextView) panel.findViewById(R.id.toast_text)).getText().toString();
    }

    /** Action of the next screen started after ms, or its class when it has none. */
    private String startedAfter(long ms) {
        idle(ms);
        Intent next = shadowOf(app).getNextStartedActivity();
        // Returns null when nothing was started. Otherwise it prefers the action, falling back to
        // the component's class name.
        return next == null ? null : next.getAction() != null ? next.getAction() : next.getComponent().getClassName();
    }

    /** Drags a slider between two fractions of its height (0 is the top). */
    private static void drag(View bar, float from, float to) {
        long t = SystemClock.uptimeMillis();
        int h = bar.getHeight();
        // x 10 stays inside the bar. y is a fraction of the height and may lie outside 0..1, to
        // reach past the ends as the volume test does.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, h * from, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, h * to, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, h * to, 0));
        idle(0);
    }

    private static void longPress(View bar) {
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Holding the finger for 1000 ms of looper time lets the long press fire before the up
        // event.
        idle(1000);
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(0);
    }

    private View topLayer(ControlCenterView panel) {
        idle(0);
        // The long-press layers are added as the panel's last child.
        return panel.getChildAt(panel.getChildCount() - 1);
    }

    private boolean shows(ImageView icon, int drawable) {
        // Drawables loaded from the same resource share one ConstantState, so comparing the states
        // shows which icon is displayed.
        return icon.getDrawable().getConstantState() == app.getDrawable(drawable).getConstantState();
    }

    private int setting(String name) {
        // Returns -1 for a setting that was never written, which the grant test uses to show
        // nothing changed.
        return Settings.System.getInt(resolver, name, -1);
    }

    @Test
    public void connectivityButtons() {
        ControlCenterView panel = openPanel();
        // The starting value of master sync is read rather than assumed. The toast names the new
        // state, and the second tap restores the original.
        boolean sync = ContentResolver.getMasterSyncAutomatically();
        assertEquals(sync ? "Sync off" : "Sync on", tap(panel, R.id.sync_action));
        assertEquals(!sync, ContentResolver.getMasterSyncAutomatically());
        assertEquals(sync ? "Sync on" : "Sync off", tap(panel, R.id.sync_action));

        tap(panel, R.id.wifi_action);
        // Wi-Fi closes the panel and starts the internet connectivity panel after 500 ms.
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, startedAfter(500));
        assertFalse(windowViews().contains(panel));

        panel = openPanel();
        tap(panel, R.id.airplane_action);
        assertFalse(windowViews().contains(panel));
        // The airplane screen is already started by the time tap's idle(0) returns, so no further
        // wait is needed.
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, startedAfter(0));

        panel = openPanel();
        tap(panel, R.id.bluetooth_action);
        idle(500);
        assertFalse(windowViews().contains(panel));
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothActivity.class.getName(), page.getComponent().getClassName());
        // setup runs the activity through create and resume. With Bluetooth off, it asks to enable
        // Bluetooth and finishes.
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class, page).setup().get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothPageOpensTheSettingsWhenBluetoothIsOn() {
        // With Bluetooth on, the page is started with ISENABLE set to true and opens the Bluetooth
        // settings instead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ControlCenterView panel = openPanel();
        tap(panel, R.id.bluetooth_action);
        idle(500);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertTrue(page.getBooleanExtra("ISENABLE", false));
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class, page).setup().get();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotationSilentAndTimeout() {
        // Do-not-disturb needs notification policy access, which is granted here; the grant test
        // shows what happens without it.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        ControlCenterView panel = openPanel();
        // the timeout button's label shows whole
        ArrayList<View> labels = new ArrayList<>();
        // Native graphics gives the label a real text layout, so its measured height can be
        // compared with the layout's height.
        panel.findViewsWithText(labels, app.getString(R.string.txt_timeout), View.FIND_VIEWS_WITH_TEXT);
        TextView label = (TextView) labels.get(0);
        assertTrue(label.getHeight() >= label.getLayout().getHeight());
        View rotate = panel.findViewById(R.id.action_rotate);
        // The rotation setting is unset at first. The first tap writes 1 and leaves the button not
        // activated; the second tap writes 0 and activates it.
        assertEquals("Rotation lock off", tap(panel, R.id.action_rotate));
        assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
        assertFalse(rotate.isActivated());
        assertEquals("Rotation lock on", tap(panel, R.id.action_rotate));
        assertEquals(0, setting(Settings.System.ACCELEROMETER_ROTATION));
        assertTrue(rotate.isActivated());

        // On selects the priority interruption filter; off returns to the ALL filter.
        assertEquals("Do not disturb on", tap(panel, R.id.action_silent));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        assertEquals("Do not disturb off", tap(panel, R.id.action_silent));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());

        View picker = panel.findViewById(R.id.screen_timeout_layout);
        tap(panel, R.id.action_time_out);
        assertEquals(View.VISIBLE, picker.getVisibility());
        assertEquals(View.GONE, panel.mainLayout.getVisibility());
        ((ViewGroup) panel.findViewById(R.id.timeout_options)).getChildAt(2).performClick();
        // The third option writes 60000 ms and closes the picker within the click itself, without
        // idling.
        assertEquals(60000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(View.GONE, picker.getVisibility());
        assertEquals(View.VISIBLE, panel.mainLayout.getVisibility());
        // shown again, the picker marks the stored timeout; a tap outside returns to the panel
        tap(panel, R.id.action_time_out);
        RadioGroup options = panel.findViewById(R.id.timeout_options);
        // When shown again, the picker checks the option that matches the stored timeout.
        assertEquals(options.getChildAt(2).getId(), options.getCheckedRadioButtonId());
        // A click on the panel outside the picker closes only the picker; the panel window stays.
        panel.performClick();
        assertEquals(View.GONE, picker.getVisibility());
        assertEquals(View.VISIBLE, panel.mainLayout.getVisibility());
        assertTrue(windowViews().contains(panel));
    }

    @Test
    public void withoutGrantsThePanelClosesAndOpensTheGrantScreen() {
        // MODE_ERRORED for WRITE_SETTINGS leaves the app without the write-settings grant.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ControlCenterView panel = openPanel();
        // The toast text is empty because no toast is shown. The panel closes and the grant screen
        // starts after 500 ms, while the rotation setting stays unwritten at -1.
        assertEquals("", tap(panel, R.id.action_rotate));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, startedAfter(500));
        assertEquals(-1, setting(Settings.System.ACCELEROMETER_ROTATION));
        assertFalse(windowViews().contains(panel));

        panel = openPanel();
        tap(panel, R.id.action_time_out);
        ((ViewGroup) panel.findViewById(R.id.timeout_options)).getChildAt(2).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, startedAfter(500));
        assertEquals(-1, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        assertFalse(windowViews().contains(panel));

        panel = openPanel();
        // Policy access is not granted in this test, so do-not-disturb leads to the policy access
        // settings and the filter stays at ALL.
        assertEquals("", tap(panel, R.id.action_silent));
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, startedAfter(500));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        assertFalse(windowViews().contains(panel));

        // Set before the panel opens. Without policy access, a drag on the volume slider leaves
        // the stream at 5 and opens the same grant screen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        panel = openPanel();
        drag(panel.findViewById(R.id.seekbar_volume), 0.5f, 0.1f);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, startedAfter(500));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(windowViews().contains(panel));
    }

    @Test
    public void brightnessAndVolumeSliders() {
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ControlCenterView panel = openPanel();
        View brightness = panel.findViewById(R.id.seekbar_brightness);
        // relative mode: a quarter of the height up adds 64 of 255 wherever the finger lands
        drag(brightness, 0.9f, 0.65f);
        // 0.9 to 0.65 is a quarter of the height, so 100 + 64 = 164.
        assertEquals(164, setting(Settings.System.SCREEN_BRIGHTNESS));
        drag(panel.findViewById(R.id.seekbar_volume), 0.5f, 0.25f);
        // Volume 5 of 15 is 85 of 255. A quarter up adds 64 to reach 149, written back as 149 * 15
        // / 255 = 8.
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        longPress(brightness);
        // The long press covers the hidden main layout with BrightnessExpandedLayout.
        BrightnessExpandedLayout expanded = (BrightnessExpandedLayout) topLayer(panel);
        assertEquals(View.GONE, panel.mainLayout.getVisibility());
        // The expanded slider stays disabled until the auto button sets the mode to manual.
        assertFalse(expanded.seekBar.isEnabled());
        expanded.autoButton.performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertTrue(expanded.seekBar.isEnabled());
        // absolute mode: the level follows the finger
        drag(expanded.seekBar, 0.5f, 0.2f);
        // In absolute mode, a finger at 0.2 from the top is 0.8 of the range: 0.8 * 255 = 204.
        assertEquals(204, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertTrue(shows(expanded.iconView, R.drawable.ic_brightness));
        panel.performClick();
        assertNull(expanded.getParent());
        assertEquals(View.VISIBLE, panel.mainLayout.getVisibility());
        // After the layer closes, the main slider shows the level set in the layer.
        assertEquals(204, ((VerticalSeekBar) brightness).getProgress());

        // In vibrate ringer mode, the volume layer shows the vibrate icon for the ringtone row.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        longPress(panel.findViewById(R.id.seekbar_volume));
        VolumeControlView volume = (VolumeControlView) topLayer(panel);
        assertTrue(shows(volume.ringtoneIcon, R.drawable.ic_vibrate));
        drag(volume.musicSeekBar, 0.5f, 0.95f);
        // A finger near the bottom sets the music stream to 0 and shows the mute icon.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shows(volume.musicIcon, R.drawable.ic_volume_mute));
        drag(volume.systemSeekBar, 0.5f, 0.2f);
        // The system slider also uses 255 levels, so 204 maps to max * 204 / 255 steps, rounded
        // down by integer division.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM) * 204 / 255, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        panel.performClick();
        assertNull(volume.getParent());
        assertEquals(View.VISIBLE, panel.mainLayout.getVisibility());
    }

    @Test
    public void volumeSliderScalesStreamStepsAndPicksIconBands() {
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        ControlCenterView panel = openPanel();
        VerticalSeekBar bar = panel.findViewById(R.id.seekbar_volume);
        ImageView icon = panel.findViewById(R.id.icon_volume);
        // Each row holds a stream volume, the expected progress volume * 255 / 15, and the
        // expected icon. 0 shows mute, 17 to 51 ic_volume_0, 68 to 119 ic_volume_1, 136
        // ic_volume_2 and 187 ic_volume; the last row checks that mute returns.
        int[][] cases = {{0, 0, R.drawable.ic_volume_mute}, {1, 17, R.drawable.ic_volume_0},
                {3, 51, R.drawable.ic_volume_0}, {4, 68, R.drawable.ic_volume_1}, {7, 119, R.drawable.ic_volume_1},
                {8, 136, R.drawable.ic_volume_2}, {11, 187, R.drawable.ic_volume}, {0, 0, R.drawable.ic_volume_mute}};
        for (int[] c : cases) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, c[0], 0);
            // The bar is told to reread the stream after every change before its progress is
            // checked.
            bar.loadCurrentVolume();
            assertEquals(c[1], bar.getProgress());
            assertTrue("volume " + c[0], shows(icon, c[2]));
        }
        // 6 of 15 is 102 of 255; a drag of 25 more gives 127, written back as 127 * 15 / 255 = 7
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        bar.loadCurrentVolume();
        drag(bar, 0.5f, 0.4f);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // relative mode stops at the ends
        drag(bar, 0.9f, -2f);
        // Dragging from 0.9 to -2 is far more than the full range upward; the level clamps at 255,
        // written back as 15.
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        drag(bar, 0.1f, 3f);
        // Dragging from 0.1 to 3 clamps at 0, written back as 0.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void flashlight() throws Exception {
        CameraManager camera = app.getSystemService(CameraManager.class);
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        EasyTouchApplication application = (EasyTouchApplication) app;
        ControlCenterView panel = openPanel();
        View flash = panel.findViewById(R.id.action_flash);
        flash.performClick();
        // One click turns the torch, the application's flashlightOn field and the slot's activated
        // state on together; the next click turns all three off.
        assertTrue(shadowOf(camera).getTorchMode("0") && application.flashlightOn && flash.isActivated());
        flash.performClick();
        assertFalse(shadowOf(camera).getTorchMode("0") || application.flashlightOn || flash.isActivated());

        flash.performLongClick();
        FlashExpandedLayout expanded = (FlashExpandedLayout) topLayer(panel);
        assertEquals(View.GONE, panel.mainLayout.getVisibility());
        // In absolute mode, a drag ending at half height sets 500 on the bar's scale of 1000.
        drag(expanded.seekBar, 0.4f, 0.5f);
        // relative mode reaches past 255 on this bar's scale of 1000
        expanded.seekBar.absoluteMode = false;
        drag(expanded.seekBar, 0.5f, 0.25f);
        // A relative drag a quarter of the height up adds 250, giving 750, and the blink duration
        // in ms follows it within 2.
        assertEquals(750, expanded.blinkAnimation.getDuration(), 2);
        // Moving back a quarter down returns the bar to 500, the blink period the switch check
        // below expects.
        drag(expanded.seekBar, 0.25f, 0.5f);
        expanded.seekBar.absoluteMode = true;
        List<Long> changes = new ArrayList<>();
        camera.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String id, boolean on) {
                // Each torch change is stored as its time, positive for on and negative for off,
                // so the sign gives the direction and the magnitude gives the time.
                changes.add(on ? SystemClock.uptimeMillis() : -SystemClock.uptimeMillis());
            }
        }, null);
        // the switch starts the blink: on at once, off after the slider's 500 ms
        expanded.switchView.performClick();
        idle(1000);
        long onAt = changes.get(0), offAt = -changes.get(1);
        // The 480 to 540 ms window allows for timing around the 500 ms setting.
        assertTrue(onAt > 0 && offAt - onAt >= 480 && offAt - onAt <= 540);
        expanded.switchView.performClick();
        idle(100);
        // Switching the blink off ends the animation and leaves the torch off.
        assertTrue(expanded.blinkAnimation.hasEnded());
        assertFalse(shadowOf(camera).getTorchMode("0"));

        // the torch switched elsewhere reaches the app through the service, and the slot shows it
        camera.setTorchMode("0", true);
        assertTrue(application.flashlightOn);
        panel.performClick();
        assertNull(expanded.getParent());
        // The torch was turned on from outside the panel, so the slot is still activated after the
        // layer closes.
        assertTrue(flash.isActivated());

        // the layer closed while it blinks ends the blink, and the torch is left off
        flash.performLongClick();
        idle(100);
        panel.performClick();
        assertTrue(expanded.blinkAnimation.hasEnded());
        assertFalse(shadowOf(camera).getTorchMode("0"));
    }

    /** A first camera without a flash unit: the platform refuses its torch mode. */
    @Implements(CameraManager.class)
    public static class ShadowFlashless extends ShadowCameraManager {
        @Implementation
        protected void setTorchMode(String cameraId, boolean enabled) {
            // Every setTorchMode call throws IllegalArgumentException in tests that list this
            // shadow.
            throw new IllegalArgumentException(cameraId + " has no flash unit");
        }
    }

    @Test
    @Config(shadows = ShadowFlashless.class)
    public void flashBlinkOnACameraWithoutFlash() {
        // A camera "0" is listed, so the blink has a camera id to use, but every torch call on it
        // throws.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        ControlCenterView panel = openPanel();
        panel.findViewById(R.id.action_flash).performLongClick();
        FlashExpandedLayout expanded = (FlashExpandedLayout) topLayer(panel);
        // the blink turns the torch off at a reversal and when it is stopped
        expanded.switchView.performClick();
        idle(1000);
        expanded.switchView.performClick();
        // The test passes when neither the blink nor its stop lets the exception escape and the
        // animation has ended.
        assertTrue(expanded.blinkAnimation.hasEnded());
    }
}
