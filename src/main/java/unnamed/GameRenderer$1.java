package unnamed;

public final class GameRenderer$1 implements Runnable {
    
	final GameRenderer renderer;

	public GameRenderer$1(GameRenderer renderer) {
		this.renderer = renderer;
	}

    @Override
	public final void run() {
        // Reads renderer.scene when run, so it acts on whichever scene is current then.
        renderer.scene.regenerateTexture();
	}
}
