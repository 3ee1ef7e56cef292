package com.mellevex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewPropertyAnimator;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.prironix.anim.SmoothInterpolator;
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
        if (event != null) {
            ViewPropertyAnimator animator = null;
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                animator = animate().scaleX(scaleFactor).scaleY(scaleFactor);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                animator = animate().scaleX(1.0F).scaleY(1.0F);
            }
            if (animator != null) {
                animator.setDuration(AnimationConfig.animationDuration).setInterpolator(new SmoothInterpolator());
            }
        }
        return super.onTouchEvent(event);
    }
}
