package com.miletia.elksounds.ringtone;

import android.content.Context;

/**
 * Screen facts for the app's layouts.
 */
public final class DisplayUtils {

    /**
     * A tablet is a device whose smallest screen width is at least 600 dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        // widthPixels follows the current orientation, so it changes when the device rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
