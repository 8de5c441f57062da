/*
 * Builds a full-screen translucent dialog with one message and an OK button that back presses and
 * outside taps cannot dismiss. The window is then shrunk to 85% of the display width and 75% of
 * its height, with a half-strength dim behind it. The constructor inflates the layout and sizes
 * the window. Callers then set the text and the OK listener; generateDialog wraps construction and
 * runs the sizing step once more.
 */
package com.ellanex.sae.dockme.components.InfoDialog;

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

public class InfoDialog extends Dialog {
    private static final String TAG = InfoDialog.class.getCanonicalName();

    private static final double WIDTH_SCALE_FACTOR_REGION     = 0.85;
    private static final double HEIGHT_SCALE_FACTOR_REGION    = 0.75;

    private TextView mTextView;
    private Button mBtn_ok;

    public InfoDialog(Context context) {
        // The translucent fullscreen theme gives the window no frame of its own, so its final size
        // comes only from setupDialog.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set Content View
        setContentView(R.layout.info_dialog);
        // Since nothing but the button can close it, the OK listener is where the dialog gets
        // dismissed.
        setCancelable(false);

        // Looked up only after setContentView, otherwise the views would not exist yet and these
        // would be null.
        mTextView       = findViewById(R.id.textView);
        mBtn_ok         = findViewById(R.id.ok_btn);

        setupDialog(this,context);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public void setText(int resId) {
        mTextView.setText(resId);
    }

    /**
     * Replaces any earlier listener; the dialog installs none of its own.
     */
    public void onOKButtonPressed(View.OnClickListener listener) {
        mBtn_ok.setOnClickListener(listener);
    }


    public static InfoDialog generateDialog(Context context) {
        Log.d(TAG, "InfoDialog");
        return setupDialog(new InfoDialog(context), context);
    }

    /**
     * Sizes from the current display metrics: on a 1080 x 1920 pixel screen the window becomes
     * (int)(1080 * 0.85) = 918 by (int)(1920 * 0.75) = 1440. It returns the same dialog it was
     * given.
     */
    private static InfoDialog setupDialog(InfoDialog dialog, Context context) {
        Log.d(TAG, "setupDialog");

        /*
        Get Display Metrics
         */
        DisplayMetrics displayMetrics   = context.getResources().getDisplayMetrics();
        int dialogWidth                 = displayMetrics.widthPixels;
        int dialogHeight                = displayMetrics.heightPixels;

        // Resize the dialog
        WindowManager.LayoutParams dimmer =  dialog.getWindow().getAttributes();
        dimmer.dimAmount = 0.5f;

        dialog.getWindow().setAttributes(dimmer);
        // FLAG_DIM_BEHIND is what makes the 0.5 dimAmount set above take effect on the content
        // behind the window.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setLayout((int)(dialogWidth * WIDTH_SCALE_FACTOR_REGION),
                (int)(dialogHeight *  HEIGHT_SCALE_FACTOR_REGION));

        return dialog;
    }
}
