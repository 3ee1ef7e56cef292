/*
 * Gathers static helpers that other classes call on demand: permission and access checks that read
 * system settings or query system services, vendor blur detection by reflection, a bitmap
 * downscale with a two-pass box blur, and the language list with the code that applies the stored
 * language to resources. Nothing is cached, so each call reads the current state again.
 */
package app.prironix.util;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.mellevex.service.MyAccessServices;
import com.mellevex.service.NotificationListener;

import app.model.LanguageOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Checks of the device and the app's permissions, language handling and bitmap helpers.
 */
public class AppUtils {
    /**
     * Codes offered for the language choice, in display order; getLanguages turns each one into a
     * name written in that language itself.
     */
    private static final String[] LANGUAGES = {"en", "de", "es", "fr", "in", "it", "ja", "ko", "pt", "ru", "tr", "vi", "zh"};

    public static void log(String message) {
        Log.d("AppDebug", message);
    }

    /**
     * Do-not-disturb (notification policy) access, which the silent toggle and volume changes need.
     */
    public static boolean hasDndAccess(Context context) {
        // Before API 23 there is no separate policy access to grant, so the check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm.isNotificationPolicyAccessGranted();
    }

    public static boolean isBluetoothAllowed(Context context) {
        // From API 31 the runtime BLUETOOTH_CONNECT permission is checked; earlier the
        // install-time BLUETOOTH_ADMIN permission is checked.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH_ADMIN;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isComponentListed(String list, ComponentName component) {
        if (list != null) {
            // The setting holds flattened component names separated by colons; each entry is
            // parsed and compared whole, and an entry that doesn't parse gives null, which never
            // equals the component. A null list yields false.
            for (String name : list.split(":")) {
                if (component.equals(ComponentName.unflattenFromString(name))) return true;
            }
        }
        return false;
    }

    public static boolean isAccessibilityEnabled(Context context) {
        return isComponentListed(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), new ComponentName(context, MyAccessServices.class));
    }

    public static boolean hasNotificationAccess(Context context) {
        return isComponentListed(Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners"), new ComponentName(context, NotificationListener.class));
    }

    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name among the services the system reports as running; on newer Android
        // versions only the caller's own services are reported.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }

    /**
     * With gesture navigation the system takes a swipe from the bottom edge and the handle gets no
     * release, so the service releases it itself and the opened panel stays locked open.
     */
    public static boolean shouldForceRelease(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "navigation_mode", 0) == 2;
    }

    public static boolean shouldLockAfterOpen(Context context) {
        return shouldForceRelease(context);
    }

    public static String getSystemProperty(Context context, String key) {
        try {
            // SystemProperties is reached by reflection; any failure in the lookup or the call
            // gives an empty string, which isBlurAvailable treats as the property being absent.
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : (String) value;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Samsung's window extension flag, set as in ControlCenterService.setBlurFlag.
     */
    public static boolean supportsSamsungBlur() {
        try {
            // The first path needs both the version field and the flag method; a device lacking
            // either falls through to the single-field check below.
            Build.VERSION.class.getField("SEM_INT");
            WindowManager.LayoutParams.class.getDeclaredMethod("semAddExtensionFlags", int.class);
            return true;
        } catch (Throwable ignore) {
        }
        try {
            WindowManager.LayoutParams.class.getDeclaredField("samsungFlags");
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Whether window blur exists, by the same checks as ControlCenterService.detectBlurType.
     */
    public static boolean isBlurAvailable(Context context) {
        if (supportsSamsungBlur()) return true;
        // The blurRatio field is looked for only when this vendor version property is set;
        // otherwise blur is reported unavailable.
        if (getSystemProperty(context, "ro.miui.ui.version.name").isEmpty()) return false;
        try {
            WindowManager.LayoutParams.class.getField("blurRatio");
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    public static int colorWithAlpha(int color, int alpha) {
        // Keeps the RGB bits and puts alpha in the top byte, masked to 0..255; e.g. alpha 0x80
        // with color 0xFF112233 gives 0x80112233, and alpha 256 gives 0.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    public static CharSequence getAppLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        // Scales to a size×size square with filtering, so a non-square bitmap is stretched, not
        // cropped.
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }

    /**
     * Shrinks the bitmap by scale, then box-blurs it with the given radius, rows then columns.
     */
    public static Bitmap blurBitmap(Bitmap source, float scale, int radius) {
        // Both sides are kept at 1 pixel or more; e.g. a 1080×2340 source at scale 0.1 becomes
        // 108×234.
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap bitmap = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The first pass blurs each row (neighbours 1 apart, rows w apart) and the second each
        // column (neighbours w apart, columns 1 apart), which together give a 2D box blur.
        boxBlur(pixels, w, h, 1, w, radius);
        boxBlur(pixels, h, w, w, 1, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each pixel with its neighbours up to radius along lines of length n; step is the
     * distance between neighbours, lineStep between lines.
     */
    private static void boxBlur(int[] pixels, int n, int lines, int step, int lineStep, int radius) {
        int[] line = new int[n];
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            // The line is copied first so that every average uses the values from before this
            // pass, not pixels already blurred in it.
            for (int i = 0; i < n; i++) line[i] = pixels[base + i * step];
            for (int i = 0; i < n; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at both ends, so edge pixels average fewer neighbours;
                // e.g. with radius 2 the first pixel averages indices 0 to 2, a count of 3.
                for (int k = Math.max(0, i - radius); k <= Math.min(n - 1, i + radius); k++, count++) {
                    int c = line[k];
                    // The unsigned shift keeps an alpha above 127 from sign-extending; each
                    // channel sum is divided by count when written back.
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                }
                pixels[base + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }

    public static List<LanguageOption> getLanguages() {
        List<LanguageOption> languages = new ArrayList<>();
        for (String code : LANGUAGES) {
            Locale locale = new Locale(code);
            // Each name is written in its own language, then its first character is capitalised
            // with that locale's rules.
            String name = locale.getDisplayLanguage(locale);
            languages.add(new LanguageOption(code, name.substring(0, 1).toUpperCase(locale) + name.substring(1)));
        }
        return languages;
    }

    /**
     * Applies the "language" that LanguageDialog stores to the given context and to the
     * application; "auto" follows the system language.
     */
    public static void applyLanguage(Context context) {
        // The language is read from the preferences file named after the package, not from the
        // default file that PrefUtil uses.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
        String code = prefs.getString("language", "auto");
        // For "auto" the locale of the system resources is used, which follows the device setting
        // and not any locale applied to this app earlier.
        Locale locale = "auto".equals(code) ? Resources.getSystem().getConfiguration().locale : new Locale(code);
        Locale.setDefault(locale);
        updateLocale(context.getResources(), locale);
        if (context.getApplicationContext() != null) {
            // The application's resources are updated as well, so strings loaded through the
            // application context follow the same language.
            updateLocale(context.getApplicationContext().getResources(), locale);
        }
    }

    private static void updateLocale(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
