/*
 * Runnable that startFocus posts; under previewLock it asks an existing controller to refocus with
 * false.
 */
package unnamed;

final class PreviewRestartTask implements Runnable {
    final CameraPreviewPresenter presenter;

    PreviewRestartTask(CameraPreviewPresenter p) {
        presenter = p;
    }

    @Override
    public void run() {
        synchronized (presenter.previewLock) {
            if (presenter.previewController != null) {
                presenter.previewController.refocus(false);
            }
        }
    }
}
