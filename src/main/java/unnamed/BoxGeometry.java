package unnamed;

/**
 * A box in normalized surface coordinates (y up, so bottom is above top), with the inset its
 * outline extends past the top and bottom edges.
 */
public final class BoxGeometry {
    public final float left, right, bottom, top, inset;

    public BoxGeometry(float left, float right, float bottom, float top, float inset) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
        this.inset = inset;
    }
}
