/*
 * Shows and hides a panel layout, with a fade only once setAnimationType has chosen 4. Setting the
 * visibility it already has plays nothing, so repeated calls don't restart the fade.
 */
package com.mellevex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Layout whose visibility changes play the animation chosen by setAnimationType. Type 4 fades in
 * and out; other types change visibility at once.
 */
public class ConstraintLayoutAnimation extends ConstraintLayout {
    /**
     * Stays 0 until setAnimationType is called, so visibility changes are immediate by default.
     */
    private int animationType;

    public ConstraintLayoutAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationType(int type) {
        animationType = type;
    }

    @Override
    public void setVisibility(int visibility) {
        if (animationType == 4 && visibility != getVisibility()) {
            // A hidden view with a running animation is still drawn by its parent until the
            // animation ends, so the fade-out shows too.
            startAnimation(AnimationUtils.loadAnimation(getContext(),
                    visibility == VISIBLE ? android.R.anim.fade_in : android.R.anim.fade_out));
        }
        super.setVisibility(visibility);
    }
}
