/*
 * Drives GL rendering for a DetectionRenderer scene on the GLSurfaceView's render thread. On
 * surface creation it sets the clear color, calls the scene's onDetectionError and makes the scene
 * the view's touch target. Size changes set the viewport and blending, then pass size and screen
 * orientation to the scene. Each frame clears, updates the camera texture unless the scene is in
 * reading mode, then draws the scene's quad. surfaceView and scene must be set before these
 * callbacks run.
 */
package unnamed;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;

import com.brivorio.activities.BrivorioWithOrientation;
import com.brivorio.gl.DetectionSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GameRenderer implements
        GLSurfaceView.Renderer {
        
    public DetectionSurfaceView surfaceView;
    private int orientation;
    public DetectionRenderer scene = null;
    
    /**
     * Creates a shader of the given type, loads the source and compiles it, returning the GL
     * handle.
     */
    public static int compileShader(int type, String shaderCode){
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        return shader;
    }
    
    /**
     * Views are handed over before listeners are attached, so the listeners can find them.
     */
    public void updateHud(final View rootView, final Button manualButton, final Button previousButton, final Button nextButton, final SpannableStringBuilder buttonText)
    {
    	scene.setViews(rootView, manualButton, previousButton, nextButton, buttonText);
    	scene.attachListeners();
    }
    
    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (scene != null)
        {
        	// Outside reading mode the scene must also be a CameraPreviewPresenter, or the cast
        	// throws.
        	if (!scene.isReadingMode())
        		((CameraPreviewPresenter)scene).updateTexture();
        	scene.updateQuad();
        }
    }
    
    

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
    	GLES20.glViewport(0, 0, width, height);
        GLES20.glEnable(GLES20.GL_BLEND); 
        // Source color is added in full while the destination is scaled by one minus source alpha,
        // the usual blend for premultiplied alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        StringBuilder builder = new StringBuilder();
        builder.append("Height and width (").append(height).append(";").append(width).append(")");
        orientation = BrivorioWithOrientation.getScreenOrientation(surfaceView.getContext());
        scene.setWidthAndHeight(width, height);
        scene.setOrientation(orientation);
        builder = new StringBuilder();
        builder.append("Orientation = ").append(OrientationTracker.orientationName(orientation));
    }
    
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Set the background frame color
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        scene.onDetectionError();
        surfaceView.setTouchTarget(scene);
        
    }

}
