/*
 * Checks Main's controls by clicking them on a Robolectric activity and reading the intents and
 * dialogs that the shadows recorded, plus PolicyActivity's web view and up button. The overlay
 * switch is the only stateful path. Without permission it opens the permission settings. The
 * returned result turns it on and starts ControlCenterService with the start action, and a second
 * click sends the stop action.
 */
package com.mellevex.controlcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.mellevex.service.ControlCenterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import app.dialog.BackgroundDialog;
import app.dialog.LanguageDialog;
import app.prironix.util.PrefUtil;

/** The main screen's switches and entries; the policy page it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void switchesAndEntries() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        CompoundButton control = main.findViewById(R.id.main_switch_control);

        // without the overlay permission the switch stays off and the permission screen opens
        control.performClick();
        assertFalse(control.isChecked());
        // getNextStartedActivity consumes the intent, so later reads see only later launches.
        Intent ask = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        // No service starts while the overlay permission is missing.
        assertNull(shadow.getNextStartedService());
        // The grant comes before the result so that Main finds the permission when it handles the
        // result.
        ShadowSettings.setCanDrawOverlays(true);
        shadow.receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(control.isChecked());
        Intent start = shadow.getNextStartedService();
        assertEquals(ControlCenterService.class.getName(), start.getComponent().getClassName());
        assertEquals("com.truiton.foregroundservice.action.startforeground", start.getAction());
        // Turning off sends another start intent carrying the stop action rather than stopping the
        // service directly.
        control.performClick();
        assertEquals("com.truiton.foregroundservice.action.stopforeground", shadow.getNextStartedService().getAction());

        main.findViewById(R.id.main_switch_vibrate).performClick();
        assertTrue(PrefUtil.getBoolean(main, "vibrate_check"));

        // rows and screens are parallel arrays: row i must open screens[i], so both must change
        // together.
        int[] rows = {R.id.main_display_setting, R.id.main_panel_setting, R.id.main_recorder_setting, R.id.main_policy};
        Class<?>[] screens = {SettingsActivity.class, PanelSettingActivity.class, ScreenRecorderSettingActivity.class, PolicyActivity.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
        // The background and language entries open dialogs instead of activities.
        main.findViewById(R.id.main_background).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BackgroundDialog);
        main.findViewById(R.id.main_language).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LanguageDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void policyPageLoadsItsAddressAndUpGoesBack() {
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        WebView web = policy.findViewById(R.id.policy_webview);
        assertEquals("https://policy-host.example/control_center_policy.txt", shadowOf(web).getLastLoadedUrl());
        // clickMenuItem returns true only when the item is handled; up then finishes the page.
        assertTrue(shadowOf(policy).clickMenuItem(android.R.id.home));
        assertTrue(policy.isFinishing());
    }
}
