/*
 * Wraps the default SharedPreferences in static helpers: every read supplies its own fallback and
 * every write uses apply. apply saves to disk in the background but updates memory at once, so a
 * read right after a write in the same process already sees the new value.
 */
package app.prironix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's settings in the default SharedPreferences. Names that stand for the
 * same value share one key.
 */
public class PrefUtil {
    public static final String KEY_RESOLUTION = "record_resolution";
    public static final String KEY_BIT_RATE = "record_bit_rate";
    public static final String KEY_FRAME_RATE = "record_frame_rate";
    /**
     * Set once the permission has been requested, so a later refusal without rationale reads as
     * a permanent denial.
     */
    public static final String STORAGE_PERMISSION_KEY = "storage_permission_requested";
    public static final String AUDIO_PERMISSION_KEY = "audio_permission_requested";
    /**
     * Plays the same role as the other requested-permission keys, for the media control
     * permission.
     */
    public static final String KEY_PERMISSION = "media_control_permission_requested";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getInt(String key, int defValue, Context context) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * Sizes are stored in pixels.
     */
    public static int getSize(String key, int defValue, Context context) {
        // Sizes share the int store, so a key written by putInt reads back unchanged here, and the
        // reverse.
        return getInt(key, defValue, context);
    }

    public static void putSize(String key, int value, Context context) {
        putInt(key, value, context);
    }

    public static String getString(String key, Context context) {
        // A missing key reads as an empty string rather than null, so callers can use the result
        // directly.
        return prefs(context).getString(key, "");
    }

    public static boolean getBoolean(Context context, String key) {
        // Plain booleans default to false, unlike getFlag below, so the same unset key reads false
        // here but true through getFlag.
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * A flag is on until it is cleared, e.g. "FIRST_TIME" on the first launch.
     */
    public static boolean getFlag(Context context, String key) {
        return prefs(context).getBoolean(key, true);
    }

    public static void setFlag(String key, Context context, boolean value) {
        putBoolean(context, key, value);
    }
}
