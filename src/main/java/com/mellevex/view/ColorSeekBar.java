/*
 * Draws a rounded gradient bar with a circular thumb and maps touches along it to a position from
 * 0 to MAX. onSizeChanged fixes the bar rectangle and thumb size, then rebuilds the shader. The
 * drawn gradient matches the picked color because the shader spaces WHEEL evenly, just as colorAt
 * interpolates it. color, colorBarPosition and alphaBarPosition are the state that onDraw,
 * getColor and the listener calls all read.
 */
package com.mellevex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mellevex.controlcenter.R;

/**
 * Horizontal color picker. As a color bar (the default) it runs through WHEEL; with
 * app:showAlphaBar="true" it shows the color set by setColor fading from opaque at position 0 to
 * transparent at MAX. Both positions run from 0 to MAX, and the reported color carries the alpha
 * 255 minus alphaBarPosition. Only touches report: onColorChanged while dragging, onColorPicked on
 * release.
 */
public class ColorSeekBar extends View {
    public static final int MAX = 255;
    /**
     * Eight stops, so the bar has seven equal segments of 255/7 positions each.
     */
    private static final int[] WHEEL = {Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.BLACK};

    public interface ColorChangeListener {
        void onColorChanged(ColorSeekBar bar, int colorBarPosition, int alphaBarPosition, int color);

        void onColorPicked(ColorSeekBar bar, int colorBarPosition, int alphaBarPosition, int color);
    }

    private final boolean alphaBar;
    private int colorBarPosition;
    private int alphaBarPosition;
    private int color = WHEEL[0];
    private ColorChangeListener listener;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();
    private float thumbRadius;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorSeekBar);
        alphaBar = a.getBoolean(R.styleable.ColorSeekBar_showAlphaBar, false);
        a.recycle();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.GRAY);
        strokePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setOnColorChangeListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the color's own RGB. A color bar moves its thumb to the nearest color it shows; an
     * alpha bar fades this color.
     */
    public void setColor(int color) {
        // The color is stored opaque, since transparency comes only from alphaBarPosition; no
        // listener is called from here.
        this.color = color | 0xFF000000;
        if (!alphaBar) {
            int best = Integer.MAX_VALUE;
            // Tries all 256 positions and keeps the one with the least squared RGB distance; the
            // strict test means a tie keeps the lowest position.
            for (int p = 0; p <= MAX; p++) {
                int c = colorAt(p);
                int dr = Color.red(c) - Color.red(color), dg = Color.green(c) - Color.green(color), db = Color.blue(c) - Color.blue(color);
                int distance = dr * dr + dg * dg + db * db;
                if (distance < best) {
                    best = distance;
                    colorBarPosition = p;
                }
            }
        }
        updateShader();
        invalidate();
    }

    public void setAlphaBarPosition(int position) {
        alphaBarPosition = Math.max(0, Math.min(MAX, position));
        invalidate();
    }

    public int getColor() {
        // Example: alphaBarPosition 0 gives alpha 255, fully opaque, and 255 gives alpha 0.
        return (color & 0xFFFFFF) | ((MAX - alphaBarPosition) << 24);
    }

    private static int colorAt(int position) {
        // Worked example: position 128 gives f = 128 × 7 / 255 ≈ 3.51, so i = 3 (GREEN toward
        // CYAN) and t ≈ 0.51, which yields green 255 and blue ≈ 131.
        float f = position * (WHEEL.length - 1f) / MAX;
        // At MAX, f is exactly 7; the cap keeps i at 6 so WHEEL[i + 1] stays in range, and t = 1
        // returns BLACK.
        int i = Math.min((int) f, WHEEL.length - 2);
        float t = f - i;
        int from = WHEEL[i], to = WHEEL[i + 1];
        return Color.rgb(Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
    }

    private void updateShader() {
        // Before the first onSizeChanged the rectangle is empty; onSizeChanged calls this again
        // once the size is known.
        if (barRect.width() <= 0) return;
        // The alpha gradient runs from the opaque color to the same RGB with alpha 0.
        int[] colors = alphaBar ? new int[]{color, color & 0xFFFFFF} : WHEEL;
        barPaint.setShader(new LinearGradient(barRect.left, 0, barRect.right, 0, colors, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 40 dp tall unless the parent's height spec says otherwise; the width takes what the
        // parent offers.
        int height = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float contentHeight = h - getPaddingTop() - getPaddingBottom();
        // The stroke width is subtracted so the thumb's outline stays inside the view.
        thumbRadius = contentHeight / 2 - strokePaint.getStrokeWidth();
        float centerY = getPaddingTop() + contentHeight / 2;
        // The bar is inset by thumbRadius at each end, so the thumb is drawn whole at 0 and MAX;
        // the bar is a third of the content height tall.
        barRect.set(getPaddingLeft() + thumbRadius, centerY - contentHeight / 6,
                w - getPaddingRight() - thumbRadius, centerY + contentHeight / 6);
        updateShader();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float corner = barRect.height() / 2;
        canvas.drawRoundRect(barRect, corner, corner, barPaint);
        canvas.drawRoundRect(barRect, corner, corner, strokePaint);
        int position = alphaBar ? alphaBarPosition : colorBarPosition;
        float x = barRect.left + barRect.width() * position / MAX;
        // The thumb is painted with getColor, so it also shows the alpha.
        thumbPaint.setColor(getColor());
        canvas.drawCircle(x, barRect.centerY(), thumbRadius, thumbPaint);
        canvas.drawCircle(x, barRect.centerY(), thumbRadius, strokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // A cancelled gesture reports nothing, and a bar with no width cannot map a touch.
        if (action == MotionEvent.ACTION_CANCEL || barRect.width() <= 0) return true;
        // Keeps a scrolling parent from taking over a horizontal drag.
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        // Example: a touch at the bar's middle gives round(127.5) = 128; touches past either end
        // clamp to 0 or MAX.
        int position = Math.round((event.getX() - barRect.left) * MAX / barRect.width());
        position = Math.max(0, Math.min(MAX, position));
        if (alphaBar) {
            alphaBarPosition = position;
        } else {
            colorBarPosition = position;
            // Only the color bar changes the RGB; an alpha-bar drag keeps color and moves only the
            // alpha.
            color = colorAt(position);
        }
        invalidate();
        if (listener != null) {
            if (action == MotionEvent.ACTION_UP) {
                listener.onColorPicked(this, colorBarPosition, alphaBarPosition, getColor());
            } else {
                listener.onColorChanged(this, colorBarPosition, alphaBarPosition, getColor());
            }
        }
        return true;
    }
}
