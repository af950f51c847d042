/*
 * Interpolator returning |t - 1|: input 0 gives 1, 1 gives 0, 0.25 gives 0.75.
 */
package unnamed;

import android.view.animation.Interpolator;

public final class InvertedInterpolator implements Interpolator
{ 
    public InvertedInterpolator()
    {
        
    }
    public final float getInterpolation(float t)
    {
        return Math.abs(t -1.0f);
    }
}
