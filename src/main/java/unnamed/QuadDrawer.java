/*
 * Draws an axis-aligned rectangle as a two-triangle strip through ShaderProgram's position
 * attribute. One direct buffer is reused on every call.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class QuadDrawer {
    
    private final FloatBuffer vertexBuffer;
        
    public QuadDrawer(){
        // Four vertices of two 4-byte floats, 32 bytes, in native order so GL reads it directly.
        final ByteBuffer bb = ByteBuffer.allocateDirect(4 * 2 * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer(); 
    }
    

    public final void drawQuad(final float left, final float bottom, final float right, final float top) {
        final int positionHandle = ShaderProgram.getInstance().getPositionHandle();
        
        ((Buffer) vertexBuffer).position(0);
        
        // The corner order bottom-left, bottom-right, top-left, top-right makes the strip's two
        // triangles cover the rectangle without a gap.
        vertexBuffer.put(left);       
        vertexBuffer.put(bottom);

        vertexBuffer.put(right);       
        vertexBuffer.put(bottom);
        
        vertexBuffer.put(left);       
        vertexBuffer.put(top);
        
        vertexBuffer.put(right);       
        vertexBuffer.put(top);
        
        ((Buffer) vertexBuffer).position(0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT,
                false, 8, vertexBuffer);
        GLES20
             .glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
    }
}
