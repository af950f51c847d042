/*
 * Base for viewport-change and pan handlers; setMatrix stores the given array reference.
 */
package unnamed;

public abstract class TouchHandler {
    protected float[] matrix;

    public void onPan(float dx, float dy) {
    }

    public abstract void onViewportChanged(ScaledRect scaledRect);

    public final void setMatrix(float[] m4) {
        matrix = m4;
    }
}
