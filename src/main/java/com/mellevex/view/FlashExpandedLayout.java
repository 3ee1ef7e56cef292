/*
 * Drives an expanded flashlight panel in which the torch blinks in step with an alpha animation on
 * the icon. Starting the animation turns the torch on, each repeat flips it, and ending or
 * cancelling it turns it off, so starting or cancelling the blink through animateAlpha is how the
 * torch is controlled. The switch flips flashOn and starts or cancels the blink, and the vertical
 * bar's value becomes the blink period in milliseconds. On attach the panel reads the torch state,
 * and hiding the panel stops the blink.
 */
package com.mellevex.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.NonNull;

import app.prironix.FlashlightController;
import com.mellevex.controlcenter.R;

public class FlashExpandedLayout extends ExpandedPanelView implements Animation.AnimationListener, View.OnClickListener, VerticalSeekBar.SeekBarChangedListener {
    public VerticalSeekBar seekBar;
    public ImageViewClickAnimation switchView;
    public ImageViewClickAnimation iconView;
    public Animation blinkAnimation;
    private boolean flashOn;
    private FlashlightController flashController;

    public FlashExpandedLayout(@NonNull Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.flash_expanded_layout, this, true);
        iconView = findViewById(R.id.icon_flash_expanded);
        switchView = findViewById(R.id.flash_on_off_expanded);
        seekBar = findViewById(R.id.seekbar_flash_expanded);
        switchView.setOnClickListener(this);
        seekBar.setSeekbarChangedListener(this);

        // Fades from transparent to opaque and back without end, so each repeat marks one half of
        // a blink cycle.
        blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
        blinkAnimation.setDuration(200);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setAnimationListener(this);
        flashController = new FlashlightController(getContext());
    }

    /**
     * Fades icon, bar and switch to full or dimmed alpha; only when animate is true does it start
     * or cancel the blink, and with it the torch.
     */
    public final void animateAlpha(boolean show, boolean animate) {
        if (iconView != null && seekBar != null && switchView != null) {
            if (show) {
                iconView.animate().setDuration(300).alpha(1.0f).start();
                seekBar.animate().setDuration(300).alpha(1.0f).start();
                switchView.animate().setDuration(300).alpha(1.0f).start();
                if (animate) iconView.startAnimation(blinkAnimation);
            } else {
                iconView.animate().setDuration(300).alpha(0.3f).start();
                seekBar.animate().setDuration(300).alpha(0.3f).start();
                switchView.animate().setDuration(300).alpha(0.3f).start();
                if (animate) blinkAnimation.cancel();
            }
        }
    }

    @Override
    public void onProgressChanged(VerticalSeekBar seekbar, int progress) {
        if (seekbar != null && seekbar.getId() == R.id.seekbar_flash_expanded) {
            if (blinkAnimation != null) {
                // The value reported by the bar becomes the animation duration, so a larger value
                // slows the blink; for example 255 makes the torch change state every 255 ms.
                blinkAnimation.setDuration(progress);
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (flashController != null) flashController.setTorch(false);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        if (flashController != null) {
            // Toggles from the controller's reported state, so successive repeats alternate the
            // torch on and off.
            flashController.setTorch(!flashController.isTorchOn());
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (flashController != null) flashController.setTorch(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The state is refreshed before it is read, and the same value is passed as both flags, so
        // a lit torch resumes blinking while a dark one only dims the controls.
        flashController.refreshState();
        flashOn = flashController.isTorchOn();
        animateAlpha(flashController.isTorchOn(), flashOn);
    }

    @Override
    public void onClick(View v) {
        if (v != null && v.getId() == R.id.flash_on_off_expanded) {
            flashOn = !flashOn;
            animateAlpha(flashOn, true);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The icon is no longer drawn, so the blink is ended here; onAnimationEnd turns it off.
        blinkAnimation.cancel();
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any change away from VISIBLE stops the blink and clears flashOn, so the next tap on the
        // switch starts blinking again; the null check covers a call that arrives before the
        // constructor has assigned the animation.
        if (visibility != VISIBLE) {
            if (blinkAnimation != null) {
                blinkAnimation.cancel();
            }
            flashOn = false;
        }
    }
}
