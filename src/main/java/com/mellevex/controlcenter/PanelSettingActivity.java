/*
 * Lets the user arrange the panel's action slots and saves the result when the screen closes. It
 * copies the application's action list, pads it to eight entries with empty slots of type 1052,
 * and shows them in a vertical list whose rows can be dragged up or down. Tapping a slot opens a
 * chooser whose entries are loaded in the background: seven fixed actions, then each installed
 * package that has a launch intent. Picking an entry replaces that slot. When a drag ends, the
 * adapter saves 250 ms later, and finish() drops the empty slots and stores the list under
 * "list_main".
 */
package com.mellevex.controlcenter;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.app.adapter.ActionAdapter;
import lib.app.ads.AdsHelper;
import lib.app.constants.AppConstants;
import app.dialog.AppChooserDialog;
import app.model.AppItem;
import app.prironix.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class PanelSettingActivity extends AppCompatActivity {

    /**
     * Shared with DragCallback so a pending save can be cancelled when a new drag starts.
     */
    private Handler handler = new Handler();
    private RecyclerView recyclerView;
    /**
     * Filled on the background thread, then handed whole to the chooser once loading ends.
     */
    private ArrayList<AppItem> appList;
    /**
     * Stays null until the background load finishes, so slot taps before then do nothing.
     */
    private AppChooserDialog itemPicker;
    private ActionAdapter actionAdapter;
    /**
     * Working copy that the adapter and the chooser edit in place; finish() saves it.
     */
    private ArrayList<AppItem> actionItems;

    @Override
    public void finish() {
        super.finish();
        // drop empty slots before saving
        for (int i = actionItems.size() - 1; i >= 0; i--) {
            AppItem item = actionItems.get(i);
            // Only padding slots match: type 1052 with no icon path. Apps chosen from the picker
            // are also type 1052, but their icon path holds the package name, so they are kept.
            if (item.getType() == 1052 && (item.getIconPath() == null || (item.getIconPath() != null && item.getIconPath().length() == 0))) {
                actionItems.remove(i);
            }
        }
        ((EasyTouchApplication) getApplicationContext()).saveActionList("list_main", actionItems);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AdsHelper.showInterstitial(PanelSettingActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyLanguage(this);
        setContentView(R.layout.panel_setting_activity_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        recyclerView = findViewById(R.id.listView);
        EasyTouchApplication app = (EasyTouchApplication) getApplication();
        // Must run before getActionItems() so the list read next is populated.
        app.initialize();
        // copy a list into separate object
        actionItems = new ArrayList<>(app.getActionItems());

        // pad the list with empty slots
        for (int i = actionItems.size(); i < 8; i++) {
            AppItem item = new AppItem(1052, null, null);
            actionItems.add(item);
        }

        Log.d("thanh", "actionItems:" + actionItems.size());

        actionAdapter = new ActionAdapter(this, actionItems);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(actionAdapter);

        // Rows move by dragging only. DragCallback turns each move into an adapter swap.
        DragCallback dragCallback = new DragCallback(actionAdapter);
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        actionAdapter.setActionListener(new ActionAdapter.ActionListener() {
            @Override
            public void onItemClick(View view, AppItem item) {

            }

            @Override
            public void onItemLongClick(View view, AppItem item) {

            }

            @Override
            public void onStartDrag(View view, int type, RecyclerView.ViewHolder viewHolder) {
                // Lets a row's own handle start a drag through the shared touch helper.
                itemTouchHelper.startDrag(viewHolder);
            }

            @Override
            public void onSlotClick(View view, final int position) {
                if (itemPicker != null) {
                    // The listener is replaced on every tap so the chosen app lands in the slot
                    // just tapped, not an earlier one.
                    itemPicker.setListener(new AppChooserDialog.OnAppSelectedListener() {
                        @Override
                        public void onAppSelected(AppItem item) {
                            // Replaces the slot in place and redraws only that row.
                            actionItems.set(position, item);
                            actionAdapter.notifyItemChanged(position);
                        }
                    });
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            itemPicker.show();
                        }
                    });
                }
            }
        });
        appList = new ArrayList<>();

        // doInBackground runs off the main thread. onPostExecute runs on it, so the dialog is
        // built on the UI thread only after the list is complete.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] params) {
                PackageManager pm = getPackageManager();
                List<PackageInfo> packList = pm.getInstalledPackages(0);
                // The seven fixed actions always head the chooser, ahead of any app.
                appList.add(AppConstants.ACTION_HOME);
                appList.add(AppConstants.ACTION_BACK);
                appList.add(AppConstants.ACTION_RECENTS);
                appList.add(AppConstants.ACTION_NOTIFICATIONS);
                appList.add(AppConstants.ACTION_SCREENSHOT);
                appList.add(AppConstants.ACTION_TORCH);
                appList.add(AppConstants.ACTION_SCREEN_RECORD);
                for (int i = 0; i < packList.size(); i++) {
                    PackageInfo packInfo = packList.get(i);
                    // Keeps only packages the launcher can start, which leaves out most system
                    // components.
                    if (pm.getLaunchIntentForPackage(packInfo.packageName) != null && !pm.getLaunchIntentForPackage(packInfo.packageName).toString().isEmpty()) {
                        // Uses the app's label as its name and stores the package name as the icon
                        // path. That non-empty path is what makes finish() keep the entry.
                        AppItem item = new AppItem(1052, packInfo
                                .applicationInfo.loadLabel(pm).toString(), null);
                        item.setIconPath(packInfo.packageName);
                        appList.add(item);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                itemPicker = new AppChooserDialog(PanelSettingActivity.this, appList);
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Allows vertical drags only. The zero swipe flags disable swipe-to-dismiss, so onSwiped is
     * never used.
     */
    public class DragCallback extends ItemTouchHelper.SimpleCallback {

        ActionAdapter adapter;

        public DragCallback(ActionAdapter adapter) {
            super(ItemTouchHelper.DOWN | ItemTouchHelper.UP, 0);
            this.adapter = adapter;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Swaps by current adapter positions on each step, so a long drag is a chain of
            // neighbour swaps.
            adapter.swapItems(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Releasing a row restarts a 250 ms timer before saving. Several quick drags therefore
            // end in one save.
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.saveActions();
                    }
                }, 250);
            } else if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // A new drag cancels any save still pending, so the order is never saved halfway
                // through a move.
                handler.removeCallbacksAndMessages(null);
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }
    }
}
