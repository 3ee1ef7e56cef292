/*
 * Reports which choice, by index, the user picked.
 */
package app.model;

public interface SelectionListener {
    public void onSelected(int index);
}
