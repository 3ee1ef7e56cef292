/*
 * Base of the panel's action buttons. Every touch goes to AnimationConfig.pressScale with
 * scaleFactor and then to the image view's own handling, so clicks still work.
 */
package com.mellevex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import app.prironix.util.AnimationConfig;

/**
 * Panel button that grows by scaleFactor while pressed. panel is the one it sits in, so
 * an action can close the panel before it opens something.
 */
public class ImageViewClickAnimation extends AppCompatImageView {
    public float scaleFactor = 1.1F;
    /**
     * Null until the owner sets it; subclasses check it before closing the panel.
     */
    public ControlCenterView panel;

    public ImageViewClickAnimation(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        AnimationConfig.pressScale(this, event, scaleFactor);
        return super.onTouchEvent(event);
    }
}
