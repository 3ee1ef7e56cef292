/*
 * Holds a shortcut's title, subtitle and icon and can be written to a Parcel. Only the title and
 * subtitle are written, title first.
 */
package app.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class ShortcutInfo implements Parcelable {
    private String subtitle;
    private Drawable icon;
    private String title;


    public Drawable getIcon() {
        return this.icon;
    }

    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable
            .Creator() {

        // Must read in writeToParcel's order, title and then subtitle; the icon stays null on the
        // rebuilt copy.
        public ShortcutInfo createFromParcel(Parcel parcel) {
            ShortcutInfo shortcutInfo = new ShortcutInfo();
            shortcutInfo.title = parcel.readString();
            shortcutInfo.subtitle = parcel.readString();
            return shortcutInfo;
        }

        public ShortcutInfo[] newArray(int size) {
            return null;
        }
    };

    public void setIcon(Drawable drawable) {
        this.icon = drawable;
    }

    public void setTitle(String str) {
        this.title = str;
    }

    public void setSubtitle(String str) {
        this.subtitle = str;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.title);
        parcel.writeString(this.subtitle);
    }
}
