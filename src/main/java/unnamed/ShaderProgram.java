/*
 * Process-wide holder of one GLES 2.0 program that draws flat-coloured geometry. The vertex shader
 * shifts each position by a uniform offset, and the fragment shader paints a uniform colour. link
 * must run on the GL thread before the handles or uniforms are used; until then programId stays 0.
 */
package unnamed;

import android.opengl.GLES20;

public class ShaderProgram {
    public int programId;
    private static ShaderProgram instance = null;

    private final String vertexSource =
            "uniform vec2 offset;" +
            "attribute vec4 vPosition;" +
            "void main() {" +
            "  gl_Position =  vPosition + vec4(offset.x,offset.y,0.0,0.0);" +
            "}";

    private final String fragmentSource =
            "precision mediump float;" +
            "uniform vec4 vColor;" +
            "void main() {" +
            "  gl_FragColor = vColor;" +
            "}";

    private ShaderProgram() {}

    /** Builds the program; must run on the GL thread. */
    public final void link() {
        programId = ShaderProgramFactory.createProgram(vertexSource, fragmentSource);
    }

    private int getUniformLocation(String variableName) {
        return GLES20.glGetUniformLocation(programId, variableName);
    }

    /**
     * Lazily created with double-checked locking; link is not called here.
     */
    public static ShaderProgram getInstance() {
        if (instance == null) {
            synchronized (ShaderProgram.class) {
                if (instance == null) {
                    instance = new ShaderProgram();
                }
            }
        }
        return instance;
    }

    public final int getPositionHandle() {
        return GLES20.glGetAttribLocation(programId, "vPosition");
    }

    /**
     * Uniform locations are looked up on every call, and glUniform applies to the program
     * currently in use, so that program must be made current first.
     */
    public final void setOffset(float offX, float offY) {
        int offsetId = getUniformLocation("offset");
        GLES20.glUniform2f(offsetId, offX, offY);
    }

    public final void setColor(float r, float g, float b, float a) {
        int vColorId = getUniformLocation("vColor");
        GLES20.glUniform4f(vColorId, r,g,b,a);
    }
}
