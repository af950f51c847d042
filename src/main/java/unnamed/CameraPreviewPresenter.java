/*
 * Shows the camera image through a SurfaceTexture bound to an external OES texture, and switches
 * between live preview and a frozen reading mode. The reading-mode flag, state and last frame are
 * kept in a data fragment and a cache file. The subclass supplies the CameraPreviewBase
 * controller: createPreview builds it, onDetectionError builds the SurfaceTexture, and whichever
 * runs second attaches the two. In live mode taps become a focus rectangle with a blinking box,
 * and a shown translation arms focusTimer. previewLock guards previewController and surfaceLock
 * guards surfaceTexture; where both are held, previewLock is taken first.
 */
package unnamed;

import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivorio.activities.BrivorioActivity;
import com.brivorio.activities.BrivorioWithOrientation;
import com.brivorio.activities.Brivorio_main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws the camera feed through an external OES texture and switches between live preview (frozen
 * false) and reading mode (frozen true), where the last frame stays still and can be scrolled.
 */
public abstract class CameraPreviewPresenter
        extends DetectionRenderer {
    /**
     * Static, so one timer is shared by every presenter and each constructor replaces it.
     * showTranslation starts it in live mode; stopPreview and showTranslation cancel it.
     */
    private static CountDownTimer focusTimer;
    /**
     * Set by setCacheDir, which must run before saveFreezeFrame writes here or onFrameReady reads
     * the frame back.
     */
    protected static File freezeCacheFile;
    /**
     * Guards surfaceTexture; wherever it is nested, it is taken inside previewLock.
     */
    public final Object surfaceLock = new Object();
    /**
     * Holds the focus-box mesh that focusAt rebuilds and updateQuad draws while a focus is recent.
     */
    private final MeshHolder displayMapper;
    /**
     * Line width from the cursor dimensions; it sizes the mesh holder and, divided by the view
     * height, becomes the box border.
     */
    private final float screenScale;
    /**
     * Built lazily by createPreview and set back to null by releasePreview, after which the next
     * createPreview builds a new one.
     */
    protected CameraPreviewBase previewController = null;
    protected final Object previewLock = new Object();
    public SurfaceTexture surfaceTexture;
    protected boolean previewActive = false;
    /**
     * True in reading mode. Loaded from the data fragment's preferredSettings in the constructor
     * and onFrameReady, and written back by onFreezeChanged.
     */
    protected boolean frozen;
    /**
     * Set from a live translation being shown until focusTimer finishes. While set,
     * resumeIfPending only records a pending resume, and startDetection keeps the shown line when
     * no new search is needed.
     */
    boolean restartPending;
    protected boolean dotVisible = CameraFragment.liveDetection;
    private float[] transformMatrix;
    /**
     * The external-texture program from createShaders, used by updateQuad unless usesOwnProgram is
     * true.
     */
    private int shaderProgram;
    /**
     * Records a resumeIfPending call that came while restartPending was set, so the first call
     * after the timer clears it does the deferred clear.
     */
    private boolean pendingResume;
    /**
     * nanoTime of the last markStopTime, or -1 at start. startFocus resets the view when it is
     * more than 3 s away, so the initial -1 forces a reset on the first start.
     */
    private long lastStopTime;

    public CameraPreviewPresenter(GameRenderer surfaceView, CameraFragment ds) {
        super(surfaceView);
        synchronized (lock) {
            characterHost = ds;
        }
        ColorScheme cs = Brivorio_main.getColorScheme();
        transformMatrix = createMatrix(cs.accentColor);
        CursorDimensions st = Brivorio_main.getCursorDimensions();
        screenScale = st.focusLineWidth;
        displayMapper = new MeshHolder(screenScale);
        restartPending = false;
        pendingResume = false;
        lastStopTime = -1;
        // Without a data fragment, frozen keeps its default false and the presenter starts live.
        try {
            BaseFragment df = getDataFragment();
            frozen = df.preferredSettings;
        } catch (DataFragmentProvider.DataFragmentException e) {
        }
        // Fires onFinish once, one second after start; onTick is empty, so only the finish
        // matters.
        focusTimer = new CountDownTimer(1000, 2000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Clearing restartPending first lets the posted resumeIfPending act instead of
                // deferring again.
                restartPending = false;
                // Posted to the main looper, so the popup and selection changes run on the UI
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        resumeIfPending();
                    }
                });
            }
        };
    }

    public static void setCacheDir(File cacheDir) {
        freezeCacheFile = new File(cacheDir, "freezecache");
    }

    /**
     * Two-step clear of selection and popup. Example: a live translation sets restartPending; an
     * empty result before the timer ends sets pendingResume; the timer's posted call then finds
     * restartPending false and clears. If nothing came during the timer, that posted call does
     * nothing.
     */
    private void resumeIfPending() {
        if (restartPending) {
            pendingResume = true;
            return;
        }
        if (pendingResume) {
            clearSelection();
            hidePopup();
            pendingResume = false;
        }
    }

    private void applyPreviewSurface() {
        StringBuilder builder = new StringBuilder();
        builder.append("setPreviewParameters, surfaceTexture ");
        builder.append(surfaceTexture);
        // The controller is read under previewLock and the texture under surfaceLock, the same
        // nesting that createPreview and startFocus use.
        synchronized (previewLock) {
            CameraPreviewBase cameraPreviewBase = previewController;
            if (cameraPreviewBase != null) {
                synchronized (surfaceLock) {
                    SurfaceTexture surfaceTexture = this.surfaceTexture;
                    if (surfaceTexture != null) {
                        cameraPreviewBase.attachSurface(surfaceTexture);
                        this.setPreviewSize(cameraPreviewBase.getPreviewWidth(), cameraPreviewBase.getPreviewHeight());
                    }
                }
                // The camera runs only while the app has focus and the view is live; a frozen view
                // keeps its still frame.
                if (Brivorio_main.hasFocus && !frozen) {
                    cameraPreviewBase.startPreview();
                }
            }
        }
    }

    /**
     * Starts preview and focus only while the global hasFocus flag is set.
     */
    private void autoFocusIfEnabled() {
        if (Brivorio_main.hasFocus) {
            startFocus();
        }
    }

    public abstract CameraPreviewBase createPreviewController();

    /**
     * Frozen shows the play label, since pressing the button then resumes live preview; a null
     * button is ignored.
     */
    private void updatePlayPauseText(TextView play) {
        if (play == null) {
            return;
        }
        if (frozen)
            play.setText(R.string.play);
        else
            play.setText(R.string.pause);

    }

    public abstract void saveCameraState();

    /**
     * Live mode always uses a ratio of 1.0; only the frozen view uses the inherited ratio.
     */
    @Override
    protected final float getDetectionRatio() {
        if (!frozen)
            return 1.0f;
        return super.getDetectionRatio();
    }

    /**
     * Sets up GL: compiles the shaders, sets a grey clear colour, makes two textures and backs the
     * second with the SurfaceTexture the camera writes into. If a controller already exists it is
     * attached now; otherwise createPreview attaches it once built.
     */
    @Override
    public final void onDetectionError() {
        createShaders();
        GLES20.glClearColor(0.2f, 0.2f, 0.2f, 1.0f);
        textureIds = new int[2];
        GLES20.glGenTextures(2, textureIds, 0);
        StringBuilder builder = new StringBuilder();
        builder.append("createTextures(), Textures ");
        builder.append(textureIds[0]);
        builder.append(" ,");
        builder.append(textureIds[1]);
        synchronized (surfaceLock) {
            surfaceTexture = new SurfaceTexture(textureIds[1]);
        }
        if (previewController != null) {
            applyPreviewSurface();
        }
    }

    @Override
    public final void onDetectionFinished() {
        detect(frozen);
    }

    /**
     * Turns the device rotation in degrees into quarter turns, subtracts the camera orientation
     * (values outside 1 to 3 count as 0) and wraps the result into 0 to 3. Example: device 270
     * with camera 1 gives 3 − 1 = 2, a 180° rotation.
     */
    @Override
    public final void applySurface(ViewState dimensions,
                                      int frontCameraOrientation, int deviceOrientation) {
        StringBuilder builder = new StringBuilder();
        builder.append("CoordinateManagerForCamera(dimensions, ");
        builder.append(frontCameraOrientation);
        builder.append(", ");
        builder.append(deviceOrientation);
        builder.append(")");
        deviceOrientation = deviceOrientation / 90 % 4;
        switch (frontCameraOrientation) {
            case 1:
                frontCameraOrientation = 1;
                break;
            case 2:
                frontCameraOrientation = 2;
                break;
            case 3:
                frontCameraOrientation = 3;
                break;
            default:
                frontCameraOrientation = 0;
        }
        frontCameraOrientation = (deviceOrientation - frontCameraOrientation) % 4;
        deviceOrientation = frontCameraOrientation;
        // Java's % keeps the sign of the dividend, so device 0 with camera 3 gives −3 here, and
        // adding 4 yields 1.
        if (frontCameraOrientation < 0) {
            deviceOrientation = frontCameraOrientation + 4;
        }
        builder = new StringBuilder();
        builder.append("Rotation = ");
        builder.append(deviceOrientation * 90);
        applyCoordinates(OrientationFactory.create(dimensions, deviceOrientation));
    }

    /**
     * The vertex shader passes position and texture coordinate through; the fragment shader
     * samples a samplerExternalOES, which SurfaceTexture images require. The inherited programs
     * are built afterwards.
     */
    @Override
    protected final void createShaders() {
        shaderProgram = ShaderProgramFactory.createProgram(
                "attribute vec4 position;attribute vec2 inputTextureCoordinate;varying vec2 textureCoordinate;void main(){gl_Position = position;textureCoordinate = inputTextureCoordinate;" + "\n}",
                "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nuniform samplerExternalOES s_texture;               \nvarying vec2 textureCoordinate;\nvoid main() {    gl_FragColor = texture2D( s_texture, textureCoordinate );" + "\n}"
        );
        super.createShaders();
    }

    /**
     * When the inherited program draws, its own binding is used; otherwise the camera texture is
     * bound on unit 0 as GL_TEXTURE_EXTERNAL_OES with linear filtering.
     */
    @Override
    protected final void bindTexture() {
        if (usesOwnProgram())
            super.bindTexture();
        else {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[1]);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        }
    }

    /**
     * The crop rectangle is captured before the task is built, because the task receives cropRect.
     * The task is stored under detectLock.
     */
    @Override
    protected final void onDetectReady() {
        captureCropRect();
        clearPopup();
        synchronized (detectLock) {
            detectTask = getDetector().createTask(this, frozen, cropRect, vertical).execute();
        }
    }

    /**
     * Binds position and texture coordinate as two floats each with an 8-byte stride, then draws a
     * four-vertex triangle strip, but only while a controller exists. After that, a recent focus
     * shows the blinking box; otherwise the inherited overlay is drawn.
     */
    @Override
    public void updateQuad() {
        super.updateQuad();
        int program;
        if (usesOwnProgram())
            program = programId;
        else
            program = shaderProgram;
        GLES20.glUseProgram(program);
        int positionHandle = GLES20.glGetAttribLocation(program, "position");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false,
                8, vertexBuffer);
        int textureCoordHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(textureCoordHandle);
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false,
                8, textureCoordBuffer);
        synchronized (previewLock) {
            CameraPreviewBase cameraPreviewBase = previewController;
            if (cameraPreviewBase != null) {
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisableVertexAttribArray(positionHandle);
                GLES20.glDisableVertexAttribArray(textureCoordHandle);
                if (cameraPreviewBase.isFocusRecent()) {
                    MeshHolder focusMesh = this.displayMapper;
                    float[] matrix = this.transformMatrix;
                    // blink the focus box every 100 ms while focusing
                    if (System.nanoTime() / 100000000 % 2 == 1) {
                        // The box is drawn with the shared ShaderProgram at zero offset, so that
                        // program stays current afterwards.
                        GLES20.glUseProgram(ShaderProgram.getInstance().programId);
                        ShaderProgram.getInstance().setOffset(0, 0);
                        focusMesh.mesh.draw(matrix);
                    }
                } else {
                    drawOverlay();
                }
            }
        }
    }

    /**
     * Only the frozen view scrolls. Moving lastStopTime 3 s back makes the next startFocus see
     * more than 3 s, so it resets scale and recentres focus; zoom does the same.
     */
    @Override
    public final void scrollBy(float x, float y) {
        if (frozen) {
            super.scrollBy(x, y);
            lastStopTime = System.nanoTime() - 3000000000L;
        }
    }

    @Override
    public final void zoom(float factor, float focusX, float focusY) {
        // In live mode, the inherited zoom gets half the view width and height in place of the
        // focus point.
        if (frozen) {
            super.zoom(factor, focusX, focusY);
            lastStopTime = System.nanoTime() - 3000000000L;
        } else
            super.zoom(factor, coordinates.getWidth() / 2, coordinates.getHeight() / 2);
    }

    /**
     * Recomputes the preview rotation from the display rotation and camera orientation, resets
     * translation, then restarts preview and focus if the app has focus.
     */
    @Override
    public final void setOrientation(int value) {
        super.setOrientation(value);
        int deviceRotation = BrivorioWithOrientation.getDisplayRotation(surfaceView.getContext());
        setPreviewRotation(deviceRotation, CameraPreview.getCameraOrientation());
        resetTranslation();
        autoFocusIfEnabled();
    }

    @Override
    public final void setViews(View info, Button manual, final Button play, Button dot, final SpannableStringBuilder text) {
        super.setViews(info, manual, play, dot, text);
        // Updates the play/pause button (prevButton).
        updatePlayPauseText(prevButton);
        rootClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                onRootClick();
            }
        };
        manualClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (isReadingMode())
                    toggleManualMode();
            }
        };
        // Entering reading mode stops the camera, hides the dot toggle (nextButton) and shows the
        // OCR hint. Leaving it restarts preview, hides the manual button and shows the dot toggle.
        prevClickListener = new View.OnClickListener() {
            public void onClick(final View v) {
                // frozen flips first, since isReadingMode and the calls below read it.
                frozen = !frozen;
                setReady(false);
                setFrozen(isReadingMode());
                if (isReadingMode()) {
                    stopPreview((TextView) v);
                    nextButton.setVisibility(View.INVISIBLE);
                    characterHost.showOcrHint();
                } else {
                    startPreview((TextView) v);
                    manualButton.setVisibility(View.INVISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        };
        nextClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Rewrites only the first character of the shared text with a filled circle or a
                // cross, coloured from the scheme, then shows it on nextButton.
                dotVisible = !dotVisible;
                if (dotVisible) {
                    text.replace(0, 1, "\u25CF");
                    text.setSpan(new ForegroundColorSpan(Brivorio_main.getColorScheme().dotOnColor), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    text.replace(0, 1, "\u2573");
                    text.setSpan(new ForegroundColorSpan(Brivorio_main.getColorScheme().dotOffColor), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                nextButton.setText(text);
            }
        };
        // Initial dot glyph and colour from dotVisible, shown on the dot view passed in.
        if (dotVisible) {
            text.replace(0, 1, "\u25CF");
            text.setSpan(new ForegroundColorSpan(Brivorio_main.getColorScheme().dotOnColor), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            text.replace(0, 1, "x");
            text.setSpan(new ForegroundColorSpan(Brivorio_main.getColorScheme().dotOffColor), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        dot.setText(text);
    }

    /**
     * GL binding, focus start and the deferred resume are queued through surfaceView.queueEvent.
     * The label becomes pause, manual mode resets, the host's orientation follows the user again,
     * and the selection returns to 0.
     */
    protected final void startPreview(final TextView text) {
        previewActive = true;
        surfaceView.queueEvent(new Runnable() {
            public void run() {
                bindTexture();
                autoFocusIfEnabled();
                resumeIfPending();
            }
        });
        text.setText(R.string.pause);
        resetManualMode();
        synchronized (lock) {
            if (characterHost != null) {
                characterHost.setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        }
        selectedIndex = 0;
    }

    /**
     * Cancels the controller's focus timer and focusTimer and clears restartPending, so no
     * deferred resume fires later. A pending resume clears the translation now, and the host's
     * orientation is locked to the current one.
     */
    protected final void stopPreview(final TextView text) {
        previewActive = false;
        synchronized (previewLock) {
            if (previewController != null)
                previewController.clearFocusTimer();
        }
        focusTimer.cancel();
        restartPending = false;
        if (pendingResume)
            clearPendingTranslation();
        onGestureEnd();
        synchronized (lock) {
            if (characterHost != null) {
                characterHost.setOrientation(getOrientation());
            }
        }
        text.setText(R.string.play);
    }

    /**
     * Live preview may zoom out to 0.1; the frozen view uses the inherited minimum.
     */
    @Override
    public final float getMinScale() {
        if (frozen)
            return super.getMinScale();
        else
            return 0.1f;
    }

    /**
     * Toggles the current vertical flag; the argument, together with frozen, only decides whether
     * translation is enabled and a render requested.
     */
    @Override
    public final void setVerticalMode(boolean vertical) {
        setVertical(!this.vertical);
        if (frozen && vertical) {
            setTranslateEnabled(true);
            requestRender();
        }
        updateRootSelected();
    }

    /**
     * Persists frozen into the data fragment. Entering reading mode also stores the inherited
     * state and, unless usesOwnProgram, the camera state. Without a data fragment nothing is
     * saved.
     */
    @Override
    public final void onFreezeChanged(boolean oldFreeze) {
        StringBuilder builder = new StringBuilder();
        builder.append("saveState, freeze ");
        builder.append(frozen);
        BaseFragment df;
        try {
            df = getDataFragment();
        } catch (DataFragmentProvider.DataFragmentException e) {
            return;
        }
        df.preferredSettings = frozen;
        if (frozen) {
            df.currentMode = super.getState();
            if (!usesOwnProgram())
                saveCameraState();
        }
    }

    /**
     * Compresses an NV21 frame at the padded size into a JPEG at quality 80 in freezeCacheFile;
     * null data writes nothing. NV21 holds width × height × 3/2 bytes, so 640 × 480 needs 460800.
     * I/O errors are swallowed, and the stream is closed in finally.
     */
    public final void saveFreezeFrame(byte[] data) {
        if (data != null) {
            YuvImage im = new YuvImage(
                    data, ImageFormat.NV21,
                    coordinates.getPaddedWidth(),
                    coordinates.getPaddedHeight(),
                    null
            );
            try {
                FileOutputStream out = new FileOutputStream(freezeCacheFile);
                try {
                    im.compressToJpeg(
                            new Rect(
                                    0, 0,
                                    coordinates.getPaddedWidth(),
                                    coordinates.getPaddedHeight()
                            ),
                            80, out
                    );
                    out.flush();
                } catch (IOException e) {

                } finally {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            } catch (FileNotFoundException e) {
            }
        }
    }

    @Override
    public final boolean isReadingMode() {
        return frozen;
    }

    /**
     * Reading mode hands touches to the inherited handler. In live mode a tap becomes a −1..1
     * focus point with y pointing up, unless a focus is still recent, and false is returned.
     * Example: a 1000 × 2000 view tapped at (750, 500) gives (0.5, 0.5).
     */
    @Override
    public final boolean handleTouch(int x, int y) {
        if (isReadingMode())
            return super.handleTouch(x, y);
        synchronized (previewLock) {
            if (previewController != null &&
                    !previewController.isFocusRecent()) {
                float mx = 2.0f * x / coordinates.getWidth() - 1.0f;
                float my = 1.0f - 2.0f * y / coordinates.getHeight();
                focusAt(mx, my);
                previewController.refocus(true);
            }
        }
        return false;
    }

    /**
     * Maps a −1..1 view point into frame space and builds a focus rectangle there for the
     * controller. It then maps the rectangle's centre back to view space to rebuild the box mesh.
     * Does nothing without a controller.
     */
    private void focusAt(float x, float y) {
        synchronized (previewLock) {
            if (previewController == null) {
                return;
            }
            ScaledOrientation of = coordinates;
            // Undoing the text origin and scaling gives a 0..2 frame position, which is clamped
            // and then centred on 0 with y flipped.
            float transX = (x - of.getTextX()) / of.getWScaling();
            float transY = (y - of.getTextY()) / of.getHScaling();
            float[] values = new float[]{transX, transY};
            if (values[0] < 0.0f)
                values[0] = 0.0f;
            if (values[0] > 2.0f)
                values[0] = 2.0f;

            if (values[1] < 0.0f)
                values[1] = 0.0f;
            if (values[1] > 2.0f)
                values[1] = 2.0f;

            values[0] -= 1.0f;
            values[1] = 1.0f - values[1];
            float width;
            float height;
            // The box keeps the padded frame aspect: transposed views fix the width from
            // getRatioWidth, others fix the height from getRatioHeight.
            if (coordinates.isTransposed()) {
                width = coordinates.getRatioWidth();
                height = width * coordinates.getPaddedHeight()
                        / coordinates.getPaddedWidth();
            } else {
                height = coordinates.getRatioHeight();
                width = height * coordinates.getPaddedHeight()
                        / coordinates.getPaddedWidth();
            }
            // Keeps the box inside −1..1 by shifting it, not shrinking it. Example: width 0.4 at
            // centre 0.9 gives a right edge of 1.1, which is pulled to 1.0 with the left edge at
            // 0.6.
            float focusLeft = values[0] - width / 2.0f;
            float focusBottom = values[1] - height / 2.0f;
            if (focusLeft < -1.0f)
                focusLeft = -1.0f;
            if (focusBottom < -1.0f)
                focusBottom = -1.0f;
            float focusRight = focusLeft + width;
            float focusTop = focusBottom + height;
            if (focusRight > 1.0f) {
                focusRight = 1.0f;
                focusLeft = focusRight - width;
                if (focusLeft <= -1.0f)
                    focusLeft = -1.0f;
            }
            if (focusTop > 1.0f) {
                focusTop = 1.0f;
                focusBottom = focusTop - height;
                if (focusBottom <= -1.0f)
                    focusBottom = -1.0f;
            }
            previewController.setFocusRect(focusLeft, focusRight, focusTop, focusBottom);
            of = coordinates;
            float centerX = (focusLeft + focusRight) / 2.0f;
            float centerY = (focusBottom + focusTop) / 2.0f;
            // Negating y undoes the earlier flip, and adding 1 returns to the 0..2 frame range
            // before scaling back to view space.
            values = new float[]{centerX, -centerY};
            values[0] += 1.0f;
            values[1] += 1.0f;
            if (values[0] < 0.0f)
                values[0] = 0.0f;
            if (values[0] > 2.0f)
                values[0] = 2.0f;

            if (values[1] < 0.0f)
                values[1] = 0.0f;
            if (values[1] > 2.0f)
                values[1] = 2.0f;

            values[0] = of.getTextX() + values[0] * of.getWScaling();
            values[1] = of.getTextY() + values[1] * of.getHScaling();
            centerX = values[0] - coordinates.getRatioWidth() / 2.0f;
            centerY = values[0] + coordinates.getRatioWidth() / 2.0f;
            float top = values[1] - coordinates.getRatioHeight() / 2.0f;
            float bottom = values[1] + coordinates.getRatioHeight() / 2.0f;
            MeshHolder unit = displayMapper;
            BoxGeometry boxGeometry = new BoxGeometry(centerX, centerY, bottom, top, screenScale / coordinates.getHeight());
            unit.mesh.updateVertices(boxGeometry, boxGeometry.inset);
        }
    }

    /**
     * Focuses on the cursor's middle: its horizontal middle at y 0 when vertical, otherwise x 0 at
     * its vertical middle.
     */
    public final void focusCenter() {
        if (vertical)
            focusAt((coordinates.getCursorLeft() + coordinates.getCursorRight()) / 2.0f, 0.0f);
        else
            focusAt(0.0f, (coordinates.getCursorBottom() + coordinates.getCursorTop()) / 2.0f);

    }

    @Override
    public final void resumeDetection() {
        if (frozen)
            super.resumeDetection();
    }

    public final boolean isPreviewReady() {
        return surfaceView.resumed;
    }

    /**
     * Reloads frozen and the button label from the data fragment. Frozen restores the inherited
     * state, marks ready and decodes any cached frame; live marks not ready. Without a data
     * fragment nothing changes.
     */
    @Override
    public void onFrameReady() {
        BaseFragment df;
        try {
            df = getDataFragment();
        } catch (DataFragmentProvider.DataFragmentException e) {
            return;
        }
        frozen = df.preferredSettings;
        updatePlayPauseText(prevButton);
        StringBuilder builder = new StringBuilder();
        builder.append("loadState, freeze ");
        builder.append(frozen);
        if (frozen) {
            super.restoreState(df.currentMode);
            setReady(true);
            if (freezeCacheFile.exists()) {
                try {
                    FileInputStream f = new FileInputStream(freezeCacheFile);
                    // Bounds are read from one stream, which is then closed; decoding uses a fresh
                    // stream because the first was already read.
                    BitmapFactory.Options options = this.decodeBounds(f);
                    f.close();
                    this.decodeAsync(new FileInputStream(freezeCacheFile), options);
                } catch (IOException e) {
                }
            }
            return;
        }
        setReady(false);
    }

    /**
     * Builds the controller only once, and attaches the SurfaceTexture now if it exists.
     * applyPreviewSurface retakes both locks, which is allowed because Java monitors are
     * reentrant.
     */
    public final void createPreview() {
        synchronized (previewLock) {
            if (previewController == null) {
                previewController = createPreviewController();
            }
            synchronized (surfaceLock) {
                if (surfaceTexture != null) {
                    applyPreviewSurface();
                }
            }
        }
    }

    public final void setPreviewFlag(boolean flag) {
        synchronized (previewLock) {
            if (previewController != null) {
                previewController.setTorch(flag);
            }
        }
    }

    /**
     * Releases the camera and clears the field, so the next createPreview builds a new controller.
     */
    public final void releasePreview() {
        synchronized (previewLock) {
            if (previewController != null) {
                previewController.releaseCamera();
                previewController = null;
            }
        }
    }

    /**
     * Latches the newest camera frame only in live mode; while frozen, the texture keeps its last
     * image, which is the still view.
     */
    public final void updateTexture() {
        synchronized (surfaceLock) {
            if (surfaceTexture != null && !frozen) {
                surfaceTexture.updateTexImage();
            }
        }
    }

    public final void requestRender() {
        if (surfaceView != null)
            surfaceView.requestRender();
    }

    /**
     * Needs coordinates, a controller and live mode. It attaches the surface, starts preview,
     * resets scale and focus centre after a long enough stop, and posts a PreviewRestartTask if
     * the view is resumed.
     */
    public final void startFocus() {
        if (coordinates == null)
            return;
        synchronized (previewLock) {
            if (previewController != null &&
                    !frozen) {
                previewActive = true;
                synchronized (surfaceLock) {
                    if (surfaceTexture != null) {
                        previewController.attachSurface(surfaceTexture);
                        setPreviewSize(previewController.getPreviewWidth(), previewController.getPreviewHeight());
                    }
                }
                previewController.startPreview();
                ScaledOrientation of = coordinates;
                if (of != null) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("start focus time ");
                    builder.append(lastStopTime);
                    // refocus on the center only if the preview was stopped for more than 3 s
                    if (Math.abs(System.nanoTime() - lastStopTime) > 3000000000L) {
                        of.reset();
                        of.setCurrentScale(1.0f);
                        focusCenter();
                    }
                    if (surfaceView.resumed)
                        surfaceView.post(new PreviewRestartTask(this));
                }
            }
        }
    }

    @Override
    public String toString() {
        String inf = super.toString();
        StringBuilder info = new StringBuilder();
        info.append(inf);
        info.append("Information from com.brivorio.gl.CameraSurface:");
        info.append("\n");
        inf = info.toString();
        return inf;
    }

    /**
     * Null or empty results only run resumeIfPending. Otherwise the result is shown: the frozen
     * view repaints and shows the manual button, while live mode sets restartPending and restarts
     * the timer.
     */
    @Override
    public final void showTranslation(SearchResult t) {
        if (t == null || t.items == null) {
            resumeIfPending();
            return;
        }
        focusTimer.cancel();
        super.showTranslation(t);
        if (frozen) {
            requestRender();
            manualButton.setText(R.string.manual);
            manualButton.setVisibility(View.VISIBLE);
        } else {
            restartPending = true;
            pendingResume = false;
            focusTimer.start();
        }
    }

    /**
     * Shows a dialog with quit, contact and retry buttons, with the app label in its text; this
     * happens only when a host exists.
     */
    public final void showCameraError() {
        synchronized (lock) {
            if (characterHost != null) {
                // Assumes characterHost is a CameraFragment whose activity is a BrivorioActivity; the
                // casts fail otherwise.
                CameraFragment cf = (CameraFragment) characterHost;
                BrivorioActivity activity = (BrivorioActivity) cf.getActivity();

                BrivorioActivity.DialogButton exitButton = activity.createButton(R.string.camera_exception_quit, new QuitAction(cf));
                BrivorioActivity.DialogButton emailButton = activity.createButton(R.string.camera_exception_contact, new ContactAction(cf));
                BrivorioActivity.DialogButton retryButton = activity.createButton(R.string.camera_exception_retry, new RetryAction(cf));
                activity.showTextWithNeutral(cf.getString(R.string.camera_open_exception),
                        cf.getString(R.string.camera_exception_text,
                                cf.getActivity().getString(cf.getActivity().getApplicationInfo().labelRes)),
                        exitButton, emailButton, retryButton);
            }
        }
    }

    /**
     * Drops results made for the other mode. In live mode, null input clears the translation,
     * while a changed character count or aspect ratio forces a search.
     */
    @Override
    public final void startDetection(CharacterLine chars, boolean original, CharacterExtractor extractor) {
        if (original != frozen)
            return;
        boolean doSearch;
        if (!frozen) {
            if (chars == null || currentLine == null) {
                showTranslation(null);
                doSearch = false;
            } else {
                doSearch = chars.getCharacterCount() != currentLine.getCharacterCount();
                if (!doSearch) {
                    // search again when a character's aspect ratio changed noticeably
                    for (int i = 0; i < currentLine.getCharacterCount(); i++) {
                        TextBlock ch1 = currentLine.getCharacter(i);
                        TextBlock ch2 = chars.getCharacter(i);
                        // Cross-multiplied aspect ratios: 10×20 then 10×30 give (10·30)/(20·10) =
                        // 1.5, above 1.3, so a search runs.
                        float ratio = (float) (ch1.bounds.width() * ch2.bounds.height()) / (ch1.bounds.height() * ch2.bounds.width());
                        if (ratio > 1.3f || ratio < 0.7f)
                            doSearch = true;
                    }
                }
            }
            // Reads as: no new search is needed and a translation is still shown. The shown line
            // is kept with its recognised glyphs (the new, unrecognised boxes take them when
            // counts match), and the extractor image is cleared.
            if (!(doSearch || !restartPending)) {
                extractor.setImage(null);
                if (currentLine == null) {
                    setCharacters(chars);
                    return;
                }
                CharacterLine line = currentLine;
                if (!(chars == null || chars.getCharacterCount() != line.getCharacterCount())) {
                    for (int i = 0; i < chars.getCharacterCount(); i++) {
                        chars.getCharacter(i).setGlyphs(line.getCharacter(i).glyphs);
                    }
                }
                chars = currentLine;
            } else {
                // A search ends gestures, clears the shown translation and starts a BeamSearchTask
                // stored in loadTask.
                onGestureEnd();
                showTranslation(null);
                loadTask = new BeamSearchTask(this, vertical, chars, extractor, popupEntries).execute();
            }
            setCharacters(chars);
        } else
            super.startDetection(chars, true, extractor);
    }

    /**
     * Stops the controller's preview and records the time for startFocus's 3-second check.
     */
    public final void markStopTime() {
        synchronized (previewLock) {
            if (previewController != null) {
                this.previewController.stopPreview();
            }
        }
        lastStopTime = System.nanoTime();

        StringBuilder sb = new StringBuilder();
        sb.append("Stop preview time ");
        sb.append(lastStopTime);
    }
}
