/*
 * Wraps the legacy Camera with id 0, held in a static field that all instances share and that is
 * guarded by the static cameraLock. attachSurface opens the camera if needed, binds the
 * SurfaceTexture, reads preview size and format to size the callback buffer, and chooses the focus
 * modes. startPreview then starts frames and registers the FrameProcessor as the buffered preview
 * callback. Focus calls do nothing unless the preview is running, ready and its parameters were
 * read, and releaseCamera stops and frees the camera.
 */
package unnamed;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Encapsulates a camera.
 */
public final class CameraPreview extends CameraPreviewBase
		implements SurfaceTexture.OnFrameAvailableListener {

	/**
	 * The nested synchronized blocks on this lock in this class re-enter the same monitor on the
	 * same thread, so they never block themselves.
	 */
	final static Object cameraLock = new Object();
	static Camera camera;
	private SurfaceTexture surfaceTexture;
	private int previewFormat;
	private Camera.AutoFocusCallback autoFocusCallback;
	/**
	 * Time of the last refocus from System.nanoTime; isFocusRecent measures from it and
	 * clearFocusTimer backdates it.
	 */
	private long lastFocusNanos;
	/**
	 * Set only after attachSurface has chosen focusMode and alternateFocusMode, so refocus can
	 * rely on both being non-null.
	 */
	private boolean focusStarted;
	String focusMode;
	private String alternateFocusMode;
	private boolean focusAreasSupported;
	private boolean focusSkipped;
	boolean previewing;
	/**
	 * Starts true and is cleared only when attachSurface reads the camera parameters without
	 * error.
	 */
	boolean previewFailed;

	FrameProcessor frameProcessor;

	/**
	 * Wrapper around Camera.open() which throws a checked exception.
	 */
	private static Camera openCamera() throws Exception {
		try {
			return Camera.open(0);
		} catch (RuntimeException e) {
			/*
			 * Camera.open() reports failure with a runtime exception; convert
			 * it to a checked Exception so callers have to handle it.
			 */
			throw new Exception(e);
		}

	}

	public static int getCameraOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		return info.orientation;
	}

	public CameraPreview(CameraPreviewPresenter presenter) {
		// The presenter must really be a FrameProcessor, or this cast throws ClassCastException.
		frameProcessor = (FrameProcessor) presenter;

		try {
			// Because the field is static, this frees a camera left open by an earlier instance;
			// errors from release are swallowed so construction still completes.
			synchronized (cameraLock) {
				if (camera != null)
					camera.release();
				camera = null;
			}
		} catch (Exception e) {
		}
		// -1 means the size is unknown until attachSurface computes it; FrameProcessor ignores
		// sizes that are not positive.
		previewBufferSize = -1;
		lastFocusNanos = 0;
		focusSkipped = false;
		focusStarted = false;
		previewing = false;
		previewFailed = true;
	}

	/**
	 * Starts the preview if a camera is open and hooks up the frame callbacks.
	 */
	@Override
	public final void startPreview() {
		synchronized (cameraLock) {
			// A call before attachSurface has opened the camera returns without effect.
			if (camera == null)
				return;

			camera.startPreview();
			previewing = true;

			if (surfaceTexture != null)
				surfaceTexture.setOnFrameAvailableListener(this);

			synchronized (cameraLock) {
				if (camera != null) {
					// Frames arrive only into buffers queued with addCallbackBuffer;
					// prepareCallback queues the first buffer, and onPreviewFrame requeues each
					// buffer it receives.
					camera.setPreviewCallbackWithBuffer(frameProcessor);
					frameProcessor.prepareCallback(camera);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void setFocusRect(float fromx, float tox, float fromy,
			float toy) {
		synchronized (cameraLock) {
			if (camera == null)
				return;

			if (!previewing || !frameProcessor.isPreviewReady()
					|| previewFailed)
				return;

			new StringBuilder("setFocusRect(").append(fromx).append(", ").append(tox)
					.append(", ").append(fromy).append(", ").append(toy).append(")");

			Camera.Area focusArea = new Camera.Area(new Rect(), 500);

			// Inputs of -1..1 become area units of -1000..1000, e.g. fromx 0.25 gives left 250. The
			// caller passes the larger y as fromy, so top < bottom as Camera.Area needs.
			focusArea.rect.left = (int) (fromx * 1000f);
			focusArea.rect.right = (int) (tox * 1000f);
			focusArea.rect.top = (int) (toy * 1000f);
			focusArea.rect.bottom = (int) (1000f * fromy);

			List<Camera.Area> areas = new LinkedList<Camera.Area>();
			areas.add(focusArea);

			Camera.Parameters params = camera.getParameters();
			params.setFocusAreas(areas);
			camera.setParameters(params);
		}
	}

	@Override
	public final void attachSurface(SurfaceTexture surface) {
		synchronized (cameraLock) {
			try {
				// A held camera is reused; a failure to open reaches the outer catch, which shows
				// the camera error.
				if (camera == null) camera = openCamera();

				try {
					camera.setPreviewTexture(surface);
					surfaceTexture = surface;

					synchronized (cameraLock) {
						previewFailed = false;

						try {
							Camera.Parameters params = camera.getParameters();

							Camera.Size size = params.getPreviewSize();
							previewHeight = size.height;
							previewWidth = size.width;

							previewFormat = params.getPreviewFormat();

							focusAreasSupported = params
									.getMaxNumFocusAreas() > 0;

							// For a 640x480 NV21 preview at 12 bits per pixel this is ceil(307200
							// * 12 / 8) = 460800, then times 8 gives 3686400.
							final int BYTES_PER_FRAME = (int) Math.ceil(previewHeight
									* previewWidth
									* ImageFormat.getBitsPerPixel(previewFormat)
									/ 8f)
									* 8;

							previewBufferSize = BYTES_PER_FRAME;

						} catch (Exception e) {
							// the camera parameters could not be read
							previewFailed = true;
						}
					}

					synchronized (cameraLock) {
						if (camera != null) {
							focusSkipped = false;

							// When this test fails, focusSkipped is set and focusStarted keeps its
							// earlier value, so refocus stays disabled on a fresh instance.
							if (frameProcessor.autoFocusEnabled
									&& frameProcessor.isPreviewReady() && !previewFailed) {
								Camera.Parameters params = camera.getParameters();

								// focus area covers the whole frame
								List<Camera.Area> areas = new LinkedList<Camera.Area>();
								areas.add(new Camera.Area(new Rect(-1000, -1000,
										1000, 1000), 500));
								if (focusAreasSupported)
									params.setFocusAreas(areas);

								// prefer FOCUS_MODE_CONTINUOUS_PICTURE if available
								List<String> modes = params.getSupportedFocusModes();
								// modes.get(0) is the fallback when none of the three named modes
								// is supported.
								focusMode = modes.contains("continuous-picture") ? "continuous-picture"
										: modes.contains("continuous-video") ? "continuous-video"
												: modes.contains("auto") ? "auto"
														: modes.get(0);

								// in refocus(true), prefer a one-shot auto focus
								alternateFocusMode = modes.contains("auto") ? "auto"
										: modes.contains("continuous-picture") ? "continuous-picture"
												: modes.contains("continuous-video") ? "continuous-video"
														: modes.get(0);

								autoFocusCallback = new Camera.AutoFocusCallback() {
									@Override
									public final void onAutoFocus(boolean success, Camera focusedCamera) {
										synchronized (cameraLock) {
											if (previewing && frameProcessor.isPreviewReady()
													&& !previewFailed) {
												// after the one-shot focus, return
												// to the preferred focus mode
												Camera.Parameters params = camera
														.getParameters();
												params.setFocusMode(focusMode);
												camera.setParameters(params);
											}
										}
									}
								};

								params.setFocusMode(focusMode);
								camera.setParameters(params);

								// Only "auto" needs an explicit autoFocus call; its callback then
								// sets focusMode again.
								if (focusMode.equals("auto"))
									camera.autoFocus(autoFocusCallback);

								focusStarted = true;
							} else {
								// autofocus is disabled or the preview is not ready
								focusSkipped = true;
							}
						}
					} // synchronized

					surface.setOnFrameAvailableListener(this);
				} catch (IOException e) {
				}
			} catch (Exception e1) {
				frameProcessor.showCameraError();
			}
		} // synchronized
	}

	@Override
	public final void refocus(boolean longFocus) {
		synchronized (cameraLock) {
			// For example, a call before focus was set up does nothing because focusStarted is
			// still false.
			if (camera == null || !previewing || !frameProcessor.isPreviewReady()
					|| !frameProcessor.autoFocusEnabled || !focusStarted
					|| previewFailed)
				return;

			// Stamping first makes isFocusRecent true for the next 500 ms, which holds back
			// detection in FrameProcessor.onPreviewFrame.
			lastFocusNanos = System.nanoTime();
			Camera.Parameters params = camera.getParameters();
			if (longFocus) {
				params.setFocusMode(alternateFocusMode);
				camera.setParameters(params);
				if (alternateFocusMode.equals("auto"))
					camera.autoFocus(autoFocusCallback);
			} else {
				params.setFocusMode(focusMode);
				camera.setParameters(params);
				if (focusMode.equals("auto"))
					camera.autoFocus(autoFocusCallback);
			}
		}
	}

	@Override
	public final boolean isFocusRecent() {
		final int REFOCUS_TIME_MILLIS = 500;
		// 500 ms is 500,000,000 ns; a difference of nanoTime values stays correct even if the
		// counter wraps.
		return System.nanoTime() - lastFocusNanos < REFOCUS_TIME_MILLIS * 1000000L;
	}

	/**
	 * Stops the preview if a camera is open.
	 */
	@Override
	public final void stopPreview() {
		synchronized (cameraLock) {
			if (camera == null)
				return;

			camera.stopPreview();
			previewing = false;

			if (surfaceTexture != null)
				surfaceTexture.setOnFrameAvailableListener(null);
		}
	}

	@Override
	public final void setTorch(boolean on) {
		synchronized (cameraLock) {
			if (camera == null)
				return;

			Camera.Parameters params = camera.getParameters();
			params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH
					: Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(params);
			// This calls Camera.startPreview directly, so previewing and the frame callback setup
			// are left unchanged.
			camera.startPreview();
		}
	}

	@Override
	public final void releaseCamera() {
		synchronized (cameraLock) {
			if (camera == null)
				return;

			// stopPreview takes cameraLock again, which the same thread may do; the preview
			// callback is cleared before release.
			stopPreview();
			camera.setPreviewCallback(null);
			camera.release();

			// Clearing the static field lets the next attachSurface open the camera again.
			camera = null;
		}
	}

	@Override
	public final void clearFocusTimer() {
		this.lastFocusNanos = System.nanoTime();
		// Backdates the stamp by 500,000,001 ns, just over the 500 ms window, so isFocusRecent
		// returns false at once.
		lastFocusNanos -= 500000001;
	}

	@Override
	public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
		frameProcessor.requestRender();
	}

}
