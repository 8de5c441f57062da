/*
 * Resolves a color resource against the activity's theme and sets it as the window's status bar
 * color.
 */
package com.ellanex.sae.dockme.utils;

import android.app.Activity;

import androidx.core.content.ContextCompat;

public final class StatusBarHelper {

    private StatusBarHelper() {
    }

    public static void setStatusBarColor(Activity activity, int colorResId) {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorResId));
    }
}
