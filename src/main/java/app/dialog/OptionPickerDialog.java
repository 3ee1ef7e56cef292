/*
 * Shows a single-choice list of resolution, bit rate or frame rate values and preselects the
 * stored value. When the dialog is dismissed, it saves the selected value under that type's
 * preference key and writes the option's label into the given TextView. The selection lives in
 * each OptionItem's selected flag, which the click handler, the adapter and the dismiss listener
 * all share. The constructor builds the dialog and shows it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellevex.controlcenter.R;

import app.adapter.OptionAdapter;
import app.model.OptionItem;
import app.prironix.util.PrefUtil;

import java.util.ArrayList;

public class OptionPickerDialog extends Dialog {
    public enum OptionType {
        RESOLUTION,
        BIT_RATE, FRAME_RATE,
    }

    /**
     * Set in the option-type switch and read later by the dismiss listener.
     */
    private String prefKey;
    ArrayList<OptionItem> options;

    public OptionPickerDialog(Context context, OptionType optionType, final TextView target) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.select_resolution_layout);

        ListView listView = findViewById(R.id.listView);
        TextView title = findViewById(R.id.title);
        int val = 0;
        // Each type sets the list, the title, the preference key and the default used when nothing
        // is stored: 1080, 8 and 25 respectively.
        switch (optionType) {
            case RESOLUTION: {
                options = buildResolutionOptions();
                title.setText(R.string.txt_resolution);
                prefKey = PrefUtil.KEY_RESOLUTION;
                val = PrefUtil.getInt(prefKey, 1080, context);
                break;
            }

            case BIT_RATE: {
                options = buildBitRateOptions();
                title.setText(R.string.txt_bit_rate);
                prefKey = PrefUtil.KEY_BIT_RATE;
                val = PrefUtil.getInt(prefKey, 8, context);
                break;
            }
            case FRAME_RATE: {
                options = buildFrameRateOptions();
                title.setText(R.string.txt_frame_rate);
                prefKey = PrefUtil.KEY_FRAME_RATE;
                val = PrefUtil.getInt(prefKey, 25, context);
                break;
            }

        }
        // A stored value that matches no option leaves nothing selected, so dismissing without a
        // tap saves nothing and leaves the target unchanged.
        for (OptionItem option : options) {
            if (option.getValue() == val) {
                option.setSelected(true);
            }
        }

        final OptionAdapter optionAdapter = new OptionAdapter(context, 0, options);
        listView.setAdapter(optionAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Every flag is cleared first so that exactly one option ends up selected.
                for (OptionItem option : options) {
                    option.setSelected(false);
                }
                options.get(position).setSelected(true);
                optionAdapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Runs on any dismissal, the cancel button included. Example: with bit rate and "12 Mbps"
        // selected, it stores 12 and sets the target text to "12 Mbps".
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                for (OptionItem option : options) {
                    if (option.isSelected()) {
                        PrefUtil.putInt(prefKey, option.getValue(), context);
                        target.setText(option.getLabel());
                    }
                }
            }
        });
        show();
    }

    /**
     * Each option's value is the number shown in its label.
     */
    private ArrayList buildBitRateOptions() {
        ArrayList<OptionItem> values = new ArrayList<>();
        values.add(new OptionItem(false, 2, "2 Mbps"));
        values.add(new OptionItem(false, 3, "3 Mbps"));
        values.add(new OptionItem(false, 4, "4 Mbps"));
        values.add(new OptionItem(false, 5, "5 Mbps"));
        values.add(new OptionItem(false, 8, "8 Mbps"));
        values.add(new OptionItem(false, 12, "12 Mbps"));
        return values;
    }

    private ArrayList buildFrameRateOptions() {
        ArrayList<OptionItem> values = new ArrayList<>();
        values.add(new OptionItem(false, 15, "15 FPS"));
        values.add(new OptionItem(false, 20, "20 FPS"));
        values.add(new OptionItem(false, 25, "25 FPS"));
        values.add(new OptionItem(false, 30, "30 FPS"));
        return values;

    }

    private ArrayList buildResolutionOptions() {
        ArrayList<OptionItem> values = new ArrayList<>();
        values.add(new OptionItem(false, 240, "240P"));
        values.add(new OptionItem(false, 360, "360P"));
        values.add(new OptionItem(false, 480, "480P"));
        values.add(new OptionItem(false, 540, "540P"));
        values.add(new OptionItem(false, 720, "720P"));
        values.add(new OptionItem(false, 1080, "1080P"));
        return values;
    }
}
