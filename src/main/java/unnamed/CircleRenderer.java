/*
 * Draws a highlight for a ScaledRect: black translucent strips beside and above or below it, an
 * outline through a LineRenderer, then a filled ellipse. onPan builds the ellipse's vertex buffer
 * and onViewportChanged draws whichever buffer onPan last stored, so onPan has to run before the
 * first draw. Both paths set the ShaderProgram singleton's offset and color before each draw.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class CircleRenderer extends TouchHandler {
    private final LineRenderer lineMesh;
    private final VertexData circleMesh;

    /*
     * Darkens the area around the rect, then draws its outline and the circle in the current color
     */
    @Override public final void onViewportChanged(ScaledRect rect) {
        
        // The inherited array is read as RGBA: indices 0 to 3 color the ellipse, and the whole
        // array colors the outline.
        final float[] color = this.matrix;

        GLES20.glUseProgram(ShaderProgram.getInstance().programId);

        final Bounds shaderHelper = this.shaderHelper;

        final float defaultAlpha = shaderHelper.defaultAlpha;

        ShaderProgram.getInstance().setOffset(0, 0);
        ShaderProgram.getInstance().setColor(0, 0, 0, defaultAlpha);

        // A strip is drawn only when it has positive width or height, e.g. originX 0 and right 50
        // give a strip 50 wide spanning originY to extraY.
        if (!(rect.right <= rect.originX)) {
            final float leftDivider = rect.originX;
            final float rightDivider = rect.right;
            final float topDivider = rect.extraY;
            final float bottomDivider = rect.originY;

            shaderHelper.settings.drawQuad(leftDivider, bottomDivider, rightDivider,
                    topDivider);
        }

        if (!(rect.left >= rect.extraX)) {
            final float leftDivider = rect.left;
            final float rightDivider = rect.extraX;

            final float topDivider = rect.extraY;
            final float bottomDivider = rect.originY;

            shaderHelper.settings.drawQuad(leftDivider, bottomDivider, rightDivider, topDivider);
        }

        if (!(rect.top >= rect.extraY)) {
            // The top and bottom strips are clipped to the gap between the side strips, so corners
            // are not dimmed twice.
            final float leftDivider = Bounds.max(rect.originX, rect.right);
            final float rightDivider = Bounds.min(rect.extraX, rect.left);
            final float bottomDivider = rect.top;
            final float topDivider = rect.extraY;

            shaderHelper.settings.drawQuad(leftDivider, bottomDivider, rightDivider, topDivider);
        }

        if (!(rect.originY >= rect.bottom)) {
            final float leftDivider = Bounds.max(rect.originX, rect.right);
            final float rightDivider = Bounds.min(rect.extraX, rect.left);

            final float topDivider = rect.originY;
            final float bottomDivider = rect.bottom;

            // Arguments go in left, bottom, right, top order, so originY is the lower edge here.
            shaderHelper.settings.drawQuad(leftDivider, topDivider, rightDivider, bottomDivider);
        }

        ShaderProgram.getInstance().setOffset(0, 0);

        // Half the line width, scaled: width 4 at scaleX 1.5 gives 3.
        lineMesh.setBox(rect, lineMesh.lineWidth * rect.scaleX/2);
        lineMesh.drawBox(color);

        final VertexData circleMesh = this.circleMesh;

        // The fan is built around (0,0), so this offset puts its centre at the rect's left and
        // bottom corner.
        ShaderProgram.getInstance().setOffset(rect.left, rect.bottom);

        ShaderProgram.getInstance().setColor(color[0], color[1], color[2], color[3]);

        final int positionHandle = ShaderProgram.getInstance().getPositionHandle();

        GLES20.glEnableVertexAttribArray(positionHandle);
        // The 8-byte stride is two 4-byte floats per vertex, the layout onPan writes.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT,
                false, 8, circleMesh.buffer);
        GLES20
             .glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, VertexData.getStride());
        GLES20.glDisableVertexAttribArray(positionHandle);
    }
    
    /*
     * Rebuilds the circle as a triangle fan around the origin, scaled per axis
     */
    @Override public final void onPan(float x, float y) {
        final VertexData circleMesh = this.circleMesh;
        // Separate radii give an ellipse: radius 10 with x 2 and y 0.5 gives 20 by 5.
        circleMesh.radiusX = circleMesh.radius * x;
        circleMesh.radiusY = circleMesh.radius * y;

        final ByteBuffer bb = ByteBuffer.allocateDirect(2 * VertexData.getStride() * 4);
        bb.order(ByteOrder.nativeOrder());
        final FloatBuffer vertices = bb.asFloatBuffer();

        VertexData.putVertex(vertices, 0.0f, 0.0f);
        // The inclusive loop repeats angle 0 at 2π to close the fan; segmentCount 4 gives 5 rim
        // points plus the centre, 6 vertices, which getStride() must cover.
        for (int i = 0; i <= VertexData.segmentCount; i++) {
            final double angle = i * 2 * Math.PI / VertexData.segmentCount;
            VertexData.putVertex(vertices, circleMesh.radiusX * (float) Math.cos(angle),
                    circleMesh.radiusY * (float) Math.sin(angle));
        }
        ((Buffer) vertices).position(0);
        circleMesh.buffer = vertices;
    }

    public CircleRenderer(final float radius, final float lineWidth) {
        circleMesh = new VertexData(radius);

        lineMesh = new LineRenderer(lineWidth);
    }

    private final Bounds shaderHelper = new Bounds();
}
