/*
 * Holds a fixed size of 8, a scale and offsets; getStride counts two position floats plus the
 * static componentCount, 6 by default.
 */
package unnamed;

import java.nio.FloatBuffer;

public final class VertexData {
    static int componentCount = 4;
    protected final int size;
    final float scale;
    float xOffset;
    float yOffset;
    FloatBuffer buffer;

    public VertexData(float scale) {
        size = 8;
        this.scale = scale;
    }

    static int getStride() {
        return 2 + componentCount;
    }

    static void putVertex(FloatBuffer coordinateBuffer, float x, float y) {
        coordinateBuffer.put(x);
        coordinateBuffer.put(y);
    }
}
