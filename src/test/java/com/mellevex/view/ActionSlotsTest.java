/*
 * Tests the panel's configurable action slots end to end on Robolectric. Each test first stores a
 * slot list through the application. It then starts ControlCenterService, touches the window the
 * service added last to open the panel, and clicks slots. The checks cover the order of the slot
 * views, the torch state, the next activity or service started, the toast text, and the global
 * actions the accessibility service performed. openPanel and tap are public and static and hold no
 * per-test state.
 */
package com.mellevex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellevex.controlcenter.EasyTouchApplication;
import com.mellevex.controlcenter.R;
import com.mellevex.controlcenter.TransparentActivity;
import com.mellevex.controlcenter.TransparentScreenRecordActivity;
import com.mellevex.service.ControlCenterService;
import com.mellevex.service.MyAccessServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.model.AppItem;
import lib.app.constants.AppConstants;

/** The panel, opened from the handle, shows the saved slots in order and each one works. */
@RunWith(RobolectricTestRunner.class)
public class ActionSlotsTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void setUp() {
        // MyAccessServices keeps its running instance in a static field. Clearing it before each
        // test keeps an instance created by an earlier test from carrying over into the next one.
        MyAccessServices.instance = null;
    }

    static List<View> windows() {
        // Returns the views of every window added through the window manager, in the order they
        // were added. Right after startCommand, the service's handle is the last entry.
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Starts the handle and touches it, as the user opens the panel. */
    public static ControlCenterView openPanel() {
        // Starting the service with this action adds its handle window, which the touch below
        // targets as the last window in the list.
        Robolectric.buildService(ControlCenterService.class,
                new Intent("com.truiton.foregroundservice.action.startforeground")).create().startCommand(0, 1);
        long t = SystemClock.uptimeMillis();
        windows().get(windows().size() - 1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Idling runs the posted work that adds the panel window, so the panel can be found by the
        // search that follows.
        shadowOf(Looper.getMainLooper()).idle();
        for (View v : windows()) if (v instanceof ControlCenterView) return (ControlCenterView) v;
        throw new AssertionError("no panel");
    }

    /** Taps a slot: the panel closes, then the slot's activity, if any, starts. */
    public static Intent tap(ControlCenterView panel, View slot) {
        slot.performClick();
        // Gives 400 ms of looper time so the panel's close and the later activity start both run
        // before the checks below.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(windows().contains(panel));
        // Returns null when the slot starts no activity; tests rely on this for slots that start a
        // service or show a dialog instead.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The ids of the given views in the order the panel lays them out. */
    static void order(View view, List<Integer> ids, List<Integer> out) {
        // Walks the tree depth-first, recording a parent's id before its children's. Views whose
        // id is not in ids are skipped but still searched, so out ends up listing the wanted ids
        // in layout order.
        if (ids.contains(view.getId())) out.add(view.getId());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) order(((ViewGroup) view).getChildAt(i), ids, out);
        }
    }

    /**
     * Replaces the saved main slot list. The panel reads the list when it is built, so save must
     * be called before openPanel.
     */
    static void save(AppItem... items) {
        ((EasyTouchApplication) app()).saveActionList("list_main", new ArrayList<>(Arrays.asList(items)));
    }

    @Test
    public void savedSlotsShowInOrderAndEachOpensWhatItNames() {
        CameraManager cameras = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        // The torch slot needs a camera with id "0" in the shadow camera service, or getTorchMode
        // has no camera to report on.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        save(AppConstants.ACTION_SCREENSHOT, AppConstants.ACTION_SCREEN_RECORD, new AppItem(1035, "Camera", null),
                new AppItem(1050, "Clock", null), new AppItem(1051, "Calculator", null), new AppItem(1053, "Settings", null),
                AppConstants.ACTION_TORCH);
        ControlCenterView panel = openPanel();
        // expected serves both as the id filter passed to order and as the required order, and it
        // matches the save call one to one.
        List<Integer> expected = Arrays.asList(R.id.action_screenshot, R.id.action_record, R.id.action_camera,
                R.id.action_clock, R.id.action_calculator, R.id.action_settings, R.id.action_flash);
        List<Integer> shown = new ArrayList<>();
        order(panel, expected, shown);
        assertEquals(expected, shown);
        // The torch slot is clicked directly rather than through tap, so there is no wait and no
        // closure check; the torch is already on when the click returns.
        panel.findViewById(R.id.action_flash).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));

        // Each tap below clicks a slot on the same panel object after the panel has been removed
        // from the window manager, and the slots still respond.
        Intent opened = tap(panel, panel.findViewById(R.id.action_screenshot));
        assertEquals(TransparentActivity.class.getName(), opened.getComponent().getClassName());
        opened = tap(panel, panel.findViewById(R.id.action_record));
        assertEquals(TransparentScreenRecordActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, tap(panel, panel.findViewById(R.id.action_camera)).getAction());
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, tap(panel, panel.findViewById(R.id.action_clock)).getAction());
        // The calculator slot is recognised by the category on the intent's selector, not by the
        // intent's action.
        assertTrue(tap(panel, panel.findViewById(R.id.action_calculator)).getSelector().hasCategory(Intent.CATEGORY_APP_CALCULATOR));
        assertEquals(Settings.ACTION_SETTINGS, tap(panel, panel.findViewById(R.id.action_settings)).getAction());
    }

    /** Global slots with the accessibility service enabled: started with the action, or run on the running service. */
    @Test
    public void globalSlotsRunOnTheAccessibilityService() {
        // With MyAccessServices listed as enabled, the Home slot starts the service instead of
        // opening the accessibility settings, which is the path the third test takes.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app(), MyAccessServices.class).flattenToString());
        save(AppConstants.ACTION_HOME, AppConstants.ACTION_BACK, AppConstants.ACTION_RECENTS, AppConstants.ACTION_NOTIFICATIONS);
        ControlCenterView panel = openPanel();
        // With no running instance, Home starts no activity; it starts MyAccessServices. That
        // intent then creates the service, so the later slots find it running.
        assertNull(tap(panel, slot(panel, "Home")));
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(MyAccessServices.class.getName(), started.getComponent().getClassName());
        MyAccessServices service = Robolectric.buildService(MyAccessServices.class, started).create().startCommand(0, 1).get();
        // The three clicks bypass tap so that all of them run on the live service within the
        // single 600 ms idle below.
        for (String label : new String[]{"Back", "Recents", "Notifications"}) slot(panel, label).performClick();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // Back runs 150 ms after the others
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_RECENTS,
                AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS, AccessibilityService.GLOBAL_ACTION_BACK),
                ((ShadowAccessibilityService) Shadow.extract(service)).getGlobalActionsPerformed());
    }

    /** Without the service: straight to its settings with a toast, or, on some makers, the guide dialog first. */
    @Test
    public void withoutTheServiceTheGuideLeadsToItsSettings() {
        // No enabled accessibility services are set here, so the slot takes the path for a missing
        // service.
        save(AppConstants.ACTION_HOME);
        ControlCenterView panel = openPanel();
        View home = slot(panel, "Home");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, tap(panel, home).getAction());
        assertEquals(app().getString(R.string.enable_accessibility), ShadowToast.getTextOfLatestToast());

        // With this manufacturer set, the same slot at first starts nothing and shows a guide
        // dialog. Only its OK button closes the dialog and starts the settings.
        ShadowBuild.setManufacturer("samsung");
        assertNull(tap(panel, home));
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        guide.findViewById(R.id.btnOk).performClick();
        assertFalse(guide.isShowing());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
    }

    static View slot(ControlCenterView panel, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Collects every view whose text contains label; get(0) throws IndexOutOfBoundsException
        // when nothing matches.
        panel.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
