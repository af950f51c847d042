/*
 * An immutable holder of five floats set once in the constructor; nothing checks them, so a top
 * below bottom is not rejected.
 */
package unnamed;

/**
 * A box in normalized surface coordinates (y up, so top is above bottom), with the inset its
 * outline's sides extend past the top and bottom edges.
 */
public final class BoxGeometry {
    public final float left, right, top, bottom, inset;

    public BoxGeometry(float left, float right, float top, float bottom, float inset) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.inset = inset;
    }
}
