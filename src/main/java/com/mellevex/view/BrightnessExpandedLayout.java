/*
 * Shows an expanded brightness panel with a vertical bar, an icon that follows the level, and a
 * button that toggles automatic brightness. The panel registers itself as the bar's listener, so
 * each drag arrives in onProgressChanged. That method updates the icon and writes
 * SCREEN_BRIGHTNESS, and the bar does no settings writes of its own while a listener is attached.
 * When the panel is attached, it reads the system mode and level to set the button's alpha, the
 * bar's enabled state and the bar position. Tapping the auto button flips SCREEN_BRIGHTNESS_MODE
 * and enables the bar only while manual mode is in effect.
 */
package com.mellevex.view;

import android.content.Context;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.mellevex.controlcenter.R;

public class BrightnessExpandedLayout extends ExpandedPanelView implements View.OnClickListener, VerticalSeekBar.SeekBarChangedListener {
    public VerticalSeekBar seekBar;
    public AppCompatImageView iconView;
    public AppCompatImageView autoButton;

    public BrightnessExpandedLayout(@NonNull Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater.from(getContext()).inflate(R.layout.brightness_expanded_layout, this, true);
        seekBar = findViewById(R.id.seekbar_brightness_expanded);
        iconView = findViewById(R.id.icon_brightness_expanded);
        autoButton = findViewById(R.id.auto_brightness_expanded);

        autoButton.setOnClickListener(this);
        seekBar.setSeekbarChangedListener(this);
    }

    /**
     * Reads the current mode; if the setting cannot be found it reports automatic, which leaves
     * the bar disabled on attach.
     */
    private boolean isAutoBrightness() {
        boolean result = true;
        try {
            result = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException ignored) { }
        return result;
    }

    /**
     * Picks one of four icons by level on a 0..255 scale: for example 100 falls in 60..129 and
     * shows ic_brightness_1, while 200 shows the full icon.
     */
    private void setIconBrightness(int progress) {
        if (progress < 60) {
            iconView.setImageResource(R.drawable.ic_brightness_0);
        } else if (progress < 130) {
            iconView.setImageResource(R.drawable.ic_brightness_1);
        } else if (progress < 180) {
            iconView.setImageResource(R.drawable.ic_brightness_2);
        } else iconView.setImageResource(R.drawable.ic_brightness);
    }

    @Override
    public void onProgressChanged(VerticalSeekBar seekbar, int progress) {
        setIconBrightness(progress);
        // Any failure in the write, such as lacking permission to change system settings, is
        // swallowed so dragging never crashes the panel.
        try {
            Settings.System.putInt(seekbar.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            if (isAutoBrightness()) {
                autoButton.setAlpha(1f);
                seekBar.setEnabled(false);
            } else {
                autoButton.setAlpha(0.3f);
                seekBar.setEnabled(true);
            }

            // The raw system level goes to setProgress, which rescales it to the bar's own range
            // and only redraws, because this panel is the bar's listener.
            int currentBrightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            setIconBrightness(currentBrightness);
            seekBar.setProgress(currentBrightness);
        } catch (Throwable t) { t.getMessage(); }
    }

    @Override
    public void onClick(View v) {
        if (v != null && v.getId() == R.id.auto_brightness_expanded) {
            // The bar is enabled when auto was on, since that case switches to manual; the mode
            // written is always the opposite of the one just read.
            boolean autoEnabled = isAutoBrightness();
            seekBar.setEnabled(autoEnabled);
            Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, !autoEnabled ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            if (!autoEnabled) {
                autoButton.animate().setDuration(300).alpha(1f).start();
            } else autoButton.animate().setDuration(300).alpha(0.3f).start();
        }
    }
}
