/*
 * Sets both system bar colours on an activity's window in one call.
 */
package com.talreria.open.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public final class SystemBarUtils {
    private SystemBarUtils() {
    }

    /** Colours the status bar and the navigation bar. */
    public static void apply(Activity activity, int statusColor, int navColor) {
        Window window = activity.getWindow();
        // Without this flag the window does not draw the bar backgrounds, and the colours set
        // below do not show.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusColor);
        window.setNavigationBarColor(navColor);
    }
}
