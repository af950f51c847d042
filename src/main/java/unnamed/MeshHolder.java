/*
 * Holds one LineRenderer made with the given line width.
 */
package unnamed;

public final class MeshHolder {
    final LineRenderer mesh;

    public MeshHolder(float lineWidth) {
        mesh = new LineRenderer(lineWidth);
    }
}
