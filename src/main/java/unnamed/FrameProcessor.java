/*
 * Receives camera preview frames as a buffered Camera.PreviewCallback and hands each buffer back
 * to the camera when it keeps previewing. A detection task starts on a frame at most about once
 * per second, and only when focus has settled, nothing is frozen and no earlier task is running.
 * createPreviewController gives itself to a new CameraPreview, which calls prepareCallback once
 * the preview starts; the single reusable frame buffer is sized from that controller's buffer
 * size.
 */
package unnamed;

import android.hardware.Camera;
import android.os.AsyncTask;

public final class FrameProcessor extends CameraPreviewPresenter
		implements Camera.PreviewCallback {

	private long lastFrameNanos = 0;

	public FrameProcessor(GameRenderer rendererView, CameraFragment svc) {
		super(rendererView, svc);

		synchronized (previewLock) {
			previewController = null;
		}
	}

	// Resizes the frame buffer to the controller's buffer size.
	private void resumeIfPending() {
		synchronized (previewLock) {
			if (previewController == null) return;
		}
		// A size that is not positive, such as -1 before parameters are read, leaves the buffer
		// unchanged; otherwise the buffer is reallocated only when its length differs.
		int size = previewController.getBufferSize();
		if (size > 0 && (frameBuffer == null || size != frameBuffer.length))
			frameBuffer = new byte[size];
	}

	@Override
	public final CameraPreviewBase createPreviewController() {
		return new CameraPreview(this);
	}

	protected byte[] frameBuffer = null;

	@Override
	public final void updateQuad() {
		// the preview failed to start; reset the view on the UI thread
		if (!isReadingMode() && previewController != null &&
				((CameraPreview) previewController).previewFailed) {
			surfaceView.post(new Runnable() {
				@Override
				public final void run() {
					startFocus();
					surfaceView.invalidate();
					focusCenter();
				}
			});
		}

		super.updateQuad();
	}

	public final void prepareCallback(Camera camera) {
		if (camera != null) {
			resumeIfPending();
			// Queues the one reusable buffer so the camera has somewhere to write the next frame.
			camera.addCallbackBuffer(frameBuffer);
		}
	}

	@Override
	public final void saveCameraState() {
		saveFreezeFrame(frameBuffer);
	}

	@Override
	public final void onFrameReady() {
		try {
			frozen = getDataFragment().preferredSettings;
		} catch (DataFragmentProvider.DataFragmentException e) {
		}

		super.onFrameReady();

		if (!frozen) resumeIfPending();
	}

	@Override
	public final void onPreviewFrame(byte[] bytes, Camera cam) {
		synchronized (previewLock) {
			if (previewController != null && ((CameraPreview) previewController).previewing &&
					!isReadingMode()) {
				// Each early return hands the buffer back first, because the camera delivers
				// frames only while a buffer is queued.
				if (frameBuffers == null || coordinates == null) {
					cam.addCallbackBuffer(bytes);
					return;
				}

				if (!dotVisible) {
					showTranslation(null);

					if (updater != null) {
						synchronized (updater) {
							updater.setBoxes(null);
							refreshLayout();
						}
						currentLine = null;
					}

					cam.addCallbackBuffer(bytes);
					return;
				}

				synchronized (previewLock) {
					if (previewController != null) {
						synchronized (detectLock) {
							// start a detection only when the focus has settled, no
							// detection is running and the last one is over a second old
							if (!previewController.isFocusRecent() && !frozen &&
									(detectTask == null ||
									detectTask.getStatus() ==
											AsyncTask.Status.FINISHED) &&
									(lastFrameNanos == 0 || System.nanoTime() -
											lastFrameNanos > 1000000000L)) {
								frameBuffers.setFrame(bytes, coordinates);

								captureCropRect();
								captureRecoBox();

								// The one-second gap is measured from when this detection starts,
								// not from when it ends.
								lastFrameNanos = System.nanoTime();
								detectTask = getDetector().createTask(this,
										frozen, cropRect, vertical)
										.execute();
							}
						}
					}
				}

				cam.addCallbackBuffer(bytes);
			} else {
				// In this branch the buffer is not requeued; a frozen frame is stored and
				// translation enabled.
				if (frozen) {
					frameBuffers.setFrame(bytes, coordinates);
					setTranslateEnabled(true);
				}
				markStopTime();
			}
		}
	}

}
