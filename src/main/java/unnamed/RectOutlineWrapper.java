/*
 * Wraps a BoxGeometry and a LineRenderer built from it as a ZoomState. The getters return the box
 * edges, and fillMatrix draws the outline.
 */
package unnamed;

/**
 * Given a BoxGeometry, allows you to draw a rectangular outline corresponding to it.
 *
 */
public final class RectOutlineWrapper implements ZoomState {
    private final LineRenderer outline;
    private final BoxGeometry bounds;

    public RectOutlineWrapper(BoxGeometry bounds, float lineWidth) {
        // The renderer takes its first vertices from bounds at construction. Later changes to
        // bounds do not move the outline.
        outline = new LineRenderer(bounds, lineWidth);
        this.bounds = bounds;
    }

    @Override
    public float getZoom() {
        // getZoom, getWidth, getHeight and getRotation return the box's left, bottom, top and
        // right values in that order.
        return bounds.left;
    }

    @Override
    public float getWidth() {
        return bounds.bottom;
    }

    @Override
    public float getHeight() {
        return bounds.top;
    }

    @Override
    public float getRotation() {
        return bounds.right;
    }

    @Override
    public void fillMatrix(float[] matrix) {
        // The array is passed straight to draw, which reads its first four entries as the RGBA
        // color.
        outline.draw(matrix);
    }
}
