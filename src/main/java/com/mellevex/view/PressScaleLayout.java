/*
 * Grows the layout to scaleFactor (1.2 by default) while pressed and returns it to normal size on
 * release or cancel, animated with the shared duration and SmoothInterpolator. Moves leave the
 * scale alone, and every touch still goes on to RelativeLayout's own handling.
 */
package com.mellevex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewPropertyAnimator;
import android.widget.RelativeLayout;

import app.prironix.anim.SmoothInterpolator;
import app.prironix.util.AnimationConfig;

public class PressScaleLayout extends RelativeLayout {
    public float scaleFactor = 1.2F;

    public PressScaleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event != null) {
            int action = event.getAction();
            ViewPropertyAnimator animator;
            if (action == MotionEvent.ACTION_DOWN) {
                animator = this.animate().scaleX(this.scaleFactor);
                animator = animator.scaleY(this.scaleFactor);
            } else if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                animator = null;
            } else {
                animator = this.animate().scaleX(1.0F);
                animator = animator.scaleY(1.0F);
            }

            if (animator != null) {
                // The animator starts by itself on the next frame, so the duration and
                // interpolator set here still apply.
                animator.setDuration(AnimationConfig.animationDuration).setInterpolator(new SmoothInterpolator());
            }
        }

        return super.onTouchEvent(event);
    }
}
