package interpolator;

import android.view.animation.Interpolator;

/**
 * Holds an indeterminate progress indicator still: every point of the animation maps to its
 * start, so the indicator is drawn but does not move.
 */
public class ProgressInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return 0f;
    }
}
