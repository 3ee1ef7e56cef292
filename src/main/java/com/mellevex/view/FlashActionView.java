/*
 * Shows and switches the torch through a FlashlightController created with the view. updateState
 * and onClick both call refreshState first, so the button always starts from the torch's current
 * state, and setActivated carries that state to the view.
 */
package com.mellevex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.prironix.FlashlightController;

/**
 * Torch button of the flash slot. A tap switches the torch; a long press (set by
 * ControlCenterView) opens the blinking panel.
 */
public class FlashActionView extends ImageViewClickAnimation implements View.OnClickListener {
    private FlashlightController flashController;

    public FlashActionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        flashController = new FlashlightController(getContext());
        setOnClickListener(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-reads the state on every attach, since the torch may have changed while the panel was
        // away.
        updateState();
    }

    /**
     * Shows the torch state that the application holds, which may have changed elsewhere.
     */
    public void updateState() {
        flashController.refreshState();
        setActivated(flashController.isTorchOn());
    }

    @Override
    public void onClick(View v) {
        flashController.refreshState();
        // Flips from the refreshed state, so a torch switched off elsewhere is turned on by this
        // tap.
        boolean on = !flashController.isTorchOn();
        flashController.setTorch(on);
        setActivated(on);
    }
}
