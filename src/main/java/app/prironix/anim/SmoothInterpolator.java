/*
 * Maps t in 0..1 to 3t² − 2t³: 0 gives 0, 0.5 gives 0.5 and 1 gives 1, with zero slope at both
 * ends.
 */
package app.prironix.anim;

import android.view.animation.Interpolator;

/**
 * Eases in and out along a smoothstep curve, so press animations neither jump nor stop abruptly.
 */
public class SmoothInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        return t * t * (3 - 2 * t);
    }
}
