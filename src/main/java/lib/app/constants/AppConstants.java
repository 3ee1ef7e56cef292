/*
 * Fixed AppItem entries for the slot picker, each built from a type, a label and an icon path. The
 * flash, screenshot and record types match the bundled icons in ActionAdapter; their icon path is
 * null, and only the global actions carry a string there.
 */
package lib.app.constants;

import app.model.AppItem;

/**
 * The built-in actions offered for a panel slot. Flash, screenshot and record use the panel's own
 * slot types. Home, Back, Recents and Notifications are global actions: each has its own type and
 * keeps, in the icon path, the action string that MyAccessServices.performAction runs.
 */
public class AppConstants {
    public static final AppItem ACTION_HOME = new AppItem(1001, "Home", "com.mellevex.assistivetouch_ACTION_HOME");
    public static final AppItem ACTION_BACK = new AppItem(1002, "Back", "com.mellevex.assistivetouch_ACTION_BACK");
    public static final AppItem ACTION_RECENTS = new AppItem(1003, "Recents", "com.mellevex.assistivetouch_ACTION_RECENT_APP");
    public static final AppItem ACTION_NOTIFICATIONS = new AppItem(1004, "Notifications", "com.mellevex.assistivetouch_ACTION_NOTIFICATION");
    public static final AppItem ACTION_TORCH = new AppItem(1010, "Flashlight", null);
    public static final AppItem ACTION_SCREENSHOT = new AppItem(1020, "Screenshot", null);
    public static final AppItem ACTION_SCREEN_RECORD = new AppItem(1039, "Screen record", null);
}
