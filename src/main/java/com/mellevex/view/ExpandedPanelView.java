/*
 * Plain ConstraintLayout base for the overlay panels; it adds no drawing or touch handling of its
 * own, only the public active flag.
 */
package com.mellevex.view;

import android.content.Context;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Base of the panels that ControlCenterView lays over its main layout (brightness, volume, flash,
 * music). It consumes no touches itself, so a tap beside a panel's content reaches the root view
 * and closes the panel.
 */
public class ExpandedPanelView extends ConstraintLayout {
    public boolean active;

    public ExpandedPanelView(Context context) {
        super(context);
    }
}
