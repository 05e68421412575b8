/*
 * Static helpers that read the display metrics and a bool resource, so callers can choose how many
 * columns to lay out.
 */
package com.valviren.achaseptriasamyheartoffline;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measurements and layout settings used to fit column counts to the screen.
 */
public final class ScreenUtils {

    /**
     * The private constructor stops instances from being made; the class has only static methods.
     */
    private ScreenUtils() {
    }

    /**
     * Returns the width of the screen in its natural, portrait orientation, in pixels:
     * the smaller of the display's width and height, so it does not change when the screen turns.
     *
     * @param context Current context, will be used to access the display metrics.
     * @return the portrait width of the screen in pixels.
     */
    public static int getScreenWidth(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 1920 display gives 1080 in portrait and in landscape alike.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Tells whether column counts are fitted to the width of their view, as set by the bool
     * resource {@code adaptive_columns}, which a resource qualifier can turn off.
     *
     * @param context Current context, will be used to access resources.
     * @return true if column counts adapt to the available width.
     */
    public static boolean useAdaptiveColumns(final Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }
}
