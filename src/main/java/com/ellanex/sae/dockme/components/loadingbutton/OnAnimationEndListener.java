/*
 * Single no-argument callback type for notifying that an animation has ended.
 */
package com.ellanex.sae.dockme.components.loadingbutton;

public interface OnAnimationEndListener {
    void onAnimationEnd();
}
