/*
 * Shows a full-screen grid of apps and actions that the user can search and pick from. The dialog
 * backs a GridView with AppAdapter. Each change to the search text calls filterApps, which
 * rebuilds the adapter's visible list from a snapshot of the full list. When cells are bound,
 * getView highlights the matched part of each label in red. Tapping a cell dismisses the dialog
 * and then passes that cell's item to the registered listener, if one is set. Each call to show()
 * resets the search text and scroll position and stretches the window to fill the screen.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.mellevex.controlcenter.R;

import app.model.AppItem;
import app.util.AppNameComparator;
import app.util.IconLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class AppChooserDialog extends Dialog {
    private Context context;
    private AppAdapter adapter;
    private GridView gridView;
    private SearchView searchView;
    private ArrayList<AppItem> apps;
    public interface OnAppSelectedListener {
        void onAppSelected(AppItem app);
    }

    /**
     * Read at tap time, so a listener set after the grid is built still receives picks; while it
     * is null, a tap only closes the dialog.
     */
    public OnAppSelectedListener listener;

    public void setListener(OnAppSelectedListener listener) {
        this.listener = listener;
    }

    public AppChooserDialog(Context context, ArrayList<AppItem> apps) {
        super(context);
        this.apps = apps;
        this.context = context;
        // Must run before setContentView in setupViews, because Android rejects window feature
        // requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupViews();
    }

    private void setupViews() {
        setContentView(R.layout.choose_app_popup_layout);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        gridView = findViewById(R.id.listView);
        // The adapter filters this list in place, so the list the caller passed to this dialog
        // changes with every search.
        adapter = new AppAdapter(context, apps);
        gridView.setAdapter(adapter);
        searchView = findViewById(R.id.search);
        // Both callbacks filter in the same way, so results update while typing and again on
        // submit; returning false leaves SearchView's own handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (query != null) {
                    adapter.filterApps(query);
                }
                return false;
            }
            @Override
            public boolean onQueryTextChange(String query) {
                if (query != null) {
                    adapter.filterApps(query);
                }
                return false;
            }
        });


    }
    @Override
    public void show() {
        // Clears the text left from an earlier opening without submitting it, and moves focus from
        // the search box to the grid.
        searchView.setQuery("", false);
        searchView.clearFocus();
        gridView.requestFocus();
        gridView.scrollTo(0,0);
        // Copies the current window attributes so that only width and height change; they are
        // applied after super.show() so the dialog fills the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height= WindowManager.LayoutParams.MATCH_PARENT;
        super.show();
        getWindow().setAttributes(lp);

    }

    /**
     * Backs the grid with a list it edits in place: filteredApps is the same list given to
     * ArrayAdapter, so its size is the grid's item count, while allApps is the copy used to refill
     * it.
     */
    public class AppAdapter extends ArrayAdapter {
        ArrayList<AppItem> filteredApps;
        ArrayList<AppItem> allApps;
        Context context;
        /**
         * Holds the last lowercased search text; it stays null until the first search, and getView
         * uses it to find the part of each label to highlight.
         */
        private String query;

        public AppAdapter(Context context, ArrayList<AppItem> apps) {
            super(context, R.layout.choose_app_item_layout, apps);
            filteredApps = apps;
            allApps = new ArrayList<>(apps);
            this.context = context;

        }

        /**
         * Precondition: newText is non-null, which both search callbacks check. Example: "CAM"
         * becomes "cam"; the label "Camera" lowercases to "camera", contains the query and is
         * kept; the kept items are then sorted by an AppNameComparator built from the query.
         */
        public void filterApps(String newText) {
            if (filteredApps == null || allApps == null) {
                return;
            }
            query = newText.toLowerCase(Locale.getDefault());
            filteredApps.clear();
            ArrayList filtered = new ArrayList();
            // Empty text restores every item, nulls included, in the original order and without
            // sorting.
            if (query.length() == 0) {
                filteredApps.addAll(allApps);
            } else {
                for (AppItem appItem : allApps) {
                    // Null items are skipped while filtering, so they reappear only when the
                    // search is empty.
                    if (appItem != null) {
                        if (appItem.getLabel()
                                .toLowerCase(Locale.getDefault())
                                .contains(query)) {
                            filtered.add(appItem);
                        }
                    }
                }

                filteredApps.addAll(filtered);

                Collections.sort(filteredApps, new AppNameComparator(query));
            }
            // Without this call the grid keeps its old item count and cells.
            notifyDataSetChanged();
        }

        private class ViewHolder {
            ImageView icon;
            TextView label;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // New cells are inflated once, their views are kept in a holder stored in the tag, and
            // the radio button is hidden; recycled cells just read the holder back.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.choose_app_item_layout, null, false);
                holder = new ViewHolder();
                holder.icon = view.findViewById(R.id.custom_button_layout_img);
                holder.label = view.findViewById(R.id.custom_button_layout_text);
                view.findViewById(R.id.radio).setVisibility(View.GONE);
                view.setTag(holder);
            }else {
                holder = (ViewHolder) view.getTag();
            }
            final AppItem item = filteredApps.get(position);
            if (item != null) {
                String name = item.getLabel();
                String text = name.toLowerCase(Locale.getDefault());
                // Colors the first occurrence of the query red while keeping the label's own
                // letter case. Example: label "Calculator" with query "cul" gives index 3, len 3
                // and end 6, so "cul" is colored.
                if (query != null && !query.equals("") && text.contains(query)) {
                    int index = text.indexOf(query);
                    int len = query.length();
                    int end = index + len;
                    // Keeps the span end within the length of the lowercased text.
                    if ((index + len) > text.length()) {
                        end = text.length();

                    }
                    Spannable spannable = Spannable.Factory.getInstance().newSpannable(name);
                    spannable.setSpan(new ForegroundColorSpan(Color.RED), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.label.setText(spannable, TextView.BufferType.SPANNABLE);
                } else {
                    holder.label.setText(name);
                }
                // Padding is reset first because a recycled cell may still carry the padding set
                // for an earlier item; only some types below add it back.
                holder.icon.setPadding(0, 0, 0, 0);
                int padding = view.getResources()
                        .getDimensionPixelOffset(R.dimen.panel_action_padding);

                // Drops the claim of a load started for the cell's earlier item, so its late result
                // is not shown on this one.
                holder.icon.setTag(null);

                // built-in action types show a bundled icon; 1052 loads an image from the item's path
                switch (item.getType()) {
                    case 1020:
                        holder.icon.setBackgroundResource(R.drawable.corner_background_small);
                        holder.icon.setImageResource(R.drawable.ic_screenshot);
                        holder.icon.setPadding(padding, padding, padding, padding);
                        break;
                    case 1039:
                        holder.icon.setBackgroundResource(R.drawable.corner_background_small);
                        holder.icon.setImageResource(R.drawable.ic_record);
                        holder.icon.setPadding(padding, padding, padding, padding);
                        break;
                    case 1035:
                        holder.icon.setBackgroundResource(R.drawable.corner_background_small);
                        holder.icon.setImageResource(R.drawable.ic_camera);
                        holder.icon.setPadding(padding, padding, padding, padding);
                        break;
                    case 1010:
                        holder.icon.setBackgroundResource(R.drawable.corner_background_small);
                        holder.icon.setImageResource(R.drawable.ic_flash);
                        break;

                    case 1051:
                        holder.icon.setBackgroundResource(R.drawable.corner_background_small);
                        holder.icon.setImageResource(R.drawable.ic_calculator);
                        holder.icon.setPadding(padding, padding, padding, padding);
                        break;
                    case 1053:
                        holder.icon.setBackgroundResource(R.drawable.corner_background_small);
                        holder.icon.setImageResource(R.drawable.ic_setting_app);
                        break;
                    case 1050:
                        holder.icon.setBackgroundResource(R.drawable.corner_background_small);
                        holder.icon.setImageResource(R.drawable.ic_clock);
                        holder.icon.setPadding(padding, padding, padding, padding);
                        break;


                    case 1052:
                        holder.icon.setBackground(null);
                        holder.icon.setImageDrawable(null);
                        if (item.getIconPath() != null){
                            // The image loads in the background; a null path leaves the cell
                            // without an image.
                            new IconLoader(holder.icon).execute(item.getIconPath());

                        }
                        break;
                    default:
                        holder.icon.setBackground(null);
                        holder.icon.setImageDrawable(null);
                        break;
                }
            }
            // The click handler is set on every bind so that it carries the item now at this
            // position; the dialog closes before the listener runs, and a null item is passed on
            // as null.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onAppSelected(item);
                    }
                }
            });
            return view;
        }

    }
}
