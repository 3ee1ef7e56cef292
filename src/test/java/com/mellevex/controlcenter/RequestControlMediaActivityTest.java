/*
 * Launches RequestControlMediaActivity several times to check the choice it makes on each start.
 * It requests the media-control permission the first time. After a denial it shows a dialog whose
 * positive button opens the app's details settings. Once the permission is held it finishes at
 * once. The first denial is what the later launches remember, so the launches must stay in this
 * order.
 */
package com.mellevex.controlcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The media-control permission is requested once, later launches offer the app's settings. */
@RunWith(RobolectricTestRunner.class)
public class RequestControlMediaActivityTest {

    private RequestControlMediaActivity launch() {
        return Robolectric.buildActivity(RequestControlMediaActivity.class).setup().get();
    }

    /**
     * Clicks a button of the latest AlertDialog and idles so the posted finish and any launch run.
     */
    private void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestsOnceThenOffersTheSettings() {
        RequestControlMediaActivity first = launch();
        assertArrayEquals(new String[]{Manifest.permission.MEDIA_CONTENT_CONTROL},
                shadowOf(first).getLastRequestedPermission().requestedPermissions);
        // Delivers a denial (-1 is PERMISSION_DENIED) under request code 105.
        first.onRequestPermissionsResult(105, new String[]{Manifest.permission.MEDIA_CONTENT_CONTROL}, new int[]{-1});
        assertTrue(first.isFinishing());
        // Clears the launches of the first run so the checks below see only later ones.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        RequestControlMediaActivity second = launch();
        // No second request: the earlier refusal leads to the dialog instead.
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());
        // The negative button finishes without opening anything.
        assertNull(shadowOf(second).getNextStartedActivity());

        // Registers an activity for the details intent so that it resolves; the positive button's
        // launch can then be checked.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setData(Uri.parse("package:" + RuntimeEnvironment.getApplication().getPackageName()));
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "AppDetails";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(details, settingsApp);
        RequestControlMediaActivity third = launch();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(third).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals(details.getData(), opened.getData());
        assertTrue(third.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MEDIA_CONTENT_CONTROL);
        // With the permission held, the activity finishes during setup without asking or showing a
        // dialog.
        assertTrue(launch().isFinishing());
    }
}
