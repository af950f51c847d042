/*
 * Runnable that releases the buffers of the renderer's current scene.
 */
package unnamed;

/**
 * Queued on the GL thread when the surface pauses: frees the GL textures of the current scene.
 */
public final class PauseRendererTask implements Runnable {
    private final GameRenderer renderer;

    public PauseRendererTask(GameRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void run() {
        DetectionRenderer scene = renderer.scene;
        // The scene is read when the task runs; with no scene there is nothing to free.
        if (scene != null) {
            scene.releaseBuffers();
        }
    }
}
