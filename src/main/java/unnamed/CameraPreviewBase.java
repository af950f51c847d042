/*
 * Abstract camera wrapper: subclasses implement preview, focus, torch and release, and fill the
 * three protected size fields, which the final getters only return. Until a subclass sets those
 * fields, the getters return 0, Java's default for ints.
 */
package unnamed;

import android.graphics.SurfaceTexture;

/**
 * A camera that feeds its preview into a SurfaceTexture; the preview size is known once a surface
 * is attached.
 */
public abstract class CameraPreviewBase {
    protected int previewBufferSize, previewWidth, previewHeight;

    public final int getPreviewWidth() {
        return previewWidth;
    }

    public final int getPreviewHeight() {
        return previewHeight;
    }

    public final int getBufferSize() {
        return previewBufferSize;
    }

    public abstract void startPreview();

    public abstract void stopPreview();

    public abstract void attachSurface(SurfaceTexture surface);

    public abstract void setFocusRect(float fromx, float tox, float fromy, float toy);

    public abstract void refocus(boolean longFocus);

    public abstract boolean isFocusRecent();

    public abstract void setTorch(boolean on);

    public abstract void releaseCamera();

    public abstract void clearFocusTimer();
}
