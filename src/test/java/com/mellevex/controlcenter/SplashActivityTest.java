/*
 * Checks that the launcher intent resolves to SplashActivity, that the splash hands off to Main
 * within the expected wall-clock window, and that a stored language applies to Main. The test
 * idles the main looper and polls for the next started activity, then builds Main from that intent
 * and prints its visible texts.
 */
package com.mellevex.controlcenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The launcher's splash opens Main once its timer has run out and the ad has failed. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherReachesMainAfterTheSplash() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // The first match for the app's own launcher intent must be the splash.
        assertEquals(SplashActivity.class.getName(), found.get(0).activityInfo.name);

        // the language stored by LanguageDialog shows from the start
        RuntimeEnvironment.getApplication().getSharedPreferences(launcher.getPackage(), Context.MODE_MULTI_PROCESS)
                .edit().putString("language", "fr").commit();
        long start = System.currentTimeMillis();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        SplashActivity splash = controller.get();
        assertEquals(6000, splash.splashDuration);
        Intent next = null;
        // Polls for up to 10 s of real time and idles the looper each round so that posted
        // callbacks and timers run. If nothing starts, next stays null and the class-name check
        // throws.
        while (next == null && System.currentTimeMillis() - start < 10000) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        long waited = System.currentTimeMillis() - start;
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        // the ad stand-in answers no fill, so the splash ends after 1.2 s, not 6 s
        assertEquals(true, waited >= 1100 && waited < 5000);

        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        assertEquals("fr", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        StringBuilder texts = new StringBuilder();
        collectTexts(main.getWindow().getDecorView(), texts);
        System.out.println("Main reached; its texts:" + texts);
    }

    /**
     * A depth-first walk that appends each visible TextView's text on its own indented line. Only
     * the TextView's own visibility is checked, so children of a hidden parent are still listed.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
