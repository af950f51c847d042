/*
 * Holder pairing a bounding Rect with integer start and length values.
 */
package unnamed;

import android.graphics.Rect;

public final class Segment {
	public Rect bounds;
	public int start;
	public int length;
	
	public Segment(Rect bounds, int start, int length) 
	{
		this.bounds = bounds;
		this.start = start;
		this.length = length;
	}
	
	
}
