/*
 * Runnable that tells the renderer's current scene to regenerate its texture.
 */
package unnamed;

public final class RegenerateTextureRunnable implements Runnable {
    
	final GameRenderer renderer;

	public RegenerateTextureRunnable(GameRenderer renderer) {
		this.renderer = renderer;
	}

    @Override
	public final void run() {
        // Reads renderer.scene when run, so it acts on whichever scene is current then.
        renderer.scene.regenerateTexture();
	}
}
