/*
 * Builds a full-screen translucent dialog with a message and Retry and Cancel buttons that back
 * presses and outside taps cannot dismiss. Its window is resized to 85% of the screen width and
 * 75% of the height over a 0.5 dim. The constructor inflates the layout, caches the three views
 * and sizes the window. Callers then set the text and one listener per button; the listeners
 * decide when to dismiss.
 */
package com.ellanex.sae.dockme.components.RetryCancelDialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ellanex.sae.dockme.R;

/**
 * 
 *  RetryCancelDialog class is used to generate a 
 *  custom dialog with 2 buttons ( Retry and Cancel ).
 * 
 */
public class RetryCancelDialog extends Dialog {
    private static final String TAG = RetryCancelDialog.class.getCanonicalName();

    private static final double WIDTH_SCALE_FACTOR_REGION     = 0.85;
    private static final double HEIGHT_SCALE_FACTOR_REGION    = 0.75;

    private TextView mTextView;
    private Button mBtn_retry;
    private Button mBtn_cancel;

    public RetryCancelDialog(Context context) {
        // This theme leaves the window frameless and full-screen until setupDialog narrows it.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Must run before setContentView, because Android refuses feature requests after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set Content View
        setContentView(R.layout.retry_cancel_dialog);
        // Only the two buttons can close the dialog, so each listener should dismiss it when that
        // is wanted.
        setCancelable(false);

        // The lookups depend on the layout having been set just above; before that they would
        // return null.
        mTextView       = findViewById(R.id.textView);
        mBtn_retry      = findViewById(R.id.retry_btn);
        mBtn_cancel     = findViewById(R.id.cancel_btn);

        setupDialog(this,context);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public void setText(int resId) {
        mTextView.setText(resId);
    }

    public void onRetryButtonPressed(View.OnClickListener listener) {
        mBtn_retry.setOnClickListener(listener);
    }

    public void onCancelButtonPressed(View.OnClickListener listener) {
        mBtn_cancel.setOnClickListener(listener);
    }


    public static RetryCancelDialog generateDialog(Context context) {
        Log.d(TAG, "RetryCancelDialog");
        // The cast cannot fail, because setupDialog hands back the very object it received.
        return (RetryCancelDialog)setupDialog(new RetryCancelDialog(context), context);
    }

    /**
     * Accepts any Dialog and returns it unchanged in identity. For a 720 x 1280 pixel display it
     * sets the layout to (int)(720 * 0.85) = 612 by (int)(1280 * 0.75) = 960.
     */
    private static Dialog setupDialog(Dialog dialog, Context context) {
        Log.d(TAG, "setupDialog");

        /*
        Get Display Metrics
         */
        DisplayMetrics displayMetrics   = context.getResources().getDisplayMetrics();
        int dialogWidth                 = displayMetrics.widthPixels;
        int dialogHeight                = displayMetrics.heightPixels;

        // Resize the dialog
        WindowManager.LayoutParams dimmer = dialog.getWindow().getAttributes();
        dimmer .dimAmount = 0.5f;

        dialog.getWindow().setAttributes(dimmer );
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setLayout((int)(dialogWidth * WIDTH_SCALE_FACTOR_REGION),
                (int)(dialogHeight *  HEIGHT_SCALE_FACTOR_REGION));

        return dialog;
    }
}
