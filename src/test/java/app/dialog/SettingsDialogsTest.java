/*
 * Drives Main's background and language dialogs through Robolectric and checks what they store and
 * what the next panel shows. openBackground stores a starting choice under "_background", builds
 * Main and opens the dialog. openPanel starts ControlCenterService, touches the newest
 * ChatHeadView and returns the newest ControlCenterView that the shadow window manager holds, so
 * each call after a pick yields a fresh panel built from the stored choice. The @Before hook makes
 * RxJava's io scheduler and paused AsyncTasks run inline, so loading has finished before any
 * assertion reads a panel.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.mellevex.controlcenter.Main;
import com.mellevex.controlcenter.R;
import com.mellevex.service.ControlCenterService;
import com.mellevex.view.ChatHeadView;
import com.mellevex.view.ControlCenterView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.prironix.util.PrefUtil;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

/** The background and language dialogs that Main opens; the panel's background. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsDialogsTest.Wallpaper.class)
public class SettingsDialogsTest {
    /** The system wallpaper (Robolectric's own wallpaper shadow does not load on SDK 35). */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        @Implementation
        protected Drawable getDrawable() {
            return new BitmapDrawable(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        }
    }

    /**
     * Robolectric's application for the current test; the preferences, permission grants and
     * window views written through it are shared by the dialog, the activity and the service
     * within one test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runWorkersAtOnce() {
        // Work subscribed on Schedulers.io() now runs on the calling thread, so a background
        // picked in the dialog is ready before openPanel returns instead of arriving after the
        // assertion.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // Paused AsyncTasks execute immediately on the caller for the same reason.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void reset() {
        // Undoes the scheduler hook so later tests get the real io scheduler back.
        RxJavaPlugins.reset();
    }

    /**
     * Set by openBackground so a test can read the permission request that this Main made.
     */
    private Main main;

    /**
     * Precondition: stored is the option to start from, and the checked button of the returned
     * group mirrors it, e.g. 1 checks radio_1.
     */
    private RadioGroup openBackground(int stored) {
        PrefUtil.putInt("_background", stored, app);
        main = Robolectric.buildActivity(Main.class).setup().get();
        // The dialog is found as the latest shown dialog, so nothing else may open a dialog
        // between this click and the return.
        main.findViewById(R.id.main_background).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.radioGroup);
    }

    /** Starts the service, touches its handle and returns the panel it opens. */
    private ControlCenterView openPanel() {
        // A new service per call means each panel is built from the background stored at that
        // moment.
        Robolectric.buildService(ControlCenterService.class,
                new Intent("com.truiton.foregroundservice.action.startforeground")).create().startCommand(0, 1);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (5, 5) on the handle opens the panel; idling afterwards runs the
        // posted work that adds the ControlCenterView to the window manager.
        last(ChatHeadView.class).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Earlier calls in the same test leave their views behind, so the newest panel is taken.
        return last(ControlCenterView.class);
    }

    /**
     * Scans every view the shadow window manager holds and keeps the last match, so the most
     * recently added view of that type wins; the result is null when no view matches.
     */
    private <T> T last(Class<T> type) {
        T found = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (type.isInstance(v)) found = type.cast(v);
        }
        return found;
    }

    /**
     * The cast throws ClassCastException when the background is not a BitmapDrawable, so a wrong
     * background kind fails the test.
     */
    private static int bitmapWidth(View panel) {
        return ((BitmapDrawable) panel.getBackground()).getBitmap().getWidth();
    }

    @Test
    public void pickIsStoredAndTheNextPanelShowsIt() {
        // Option 1 yields a ColorDrawable of colour 0, i.e. fully transparent.
        RadioGroup group = openBackground(1);
        assertEquals(R.id.radio_1, group.getCheckedRadioButtonId());
        assertEquals(0, ((ColorDrawable) openPanel().getBackground()).getColor());

        // radio_3 stores 3, and the panel then shows the packaged default_background picture at
        // its decoded width.
        group.findViewById(R.id.radio_3).performClick();
        assertEquals(3, PrefUtil.getInt("_background", 0, app));
        int picture = BitmapFactory.decodeResource(app.getResources(), R.drawable.default_background).getWidth();
        assertEquals(picture, bitmapWidth(openPanel()));

        // a 200 px wallpaper shrunk by 0.02 and blurred by AppUtils.blurBitmap
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Because the storage permission is granted first, option 2 is accepted here; compare the
        // test that leaves it out.
        group.findViewById(R.id.radio_2).performClick();
        assertEquals(2, PrefUtil.getInt("_background", 0, app));
        assertEquals(4, bitmapWidth(openPanel()));
    }

    @Test
    public void optionTwoWithoutStoragePermissionRevertsAndAsks() {
        // Starting from 3 shows that a refused pick keeps the previous button checked and leaves
        // the stored value unchanged.
        RadioGroup group = openBackground(3);
        group.findViewById(R.id.radio_2).performClick();
        assertEquals(R.id.radio_3, group.getCheckedRadioButtonId());
        assertEquals(3, PrefUtil.getInt("_background", 0, app));
        // main is the activity built by openBackground, which made this request.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void withoutWindowBlurOptionFourIsHiddenAndTheStoredFourBlursNothing() {
        // a MIUI version name alone is not enough: the window has no blurRatio field
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14");
        // Stored value 4 stays checked even though its button is GONE, so the dialog does not
        // reset a hidden option.
        RadioGroup group = openBackground(4);
        assertEquals(View.GONE, group.findViewById(R.id.radio_4).getVisibility());
        assertEquals(R.id.radio_4, group.getCheckedRadioButtonId());
        ControlCenterView panel = openPanel();
        // Neither a background nor a blur or dim flag: with no window blur available, a stored 4
        // changes nothing on the panel window.
        assertNull(panel.getBackground());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) panel.getLayoutParams();
        assertEquals(0, params.flags & (WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_DIM_BEHIND));
    }

    @Test
    public void languagePickIsStoredAppliedAndClosesTheDialog() {
        // This local hides the field, which this test does not need.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.main_language).performClick();
        LanguageDialog dialog = (LanguageDialog) ShadowDialog.getLatestDialog();
        RadioGroup group = dialog.findViewById(R.id.language);
        // 14 children: the "auto" entry followed by the listed languages.
        assertEquals(14, group.getChildCount());
        // A checked id of 0, not -1 (nothing checked), is the expected state with no language
        // stored.
        assertEquals(0, group.getCheckedRadioButtonId());
        // "auto" first, then AppUtils.getLanguages(): index 4 is "fr"
        group.getChildAt(4).performClick();
        // Idling runs what the click posted, such as the locale change and the dismissal.
        shadowOf(Looper.getMainLooper()).idle();
        // Read from the package-named preferences file in MODE_MULTI_PROCESS, the file and key
        // that the pick writes.
        assertEquals("fr", app.getSharedPreferences(app.getPackageName(), Context.MODE_MULTI_PROCESS).getString("language", null));
        assertEquals("fr", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertFalse(dialog.isShowing());
        // Main's listener rebuilds the screen in the new language
        assertTrue(main.isChangingConfigurations());
    }
}
