/*
 * Lists the panel's slots for editing. The constructor keeps a reference to the caller's list.
 * onBindViewHolder fills each row and wires the row click and the handle's touch to the
 * ActionListener. swapItems reorders the list as a drag moves rows, and saveActions stores it
 * under "list_main" through EasyTouchApplication. The listener may be unset, and every call checks
 * it.
 */
package lib.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellevex.controlcenter.EasyTouchApplication;
import com.mellevex.controlcenter.R;

import app.model.AppItem;
import app.util.IconLoader;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One row per panel slot: icon, label and a drag handle. It works on the caller's list itself, so
 * reordering here is seen by the caller. Tapping a row reports the slot; touching the handle
 * starts a drag.
 */
public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ViewHolder> {

    /**
     * Only onSlotClick and onStartDrag are called from this adapter.
     */
    public interface ActionListener {
        void onItemClick(View view, AppItem item);

        void onItemLongClick(View view, AppItem item);

        void onStartDrag(View view, int type, RecyclerView.ViewHolder viewHolder);

        void onSlotClick(View view, int position);
    }

    private Context context;
    private ArrayList<AppItem> items;
    private ActionListener listener;

    public ActionAdapter(Context context, ArrayList<AppItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Swaps the two entries in the shared list, then tells the RecyclerView the row moved so it
     * animates without a rebind.
     */
    public void swapItems(int from, int to) {
        Collections.swap(items, from, to);
        notifyItemMoved(from, to);
    }

    /**
     * Saves the current order, leaving out empty slots (type 1052 without a package).
     */
    public void saveActions() {
        ArrayList<AppItem> filled = new ArrayList<>();
        for (AppItem item : items) {
            // Example: [torch 1010, 1052 with no path, 1052 with a package] saves the torch and
            // the app slot; an empty path also counts as empty.
            if (item.getType() != 1052 || (item.getIconPath() != null && item.getIconPath().length() > 0)) {
                filled.add(item);
            }
        }
        ((EasyTouchApplication) context.getApplicationContext()).saveActionList("list_main", filled);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.action_slot_row, parent, false));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final AppItem item = items.get(position);
        holder.label.setText(item.getLabel() != null ? item.getLabel() : context.getString(R.string.slot_empty));
        // A recycled row would otherwise keep the previous row's icon until the new one is set.
        holder.icon.setTag(null);
        holder.icon.setImageDrawable(null);
        int iconId = iconOf(item.getType());
        if (iconId != 0) {
            holder.icon.setImageResource(iconId);
        } else if (item.getType() == 1052 && item.getIconPath() != null) {
            new IconLoader(holder.icon).execute(item.getIconPath());
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at click time, so after drags the row's current slot is
                    // reported, not the one it was bound at.
                    listener.onSlotClick(v, holder.getAdapterPosition());
                }
            }
        });
        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && listener != null) {
                    // The type is captured from the item at bind time.
                    listener.onStartDrag(v, item.getType(), holder);
                }
                // Returning false leaves the touch unconsumed.
                return false;
            }
        });
    }

    /**
     * The bundled icon of a built-in slot type, 0 for apps and global actions.
     */
    private static int iconOf(int type) {
        // Types 1010, 1020 and 1039 match ACTION_TORCH, ACTION_SCREENSHOT and ACTION_SCREEN_RECORD
        // in AppConstants.
        switch (type) {
            case 1010:
                return R.drawable.ic_flash;
            case 1020:
                return R.drawable.ic_screenshot;
            case 1035:
                return R.drawable.ic_camera;
            case 1039:
                return R.drawable.ic_record;
            case 1050:
                return R.drawable.ic_clock;
            case 1051:
                return R.drawable.ic_calculator;
            case 1053:
                return R.drawable.ic_setting_app;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;
        View dragHandle;

        public ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.slot_icon);
            label = view.findViewById(R.id.slot_label);
            dragHandle = view.findViewById(R.id.slot_drag_handle);
        }
    }
}
