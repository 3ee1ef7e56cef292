/*
 * Offers screen-off timeouts as radio buttons. The constructor inflates screen_timeout_options and
 * adds one button per entry of two parallel resource arrays, each tagged with its timeout.
 * Becoming visible checks the button whose tag equals the stored timeout. A click reports to the
 * Callback, then writes that button's tag or asks for the grant.
 */
package com.mellevex.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.prironix.AutoRotateController;
import app.prironix.util.AnimationConfig;
import callbacks.Callback;
import com.mellevex.controlcenter.R;

/**
 * Screen timeout picker shown in place of the panel. On a pick the listener is told, so the panel
 * shows again, and the pick is written to SCREEN_OFF_TIMEOUT. Without the write-settings grant the
 * panel closes instead and the grant screen opens after the close animation.
 */
public class ScreenTimeOutLayout extends FrameLayout implements View.OnClickListener {
    private Callback listener;
    /**
     * Null unless the owner sets it; the closing step checks it first.
     */
    public ControlCenterView panel;
    private RadioGroup options;

    public ScreenTimeOutLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.screen_timeout_options, this, true);
        options = findViewById(R.id.timeout_options);
        // labels must hold at least as many entries as timeouts, because each index pairs a value
        // with its label.
        int[] timeouts = getResources().getIntArray(R.array.screen_timeout_values);
        String[] labels = getResources().getStringArray(R.array.screen_timeout_labels);
        for (int i = 0; i < timeouts.length; i++) {
            RadioButton button = new RadioButton(context);
            // A generated id lets RadioGroup.check select the button later.
            button.setId(View.generateViewId());
            // The tag is an Integer, so findViewWithTag can match the stored setting by value.
            button.setTag(timeouts[i]);
            button.setText(labels[i]);
            button.setTextColor(ContextCompat.getColor(context, R.color.panel_text));
            button.setOnClickListener(this);
            options.addView(button);
        }
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // options is null until the constructor has inflated the layout, so calls before that are
        // skipped.
        if (changedView == this && visibility == VISIBLE && options != null) {
            // Marks the stored timeout; a value that is not offered leaves none marked.
            View current = options.findViewWithTag(Settings.System.getInt(getContext().getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT, 0));
            if (current != null) options.check(current.getId());
            else options.clearCheck();
        }
    }

    @Override
    public void onClick(View v) {
        // The listener is told before any write, so the panel returns whether or not the write can
        // happen.
        if (listener != null) listener.onComplete();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(getContext())) {
            // Unboxes the Integer tag set in the constructor.
            Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, (int) v.getTag());
        } else {
            if (panel != null) panel.hideWithAnimation();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new AutoRotateController(getContext()).requestWriteSettings();
                }
            }, AnimationConfig.launchDelayMs);
        }
    }
}
