/*
 * Holds one choosable entry with an integer type, a display label and an optional icon path; the
 * type selects the chooser's icon and alone decides equality.
 */
package app.model;

public class AppItem {
    private int type;
    private String label;
    private String iconPath;
    public AppItem(){
    }

    public AppItem(int type, String label, String iconPath) {
        this.type = type;
        this.label = label;
        this.iconPath = iconPath;
    }

    public AppItem(int type, String label, String iconPath, int color) {
        this.type = type;
        this.label = label;
        this.iconPath = iconPath;
    }

    public int getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }


    public String getIconPath() {
        return iconPath;
    }
    public void setIconPath(String path){
        this.iconPath = path;
    }
    /**
     * Two items are equal when their types match, whatever their labels, and hashCode returns the
     * type to agree with this.
     */
    @Override
    public boolean equals(Object obj) {
        AppItem app = (AppItem) obj;
        return this.type == app.getType();

    }

    @Override
    public int hashCode() {
        return this.type;
    }
}
