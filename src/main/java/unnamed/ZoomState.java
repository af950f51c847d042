/*
 * Exposes a zoom level, size and rotation, and fills a caller-supplied array with a matrix.
 */
package unnamed;

public interface ZoomState {
    public float getZoom();

    public void fillMatrix(float[] matrix);

    public float getWidth();

    public float getHeight();

    public float getRotation();
}
