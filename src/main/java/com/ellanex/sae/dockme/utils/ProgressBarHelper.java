/*
 * Keeps at most one non-cancelable progress dialog in a static field. Showing a new dialog first
 * dismisses the current one, and dismissing clears the field whether or not a dialog was showing.
 */
package com.ellanex.sae.dockme.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One progress dialog at a time, shown over the given activity.
 */
public final class ProgressBarHelper {
    private static ProgressDialog mProgressDialog;

    private ProgressBarHelper() {
    }

    public static void displayProgressDialog(Activity activity, String message) {
        dismissProgressDialog();
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }
}
