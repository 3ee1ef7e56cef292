/*
 * Tile layout that hands every touch to AnimationConfig.pressScale with scaleFactor before the
 * usual ConstraintLayout handling.
 */
package com.mellevex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.prironix.util.AnimationConfig;

/**
 * Panel tile that grows by scaleFactor while pressed and returns on release or cancel.
 */
public class ConstraintLayoutClickAnimation extends ConstraintLayout {
    public float scaleFactor = 1.05F;

    public ConstraintLayoutClickAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        AnimationConfig.pressScale(this, event, scaleFactor);
        // Returning the superclass result leaves click and long-click handling to the base view.
        return super.onTouchEvent(event);
    }
}
