/*
 * Widens the handle's touch area beyond its visible bar. onMeasure lets FrameLayout measure the
 * children at the window's own size, then enlarges only this view along the side that came with an
 * EXACTLY spec and records that side in alongWidth. onLayout reads that flag to centre each child
 * along the same side, so it relies on measure having run first.
 */
package com.mellevex.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Root of the handle window; ControlCenterService inflates the bar into it as child 0. The window
 * fixes the side that runs along the screen edge to the bar's length. The touch area along that
 * side is actionViewSize instead, with the bar in its middle.
 */
public class ChatHeadView extends FrameLayout {
    private int actionViewSize;
    private boolean alongWidth;

    public ChatHeadView(Context context) {
        super(context);
    }

    /**
     * requestLayout applies the new size on the next measure pass.
     */
    public void setActionViewSize(int size) {
        actionViewSize = size;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The children keep the window's size; only this view's own size grows.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Worked case: actionViewSize 60 and a bar 20 wide on an EXACTLY width give a measured
        // width of 60; a bar already wider than 60 keeps its own width.
        alongWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
        if (alongWidth) {
            setMeasuredDimension(Math.max(actionViewSize, getMeasuredWidth()), getMeasuredHeight());
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            setMeasuredDimension(getMeasuredWidth(), Math.max(actionViewSize, getMeasuredHeight()));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (alongWidth) {
                // With this view 60 wide and a child 20 wide, the child moves so its left edge
                // sits at 20.
                child.offsetLeftAndRight((getWidth() - child.getWidth()) / 2 - child.getLeft());
            } else {
                child.offsetTopAndBottom((getHeight() - child.getHeight()) / 2 - child.getTop());
            }
        }
    }
}
