/*
 * Builds a GL program from vertex and fragment shader source: each shader is compiled through
 * GameRenderer, both are attached, and the program is linked. It must run on a thread with a
 * current GL ES 2.0 context.
 */
package unnamed;

import android.opengl.GLES20;

/**
 * Compiles and links GL shader programs.
 *
 */
public final class ShaderProgramFactory {
    public static int createProgram(String vertexShaderCode, String fragmentShaderCode) {
        int vertexShaderHandle = GameRenderer.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShaderHandle = GameRenderer.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        int programId = GLES20.glCreateProgram();

        GLES20.glAttachShader(programId, vertexShaderHandle);
        GLES20.glAttachShader(programId, fragmentShaderHandle);
        
        GLES20.glLinkProgram(programId);
        
        // The returned id is the linked program. Link status is not read here.
        return programId;
    }
}
