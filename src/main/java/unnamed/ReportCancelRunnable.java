/*
 * Cancel action for the report dialog; its run does nothing.
 */
package unnamed;

final class ReportCancelRunnable implements Runnable {
    final PictureModel model;

	ReportCancelRunnable(final PictureModel model) {
		this.model = model;
	}

	@Override
	public final void run() {
	}
}
