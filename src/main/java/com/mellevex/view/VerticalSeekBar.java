/*
 * Draws a rounded vertical slider whose lower part is filled up to the current level, and turns
 * touches into a level on an internal scale of 0..maxValue. Values passed in and reported out use
 * a separate range of 0..progressMax, converted by toScaledProgress and getRealProgress. Without a
 * SeekBarChangedListener, the bar acts as the brightness or music volume slider chosen by its view
 * id. In that role it loads the system value on attach, writes each change back through a posted
 * Runnable and keeps an optional icon in step. With a listener set, it only reports values and
 * leaves writing to the listener.
 */
package com.mellevex.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import app.prironix.VolumeController;
import app.prironix.anim.SmoothInterpolator;
import app.prironix.util.AnimationConfig;
import app.prironix.util.AppUtils;
import com.mellevex.controlcenter.R;

public class VerticalSeekBar extends AppCompatImageView implements View.OnLongClickListener {
    public float pressScale = 1.1f;
    public AppCompatImageView iconView;
    public ControlCenterView releaseListener;
    private int startY;
    private int startProgress;
    private Handler handler = new Handler();
    /**
     * Internal scale for progress and drawing; 255 unless android:max asks for more.
     */
    private int maxValue = 255;
    private int progress = 100;
    /**
     * Level last drawn or set; in absolute mode a new touch must land within 30 of it to start
     * tracking.
     */
    private int lastProgress = 100;
    Paint shadePaint;
    Paint progressPaint;
    GestureDetector gestureDetector;
    private boolean canWriteSettings;
    private boolean isBrightness;
    private int cornerRadius;
    private RectF rect;
    private Path clipPath;
    private VolumeController volumeController;
    private SeekBarChangedListener changeListener;
    /**
     * External range for values passed in, reported out and written to the system: android:max, or
     * the music stream's maximum for the volume bar.
     */
    private int progressMax = 255;
    private OnLongClickListener longClickListener;
    /**
     * When true, a touch sets the level to the finger's position; when false, a drag moves the
     * level by the distance from where the touch began.
     */
    public boolean absoluteMode = true;
    /**
     * Cleared when an absolute-mode touch starts too far from the level, so the rest of that
     * gesture is ignored on the brightness and volume bars.
     */
    private boolean touchActive = true;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private int getMax() {
        return maxValue;
    }

    /**
     * Converts the internal level to the external range: with a music maximum of 15, internal 119
     * gives 119*15/255 = 7.
     */
    private int getRealProgress() {
        return progress * progressMax / maxValue;
    }

    /**
     * Normalises the level to 0..255 so the icon thresholds hold whatever maxValue is.
     */
    private int getIconLevel() {
        return progress * 255 / getMax();
    }

    /**
     * Each range after the first swaps the image only when it differs from the one shown; the mute
     * range always sets its image and falls back to ic_volume if setting the resource throws.
     */
    private void setIconVolume(int volumeState) {
        if (volumeState >= 0 && volumeState < 17) {
            try {
                iconView.setImageResource(R.drawable.ic_volume_mute);
            } catch (Throwable thr) {
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume));
            }
        } else if (volumeState >= 17 && volumeState < 60 && isDrawableChanged(iconView, R.drawable.ic_volume_0)) {
            iconView.setImageResource(R.drawable.ic_volume_0);
        } else if (volumeState >= 60 && volumeState < 130 && isDrawableChanged(iconView, R.drawable.ic_volume_1)) {
            iconView.setImageResource(R.drawable.ic_volume_1);
        } else if (volumeState >= 130 && volumeState < 180 && isDrawableChanged(iconView, R.drawable.ic_volume_2)) {
            iconView.setImageResource(R.drawable.ic_volume_2);
        } else if (volumeState >= 180 && isDrawableChanged(iconView, R.drawable.ic_volume)) {
            iconView.setImageResource(R.drawable.ic_volume);
        }
    }

    /**
     * Inverse of getRealProgress: a volume of 7 out of 15 becomes 7*255/15 = 119 on the default
     * scale. Integer division truncates, so a round trip can come back lower when progressMax does
     * not divide maxValue evenly.
     */
    private int toScaledProgress(int rawValue) {
        return rawValue * maxValue / progressMax;
    }

    private void init(AttributeSet attrs) {
        shadePaint = new Paint();
        shadePaint.setColor(getResources().getColor(R.color.black_transparent));

        progressPaint = new Paint();
        progressPaint.setColor(getResources().getColor(R.color.white_button_color));
        if (attrs != null) {
            // Only android:max is read from the XML attributes, with 255 as the default.
            int[] systemAttrs = {android.R.attr.max};
            TypedArray a = getContext().obtainStyledAttributes(attrs, systemAttrs);
            progressMax = a.getInt(0, 255);
            a.recycle();
            // A larger external range becomes the internal scale as well, so the conversions
            // become one to one.
            if (progressMax > 255) maxValue = progressMax;
        }
        rect = new RectF();
        clipPath = new Path();
        cornerRadius = getResources().getDimensionPixelOffset(R.dimen.corners_size);
        // The view id is already set from the XML attributes at this point, so the volume bar can
        // replace progressMax with the music stream maximum.
        if (getId() == R.id.seekbar_volume) {
            volumeController = new VolumeController(getContext());
            progressMax = volumeController.getMaxVolume(AudioManager.STREAM_MUSIC);
        }

        // Long presses are detected here because setOnLongClickListener only stores the listener
        // instead of registering it with the view.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(@NonNull MotionEvent e) {
                if (longClickListener != null)
                    longClickListener.onLongClick(VerticalSeekBar.this);
                super.onLongPress(e);
            }
        });
    }

    public void loadCurrentBrightness() {
        try {
            // A missing setting leaves the bar empty at 0.
            progress = toScaledProgress(Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        } catch (Settings.SettingNotFoundException e) {
            progress = 0;
        }
        if (iconView != null) setIconBrightness(getIconLevel());
        invalidate();
    }

    public void loadCurrentVolume() {
        progress = toScaledProgress(volumeController.getVolume(AudioManager.STREAM_MUSIC));
        if (iconView != null) setIconVolume(getIconLevel());
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Before Android 6.0 writing system settings needs no runtime grant, so it is assumed
        // allowed; this flag gates every posted write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) canWriteSettings = Settings.System.canWrite(getContext());
        else canWriteSettings = true;
        // Only a standalone bar loads a system value, and this is the only place isBrightness is
        // set, which decides whether posted writes go to brightness or volume.
        if (changeListener == null) {
            if (getId() == R.id.seekbar_brightness) {
                isBrightness = true;
                loadCurrentBrightness();
            } else if (getId() == R.id.seekbar_volume) {
                loadCurrentVolume();
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The corner radius is read again because the dimension may differ in the new
        // configuration.
        cornerRadius = getResources().getDimensionPixelOffset(R.dimen.corners_size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        // The boundary sits at height*(max-progress)/max from the top: with height 300 and
        // progress 85 of 255 it is 300*170/255 = 200, so 0..200 is shaded and 200..300 filled.
        canvas.drawRect(new Rect(0, 0, getWidth(), getHeight() * (getMax() - progress) / getMax()), shadePaint);
        canvas.drawRect(new Rect(0, getHeight() * (getMax() - progress) / getMax(), getWidth(), getHeight()), progressPaint);
        lastProgress = progress;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return true;
        // When AppUtils.hasDndAccess reports false, the volume bar does not change volume and
        // consumes every event. On release it calls hideWithAnimation on releaseListener and,
        // after the launch delay, opens the volume policy settings.
        if (getId() == R.id.seekbar_volume && !AppUtils.hasDndAccess(getContext())) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (releaseListener != null) releaseListener.hideWithAnimation();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        volumeController.openVolumePolicySettings();
                    }
                }, AnimationConfig.launchDelayMs);
            }
            return true;
        }
        // Standalone bars grow to pressScale on press and return to normal size on release or
        // cancel.
        if (changeListener == null && event != null) {
            ViewPropertyAnimator viewPropertyAnimator = null;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    viewPropertyAnimator = animate().scaleX(pressScale).scaleY(pressScale);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    viewPropertyAnimator = animate().scaleX(1f).scaleY(1f);
            }
            if (viewPropertyAnimator != null)
                viewPropertyAnimator.setDuration(AnimationConfig.animationDuration)
                        .setInterpolator(new SmoothInterpolator());
        }
        // Every event reaches the gesture detector before the level logic, so long presses are
        // seen even when the touch is ignored below.
        gestureDetector.onTouchEvent(event);
        float y = event.getY();
        // Clamping keeps an absolute-mode value inside 0..max even when the finger leaves the
        // view.
        if (absoluteMode) {
            if (y < 0) y = 0;
            else if (y > getHeight()) y = getHeight();
        }

        // Maps y to the internal scale with the top as maximum: with height 400 and y 100, 255 -
        // (int)(255*100/400) = 255 - 63 = 192.
        int scaledProgress = getMax() - (int) (getMax() * y / getHeight());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // in absolute mode, tracking only starts when the touch lands near the current level
                if (absoluteMode) {
                    // For example, with lastProgress 150 a press mapping to 170 starts tracking
                    // and jumps there, while one mapping to 190 is ignored.
                    if (Math.abs(scaledProgress - lastProgress) < 30) {
                        if (changeListener != null)
                            changeListener.onProgressChanged(this, progressMax * scaledProgress / maxValue);
                        setProgressScale(scaledProgress);
                        touchActive = true;
                    } else touchActive = false;
                }
                // The start values are recorded in both modes; relative mode measures each move
                // from them.
                startProgress = progress;
                startY = scaledProgress;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // An ignored gesture stays ignored only on the brightness and volume ids; other
                // bars still follow the finger.
                if (!touchActive && (getId() == R.id.seekbar_brightness || getId() == R.id.seekbar_volume))
                    break;

                // In relative mode, starting at 100 with startY 120, a move to 150 gives 100 + 30
                // = 130, which is then clamped to 0..max.
                int newProgress = !absoluteMode ? startProgress + (scaledProgress - startY) : scaledProgress;
                if (!absoluteMode) {
                    if (newProgress < 0) newProgress = 0;
                    if (newProgress > getMax()) newProgress = getMax();
                }
                if (changeListener != null)
                    changeListener.onProgressChanged(this, progressMax * newProgress / maxValue);
                setProgressScale(newProgress);
        }
        return true;
    }

    public void setIconBrightness(int progress) {
        if (progress >= 0 && progress < 60) {
            try {
                iconView.setImageResource(R.drawable.ic_brightness_0);
            } catch (Throwable thr) {
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_brightness));
            }
        } else if (progress >= 60 && progress < 130 && isDrawableChanged(iconView, R.drawable.ic_brightness_1)) {
            iconView.setImageResource(R.drawable.ic_brightness_1);
        } else if (progress >= 130 && progress < 180 && isDrawableChanged(iconView, R.drawable.ic_brightness_2)) {
            iconView.setImageResource(R.drawable.ic_brightness_2);
        } else if (progress >= 180 && isDrawableChanged(iconView, R.drawable.ic_brightness)) {
            iconView.setImageResource(R.drawable.ic_brightness);
        }
    }

    /**
     * Changes only the external range; maxValue and the stored level stay, so later conversions
     * read the same level against the new range.
     */
    public void setMax(int max) {
        this.progressMax = max;
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        longClickListener = l;
    }

    public void setProgress(int progress) {
        // Takes an external value; with a listener set, the call only redraws.
        this.progress = toScaledProgress(progress);
        postInvalidate();
        if (changeListener == null) {
            // Removing pending callbacks first means a burst of calls produces a single write
            // carrying the latest level.
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (canWriteSettings) {
                        if (isBrightness) {
                            Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, getRealProgress());
                            if (iconView != null) setIconBrightness(getIconLevel());
                        } else {
                            volumeController.setVolume(AudioManager.STREAM_MUSIC, getRealProgress());
                            if (iconView != null) setIconVolume(getIconLevel());
                        }
                    }
                }
            });
        }
    }

    /**
     * Takes an internal value, as touch produces, and otherwise works like setProgress; it also
     * updates lastProgress, which the next press is compared against.
     */
    public void setProgressScale(int progress) {
        this.progress = progress;
        postInvalidate();
        if (changeListener == null) {
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (canWriteSettings) {
                        if (isBrightness) {
                            Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, getRealProgress());
                            if (iconView != null) setIconBrightness(getIconLevel());
                        } else {
                            volumeController.setVolume(AudioManager.STREAM_MUSIC, getRealProgress());
                            if (iconView != null) setIconVolume(getIconLevel());
                        }
                    }
                }
            });
        }
        lastProgress = progress;
    }

    public void setSeekbarChangedListener(SeekBarChangedListener l) {
        this.changeListener = l;
    }

    public final boolean isDrawableChanged(AppCompatImageView view, int drawable) {
        // A null view counts as changed; otherwise images are compared by constant state, so the
        // same resource is not set twice.
        return view == null || !(view.getDrawable().getConstantState() == getResources().getDrawable(drawable).getConstantState());
    }

    /**
     * Callback for bars driven by another view; once it is set, the bar stops loading, writing and
     * scaling itself on press.
     */
    public interface SeekBarChangedListener {
        void onProgressChanged(VerticalSeekBar seekbar, int progress);
    }
}
