/*
 * Stand-in for the loading-button library's CircularProgressButton, which no registry here serves.
 * A small working Button: while its animation runs it is disabled and shows "…" in place of its
 * text; stopAnimation and dispose bring the text back and enable it again.
 */
package com.github.leandroborgesferreira.loadingbutton.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CircularProgressButton extends Button {
    private CharSequence mIdleText;

    public CircularProgressButton(Context context) {
        super(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startAnimation() {
        if (mIdleText == null) {
            mIdleText = getText();
            setText("…");
            setEnabled(false);
        }
    }

    public void stopAnimation() {
        if (mIdleText != null) {
            setText(mIdleText);
            mIdleText = null;
            setEnabled(true);
        }
    }

    public void dispose() {
        stopAnimation();
    }
}
