/*
 * Draws a box outline with OpenGL ES 2.0 as four separate line segments. The constructor fills a
 * fixed index buffer of 8 shorts and allocates room for 8 two-float vertices. updateVertices
 * rewrites those vertices from a BoxGeometry. draw binds them to the shared ShaderProgram's
 * position attribute and issues GL_LINES. Both buffers are direct and in native byte order, as GL
 * needs for client-side arrays.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws a rectangular outline as GL lines.
 *
 */
public final class LineRenderer {
    /**
     * Width passed to glLineWidth at draw time. It is separate from the offset given to
     * updateVertices.
     */
    float lineWidth;
    
    private final FloatBuffer vertexBuffer;
    private final ShortBuffer indexBuffer;

    public LineRenderer(float lineWidth) {
        this.lineWidth = lineWidth;
        
        // 16 bytes hold the 8 short indices.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(16);
        byteBuffer.order(ByteOrder.nativeOrder());

        indexBuffer = byteBuffer.asShortBuffer();
        indexBuffer.put(INDEX_BUFFER);
        indexBuffer.position(0);

        // 4 bytes per float × 8 vertices × 2 coordinates = 64 bytes, room for 16 floats.
        byteBuffer = ByteBuffer.allocateDirect(4 * VERTEX_BUFFER_LENGTH * 2);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
    }
    
    public LineRenderer(BoxGeometry initialBox, float lineWidth) {
        this(lineWidth);
        // The box's inset value is used as the vertex offset for the first fill.
        updateVertices(initialBox, initialBox.inset);
    }

    /**
     * Writes 8 vertices as 4 line pairs: left side, top edge, right side, bottom edge (right to
     * left). The two side segments run from bottom − newLineWidth to top + newLineWidth, so they
     * overshoot the horizontal edges by that amount.
     */
    public void updateVertices(BoxGeometry newBox, float newLineWidth) {
        vertexBuffer.position(0);
        vertexBuffer.put(newBox.left);
        vertexBuffer.put(newBox.bottom - newLineWidth);
        
        vertexBuffer.put(newBox.left);
        vertexBuffer.put(newBox.top + newLineWidth);
        
        vertexBuffer.put(newBox.left);
        vertexBuffer.put(newBox.top);
        
        vertexBuffer.put(newBox.right);
        vertexBuffer.put(newBox.top);
        
        vertexBuffer.put(newBox.right);
        vertexBuffer.put(newBox.top + newLineWidth);
        
        vertexBuffer.put(newBox.right);
        vertexBuffer.put(newBox.bottom - newLineWidth);
        
        vertexBuffer.put(newBox.right);
        vertexBuffer.put(newBox.bottom);
        
        vertexBuffer.put(newBox.left);
        vertexBuffer.put(newBox.bottom);
        
        // Rewinding is needed because glVertexAttribPointer reads from the buffer's current
        // position.
        vertexBuffer.position(0);
    }

    public void draw(float[] color) {
        // color must hold at least four floats, read as RGBA from indices 0–3.
        ShaderProgram.getInstance().setColor(color[0], color[1], color[2], color[3]);

        int positionHandle = ShaderProgram.getInstance().getPositionHandle();
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Two floats per vertex with an 8-byte stride, so the vertices are packed with no padding.
        GLES20.glVertexAttribPointer(positionHandle,
                                     2,
                                     GLES20.GL_FLOAT,
                                     false, 2 * 4,
                                     vertexBuffer);
        
        GLES20.glLineWidth(lineWidth);

        // GL_LINES pairs indices 0–1, 2–3, 4–5 and 6–7 into four independent segments.
        GLES20.glDrawElements(GLES20.GL_LINES, INDEX_BUFFER_LENGTH, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        
        GLES20.glDisableVertexAttribArray(positionHandle);
    }

    /**
     * Identity indices, so vertices are drawn in the order updateVertices wrote them.
     */
    private static final short[] INDEX_BUFFER = {0, 1, 2, 3, 4, 5, 6, 7};
    private static final int INDEX_BUFFER_LENGTH = INDEX_BUFFER.length;
    private static final int VERTEX_BUFFER_LENGTH = INDEX_BUFFER_LENGTH;
}
