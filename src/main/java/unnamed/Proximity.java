/*
 * Decides whether two rectangles are near from their center distance and vertical center offset,
 * both scaled by the taller height.
 */
package unnamed;

import org.opencv.core.Rect;

public final class Proximity {

    protected final float maxDistance;
    protected final float maxOffset;

    public Proximity(final float maxDistance, final float maxOffset) {
        this.maxDistance = maxDistance;
        this.maxOffset = maxOffset;
    }

    public final boolean isNear(final Rect first, final Rect second) {
        final float dx = second.x + second.width / 2.0f - (first.x + first.width / 2.0f);
        final float dy = second.y + second.height / 2.0f - (first.y + first.height / 2.0f);
        final float d = (float)Math.sqrt(dx * dx + dy * dy);
        final float minLength = Math.max(first.height, second.height);
        final float u = Math.abs(dx);
        final float v = Math.abs(Math.abs(dy));
        // With heights 10 and 12 and limits 2 and 0.6, the centers must be under 24 apart overall
        // and under 7.2 apart vertically.
        return d < this.maxDistance * minLength && v < this.maxOffset * minLength;
    }
}
