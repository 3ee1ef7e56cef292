/*
 * Binds OptionItem objects to checkable rows: getView inflates option_picker_row when no view is
 * given for recycling, then sets the row's text and checked state from the item at that position.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.mellevex.controlcenter.R;

import app.model.OptionItem;

import java.util.List;

/**
 * Rows of OptionPickerDialog: each shows its option's label, checked when the option is selected.
 */
public class OptionAdapter extends ArrayAdapter<OptionItem> {

    public OptionAdapter(Context context, int resource, List<OptionItem> options) {
        super(context, resource, options);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as it is; its text and checked state are always overwritten
        // below, so nothing from its previous item carries over.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.option_picker_row, parent, false);
        }
        OptionItem option = getItem(position);
        CheckedTextView row = (CheckedTextView) view;
        row.setText(option.getLabel());
        row.setChecked(option.isSelected());
        return view;
    }
}
