/*
 * Holds the shared timings and builds property animators. pressScale drives a view's own
 * ViewPropertyAnimator from touch events. alpha and translationY make value holders, which
 * propertyAnimator, interpolatedAnimator, together and delay turn into ObjectAnimators and
 * AnimatorSets and adjust. These builders only configure and return their animator, so callers
 * must still call start.
 */
package app.prironix.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;

import app.prironix.anim.SmoothInterpolator;

/**
 * Shared animation timings and small builders for property animators.
 */
public class AnimationConfig {
    /**
     * Time of the press scale-up and its return, in ms.
     */
    public static final long animationDuration = 150L;
    /**
     * Wait for the panel's close animation before something else is opened, in ms.
     */
    public static final long launchDelayMs = 400L;

    /**
     * Grows the view by scaleFactor on press and returns it to normal size on release or cancel.
     */
    public static void pressScale(View view, MotionEvent event, float scaleFactor) {
        // A null event is ignored, and only down, up and cancel start an animation, so move events
        // leave a running scale untouched.
        if (event == null) return;
        ViewPropertyAnimator animator = null;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // view.animate() hands back the view's own animator, so a release during the scale-up
            // retargets it to 1.0 from the current size instead of jumping.
            animator = view.animate().scaleX(scaleFactor).scaleY(scaleFactor);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            animator = view.animate().scaleX(1.0F).scaleY(1.0F);
        }
        if (animator != null) {
            // The animation starts on the next frame, so the duration and interpolator set here
            // still apply to it.
            animator.setDuration(animationDuration).setInterpolator(new SmoothInterpolator());
        }
    }

    public static PropertyValuesHolder alpha(float from, float to) {
        return PropertyValuesHolder.ofFloat(View.ALPHA, from, to);
    }

    public static PropertyValuesHolder translationY(float from, float to) {
        return PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, from, to);
    }

    public static Animator propertyAnimator(View view, PropertyValuesHolder... values) {
        return ObjectAnimator.ofPropertyValuesHolder(view, values);
    }

    public static Animator interpolatedAnimator(View view, TimeInterpolator interpolator, PropertyValuesHolder... values) {
        Animator animator = propertyAnimator(view, values);
        animator.setInterpolator(interpolator);
        return animator;
    }

    public static Animator together(TimeInterpolator interpolator, Animator... animators) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        // Setting the interpolator on the set applies it to every child animator and replaces any
        // interpolator they carried.
        set.setInterpolator(interpolator);
        return set;
    }

    public static Animator delay(Animator animator, long startDelay) {
        animator.setStartDelay(startDelay);
        return animator;
    }
}
