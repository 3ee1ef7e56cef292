package com.mellevex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewPropertyAnimator;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import app.prironix.anim.SmoothInterpolator;
import app.prironix.util.AnimationConfig;

/**
 * Panel button that grows by scaleFactor while pressed. clickListener is the panel it sits in, so
 * an action can close the panel before it opens something.
 */
public class ImageViewClickAnimation extends AppCompatImageView {
    public float scaleFactor = 1.1F;
    public ControlCenterView clickListener;

    public ImageViewClickAnimation(Context context, @Nullable AttributeSet attrs) {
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
