/*
 * Subclass of the loading-button library's CircularProgressButton that adds no behavior. Each
 * constructor only forwards to the matching superclass constructor, so the view can be created
 * from code or inflated from XML with or without a default style attribute.
 */
package com.ellanex.sae.dockme.components.loadingbutton;

import android.content.Context;
import android.util.AttributeSet;

import com.github.leandroborgesferreira.loadingbutton.customViews.CircularProgressButton;

public class EllanexLoadingButton extends CircularProgressButton {
    public EllanexLoadingButton(Context context) {
        super(context);
    }

    public EllanexLoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllanexLoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
