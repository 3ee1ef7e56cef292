/*
 * Holds one picker choice: only the selected flag can change after construction, so the picker can
 * move the check between items while each value and label stay fixed.
 */
package app.model;

/**
 * One choice of OptionPickerDialog: the stored value, its label, and whether it is the checked row.
 */
public class OptionItem {
    private boolean selected;
    private int value;
    private String label;

    public OptionItem(boolean selected, int value, String label) {
        this.selected = selected;
        this.value = value;
        this.label = label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
