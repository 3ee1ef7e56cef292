/*
 * Checks the panel-actions screen and AppChooserDialog end to end. A saved action list is shown
 * padded with empty slots to eight rows. A chosen app fills an empty slot, and finishing the
 * screen saves the list without empty slots; the panel opened afterwards shows and launches that
 * app. Saved state is read back by calling app().initialize() and then getActionItems(), so each
 * check sees what storage holds. AsyncTasks run inline from setUp, so app lists and icons have
 * loaded before any assertion.
 */
package com.mellevex.controlcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellevex.view.ActionSlotsTest;
import com.mellevex.view.ControlCenterView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.dialog.AppChooserDialog;
import app.model.AppItem;
import lib.app.constants.AppConstants;

/** The panel-actions screen fills, orders and saves the slots the panel shows. */
@RunWith(RobolectricTestRunner.class)
public class PanelSettingActivityTest {

    @Before
    public void setUp() {
        // Runs AsyncTask work on the caller so lists and icons load synchronously.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static EasyTouchApplication app() {
        return (EasyTouchApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Keeps the order, so tests compare orderings as well as contents.
     */
    static List<String> labels(List<AppItem> items) {
        List<String> out = new ArrayList<>();
        for (AppItem item : items) out.add(item.getLabel());
        return out;
    }

    /**
     * Only rows with a bound holder can be read; findViewHolderForAdapterPosition returns null for
     * the others, and this then throws NullPointerException.
     */
    static String label(RecyclerView list, int row) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.slot_label)).getText().toString();
    }

    @Test
    public void pickedAppIsSavedWithoutEmptySlotsAndOpensFromThePanel() throws Exception {
        // Installs a package with a launcher activity and a green icon, so the chooser lists it as
        // Maps and the panel can show its icon and start it.
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.maps";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Maps";
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(info.packageName, "org.example.maps.Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        shadowOf(app().getPackageManager()).setApplicationIcon(info.packageName, new ColorDrawable(0xFF00FF00));
        // Five saved actions; rows 0 to 4 are filled, so the first empty slot is row 5.
        app().saveActionList("list_main", new ArrayList<>(Arrays.asList(AppConstants.ACTION_TORCH,
                AppConstants.ACTION_SCREENSHOT, new AppItem(1050, "Clock", null), new AppItem(1035, "Camera", null),
                AppConstants.ACTION_SCREEN_RECORD)));
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.main_panel_setting).performClick();
        PanelSettingActivity screen = Robolectric.buildActivity(PanelSettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.listView);
        // 8 rows: the five saved actions plus three empty slots.
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals(screen.getString(R.string.slot_empty), label(list, 5));

        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        // The chooser offers the seven fixed actions first and installed apps after them.
        ListAdapter cells = ((GridView) chooser.findViewById(R.id.listView)).getAdapter();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < cells.getCount(); i++) offered.add(((AppItem) cells.getItem(i)).getLabel());
        assertEquals(Arrays.asList("Home", "Back", "Recents", "Notifications", "Screenshot", "Flashlight",
                "Screen record"), offered.subList(0, 7));
        // Maps must come after the seven actions.
        int maps = offered.indexOf("Maps");
        assertTrue(maps > 6);
        // With no convertView a new cell is built, and clicking it puts Maps into slot 5 and
        // closes the chooser.
        View cell = cells.getView(maps, null, null);
        cell.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chooser.isShowing());
        assertEquals("Maps", label(list, 5));
        // the cell reused for Home keeps no app icon, even from a load for Maps that ends later
        ImageView home = cells.getView(0, cells.getView(maps, cell, null), null).findViewById(R.id.custom_button_layout_img);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getDrawable());

        // Back ends in finish(); Robolectric's onBackPressed marks the activity finished without it
        screen.finish();
        // initialize reloads the action list from storage, so getActionItems shows what finish
        // saved.
        app().initialize();
        List<AppItem> saved = app().getActionItems();
        // Empty slots are dropped and the order is kept; Maps is at index 5 because rows 0 to 4
        // were already filled.
        assertEquals(Arrays.asList("Flashlight", "Screenshot", "Clock", "Camera", "Screen record", "Maps"), labels(saved));
        // The app entry is stored with type 1052 and its package name as the icon path, the same
        // shape the search test builds by hand.
        assertEquals(1052, saved.get(5).getType());
        assertEquals("org.example.maps", saved.get(5).getIconPath());

        ControlCenterView panel = ActionSlotsTest.openPanel();
        // The panel is opened after the save, so this slot is filled from storage with the green
        // icon installed above.
        ImageView slot = panel.findViewById(R.id.action_custom_app);
        assertEquals(0xFF00FF00, ((ColorDrawable) slot.getDrawable()).getColor());
        // The intent the slot starts names the installed package.
        assertEquals("org.example.maps", ActionSlotsTest.tap(panel, slot).getComponent().getPackageName());
    }

    @Test
    public void draggingARowReordersAndSavesTheList() {
        // With no list saved, the screen starts from its default slots; the row dragged from
        // position 0 is Flashlight, which ends up after Clock.
        PanelSettingActivity screen = Robolectric.buildActivity(PanelSettingActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.listView);
        View row = list.getChildAt(0);
        View handle = row.findViewById(R.id.slot_drag_handle);
        // The gesture starts on the first row's drag handle.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = handle.getTop() + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves of 0.4 row height each reach 1.6 rows, the UP position, in 20 ms steps so the
        // drag advances gradually past the next row.
        for (int i = 1; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + row.getHeight() * 0.4f * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.6f, 0));
        // 300 ms of looper time lets the drop settle before the saved list is read back.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        app().initialize();
        // the empty eighth slot is not saved
        assertEquals(Arrays.asList("Clock", "Flashlight", "Calculator", "Camera", "Screenshot", "Screen record", "Settings"),
                labels(app().getActionItems()));
    }

    /** Typing filters case-insensitively, puts earlier matches first, highlights them; clearing restores all. */
    @Test
    public void searchFiltersOrdersAndHighlights() {
        // Of these five labels, four contain "ca" in some case; Maps does not.
        ArrayList<AppItem> apps = new ArrayList<>();
        for (String name : new String[]{"Arcade", "Scanner", "Maps", "Camera", "calculator"}) {
            apps.add(new AppItem(1052, name, "org.example." + name));
        }
        AppChooserDialog chooser = new AppChooserDialog(RuntimeEnvironment.getApplication(), apps);
        SearchView search = chooser.findViewById(R.id.search);
        GridView grid = chooser.findViewById(R.id.listView);
        // The passed list is reordered in place. Matches sort by where "ca" first occurs:
        // calculator and Camera at 0, Scanner at 1, Arcade at 2. Maps is dropped.
        search.setQuery("CA", false);
        assertEquals(Arrays.asList("calculator", "Camera", "Scanner", "Arcade"), labels(apps));
        // Position 2 is Scanner; the span covers the match in the label's own case, "ca" at index
        // 1.
        Spanned text = (Spanned) ((TextView) grid.getAdapter().getView(2, null, grid)
                .findViewById(R.id.custom_button_layout_text)).getText();
        ForegroundColorSpan span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals("ca", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        // An empty query restores all five in their original order.
        search.setQuery("", false);
        assertEquals(Arrays.asList("Arcade", "Scanner", "Maps", "Camera", "calculator"), labels(apps));
    }
}
