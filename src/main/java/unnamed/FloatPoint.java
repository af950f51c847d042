/*
 * Mutable pair of float coordinates, x and y.
 */
package unnamed;

public final class FloatPoint {
    public float x;
    public float y;
}
