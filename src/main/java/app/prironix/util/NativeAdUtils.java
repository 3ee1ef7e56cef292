/*
 * Hides the ad card as soon as loading is requested, so the layout never shows an empty ad slot;
 * testDeviceIds starts empty and this class adds nothing to it.
 */
package app.prironix.util;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad helpers. No native ad source is served here (see stubs/ for the ad stand-in), so every
 * native ad request ends with no fill and its card stays hidden.
 */
public class NativeAdUtils {
    /**
     * Devices that get test ads; none are registered.
     */
    public static final List<String> testDeviceIds = new ArrayList<>();

    public static void loadNativeAds(Activity activity, View card, View container) {
        card.setVisibility(View.GONE);
    }
}
