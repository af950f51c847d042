/*
 * Dialog action that holds a picture model; its run does nothing.
 */
package unnamed;

final class CancelRunnable implements Runnable {
    final PictureModel model;

	CancelRunnable(final PictureModel model) {
		this.model = model;
	}

	@Override
	public final void run() {
	}
}
