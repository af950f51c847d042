package unnamed;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;


/**
 * Some useful convenience methods and objects for the sort of easing required in animations
 */
public final class Tweens
{
    public static final TimeInterpolator linear = new LinearInterpolator () ;
    
    public static final TimeInterpolator easeIn = new EaseInInterpolator () ;

	public static final TimeInterpolator easeOut = new EaseOutInterpolator () ;

    public static final TimeInterpolator easeInOut = new EaseInOutInterpolator () ;
    
    public static final TimeInterpolator decelerate = new DecelerateInterpolator () ;
    
    
    /**
     * Just a basic linear interpolation function from float to float
     *
     * @param srcState The minimum value of the range interpolated over
     * @param dstState The maximum value
     * @param amount The blend factor - 0 is minimum, 1 is maximum
     * @return The interpolated value
     */
    public static float lerp (final float srcState, final float dstState, final float amount)
	{
		// amount is not clamped, so values outside 0 to 1 extrapolate: lerp(10, 20, 1.5) gives 25.
		return srcState + amount * (dstState - srcState) ;
	}
	
	public static int lerp (final int srcState, final int dstState, final float amount)
	{
		// Only the offset is rounded, so the result is always an int between the endpoints for
		// amount in 0 to 1. lerp(0, 10, 0.25f) rounds 2.5 up to 3.
		return srcState + Math.round (amount * (float)(dstState - srcState)) ;
	}
}
