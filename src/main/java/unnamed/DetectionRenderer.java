/*
 * detect() refuses while the scene is inactive, translation is off or the coordinates have no
 * width, and defers with detectPending while a detectTask still runs. The subclass's onDetectReady
 * starts the task; startDetection then either reruns a deferred detection or launches a
 * BeamSearchTask whose results return through onLineRecognized and showResults. Four monitors
 * guard shared state: detectLock for the two tasks, frameBuffers for the camera frame, lock for
 * characterHost and updater for the box list. Pixels come from the camera mats, or from the
 * decoded bitmap when one is shown.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.AsyncTask;
import android.view.View;

import com.brivorio.activities.Brivorio_main;
import com.brivorio.gl.DetectionSurfaceView;
import com.brivorio.popups.TranslationListView;
import com.brivorio.popups.TranslationPopupContainer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Base of the camera and picture scenes: draws the frame as a textured quad with the cursor and
 * the character boxes over it, runs the detection on the frame's pixels inside the cursor, hands
 * the found line to recognition and the dictionary popup, and passes touches on to the surface.
 */
public abstract class DetectionRenderer extends SurfaceMovementManager {
    /** Largest texture side drawn; bigger pictures are sampled down. */
    private static final int MAX_TEXTURE_SIZE = 4096;

    /** Set while the surface view is resumed; no detection starts otherwise. */
    public boolean active;
    /** Camera focus is driven by the scene. */
    public boolean autoFocusEnabled = true;

    /**
     * Null until the textures are created and again after releaseBuffers; updateQuad and
     * regenerateTexture skip binding while it is null. Index 0 is the frame texture.
     */
    protected int[] textureIds;
    /**
     * Set by createShaders.
     */
    protected int programId;
    /**
     * Direct native-order buffers of 8 floats, four x,y corners in the order updateQuad writes
     * them.
     */
    protected final FloatBuffer vertexBuffer;
    protected final FloatBuffer textureCoordBuffer;

    /** Image area inside the cursor, in frame pixels, for the running detection. */
    protected org.opencv.core.Rect cropRect;
    /** Guards detectTask and loadTask. */
    protected final Object detectLock = new Object();
    /**
     * Started by subclasses in onDetectReady; detect checks its status to defer a new run.
     */
    protected AsyncTask detectTask;
    protected AsyncTask loadTask;
    /** The last recognised line. */
    protected CharacterLine currentLine;
    protected int selectedIndex;
    /** Sample size the picture is decoded with. */
    protected int sampleSize = 1;
    /** The last camera frame. */
    protected final CameraFrame frameBuffers = new CameraFrame();

    private final GameRenderer renderer;
    /**
     * One extractor per renderer; releaseResources frees its image.
     */
    private final CharacterExtractor detector = new AdaptiveRegionDetector();
    /**
     * Its line width is the cursor dimensions' recognitionLineWidth.
     */
    private final LineRenderer cursorOutline;
    /** The decoded picture; its pixels are what detection reads when there is no camera frame. */
    private Bitmap bitmap;
    /**
     * Set by setOrientation and stored in snapshots by getState.
     */
    private int orientation;
    /**
     * Selects the dragging cursor colour in drawOverlay and is reported by isAdjusting.
     */
    private boolean dragging;
    /**
     * Gates detect and showResults; endTouch turns it back on.
     */
    private boolean translateEnabled = true;
    /**
     * Set when detect is called while detectTask runs; the next startDetection drops its line and
     * detects again instead.
     */
    private boolean detectPending;
    /** The cursor or the picture moved during the current touch. */
    private boolean moved;

    protected DetectionRenderer(GameRenderer renderer) {
        // Reads the box and outline line widths from Brivorio_main's cursor dimensions, and starts
        // with coordinates for a fresh ViewState and orientation 0.
        this.renderer = renderer;
        coordinates = OrientationFactory.create(new ViewState(), 0);
        charSize = Brivorio_main.getCursorDimensions().boxesLineWidth;
        cursorOutline = new LineRenderer(Brivorio_main.getCursorDimensions().recognitionLineWidth);
        // 8 floats × 4 bytes: four x,y corners.
        vertexBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureCoordBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /** A colour as RGBA floats, alpha premultiplied for the blend function of GameRenderer. */
    public static float[] createMatrix(int argb) {
        // Example: 0x80FF0000 gives a = 128/255 ≈ 0.502, so the result is {0.502, 0, 0, 0.502}.
        float a = Color.alpha(argb) / 255f;
        return new float[]{a * Color.red(argb) / 255f, a * Color.green(argb) / 255f, a * Color.blue(argb) / 255f, a};
    }

    public final GameRenderer getRenderer() {
        return renderer;
    }

    @Override
    public BaseFragment getDataFragment() throws DataFragmentException {
        // Under lock so the read cannot interleave with release(), which clears characterHost
        // under the same lock.
        synchronized (lock) {
            if (characterHost == null) throw new DataFragmentException();
            return characterHost.getDataFragment();
        }
    }

    public final CharacterExtractor getDetector() {
        return detector;
    }

    /* ---------- GL ---------- */

    /** Creates the textures (and the camera surface) once the GL surface exists. */
    public abstract void onDetectionError();

    protected void createShaders() {
        // The vertex shader passes positions through unchanged, so the quad must already be in
        // clip space; the fragment shader samples s_Texture at the interpolated coordinate.
        programId = ShaderProgramFactory.createProgram(
                "attribute vec4 position;attribute vec2 inputTextureCoordinate;varying vec2 textureCoordinate;void main(){gl_Position = position;textureCoordinate = inputTextureCoordinate;}",
                "precision mediump float;uniform sampler2D s_Texture;varying vec2 textureCoordinate;void main(){gl_FragColor = texture2D(s_Texture, textureCoordinate);}");
        ShaderProgram.getInstance().link();
    }

    /** True when the decoded picture, not the camera texture, is shown. */
    protected boolean usesOwnProgram() {
        return bitmap != null;
    }

    protected void bindTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        // Linear filtering with clamped edges and no mipmaps, which GLES 2.0 requires for
        // non-power-of-two textures.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /** Fills the quad of the frame from the text area and binds its texture. */
    public void updateQuad() {
        // getTextY serves as the bottom edge and getTextBottom as the top; corners go left-top,
        // left-bottom, right-top, right-bottom.
        float left = coordinates.getTextX(), bottom = coordinates.getTextY();
        float right = coordinates.getTextRight(), top = coordinates.getTextBottom();
        // Positions reset after each put so GL reads from index 0.
        vertexBuffer.position(0);
        vertexBuffer.put(new float[]{left, top, left, bottom, right, top, right, bottom});
        vertexBuffer.position(0);
        textureCoordBuffer.position(0);
        textureCoordBuffer.put(coordinates.getTextureCoords());
        textureCoordBuffer.position(0);
        if (textureIds != null) bindTexture();
    }

    /** Draws the cursor and the boxes of the current line. */
    protected final void drawOverlay() {
        ColorScheme colors = Brivorio_main.getColorScheme();
        ShaderProgram program = ShaderProgram.getInstance();
        GLES20.glUseProgram(program.programId);
        program.setOffset(0, 0);
        // The cursor outline is rebuilt every frame from the cursor edges, at offset 0.
        cursorOutline.updateVertices(new BoxGeometry(coordinates.getCursorLeft(), coordinates.getCursorRight(),
                coordinates.getCursorBottom(), coordinates.getCursorTop(), 0), 0);
        cursorOutline.draw(createMatrix(dragging ? colors.cursorDraggingColor : colors.cursorColor));
        // Boxes are drawn relative to the text origin, unlike the cursor.
        program.setOffset(coordinates.getTextX(), coordinates.getTextY());
        // updater guards boxData against a concurrent layout refresh; without visible items no
        // boxes are drawn.
        synchronized (updater) {
            if (boxData.visibleItems == null) return;
            int i = 0;
            for (ZoomState box : boxData.visibleItems) {
                // Indices from visibleTop up to, not including, visibleTop + visibleStart get the
                // current-box colour. Example: visibleTop 2 and visibleStart 3 mark boxes 2, 3 and
                // 4.
                boolean current = i >= boxData.visibleTop && i < boxData.visibleTop + boxData.visibleStart;
                box.fillMatrix(createMatrix(current ? colors.currentBoxColor : colors.boxColor));
                i++;
            }
        }
    }

    /** Uploads the decoded picture into the frame texture; runs on the GL thread. */
    public final void regenerateTexture() {
        // Read once into a local, so clearing bitmap elsewhere cannot change it between the check
        // and the upload.
        Bitmap picture = bitmap;
        if (picture == null || textureIds == null) return;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, picture, 0);
    }

    /** Applies the rotation of the frame (as quarter turns or degrees, see applySurface). */
    protected final void updateTextureParameters(int supposedOrientation, int actualOrientation) {
        onSizeChanged(supposedOrientation, actualOrientation);
    }

    /** Scale that brings a picture of this size within the texture limit. */
    protected final float scaleForTextureLimit(int width, int height) {
        // Example: a 6000×3000 picture gives 4096/6000 ≈ 0.683; any picture with a longest side up
        // to 4096 gives 1, so nothing is scaled up.
        return Math.min(1f, (float) MAX_TEXTURE_SIZE / Math.max(width, height));
    }

    /* ---------- picture ---------- */

    protected final BitmapFactory.Options decodeBounds(FileInputStream stream) {
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels; the stream is
        // read but not closed here.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, new Rect(), options);
        return options;
    }

    /** Decodes the picture in the background with sampleSize, then shows it and detects. */
    protected final void decodeAsync(final InputStream stream, BitmapFactory.Options bounds) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // sampleSize must be set before the call; 2 halves each side, decoding a quarter of the
        // pixels.
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    return BitmapFactory.decodeStream(stream, null, options);
                } finally {
                    // The stream is closed on the worker thread whether decoding succeeded or not;
                    // a failed close is ignored.
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A failed decode keeps the previous bitmap and skips detection.
                if (result == null) return;
                bitmap = result;
                // Height first, matching the parameter order of setPHeightAndWidth.
                setPHeightAndWidth(result.getHeight(), result.getWidth());
                if (surfaceView != null) {
                    // The upload is queued onto the GL thread because texImage2D needs the GL
                    // context there.
                    surfaceView.queueEvent(new RegenerateTextureRunnable(renderer));
                    surfaceView.requestRender();
                }
                onDetectionFinished();
            }
        }.execute();
    }

    /** The picture or, on the camera screen, the last camera frame, turned by the current orientation. */
    public final Bitmap captureRotatedBitmap() {
        Bitmap picture = bitmap;
        // Uses the camera frame's RGB mat only when no picture is decoded, and returns null when
        // neither exists.
        if (picture == null) {
            synchronized (frameBuffers) {
                Mat rgb = frameBuffers.getRgbMat();
                if (rgb == null) return null;
                picture = Bitmap.createBitmap(rgb.cols(), rgb.rows(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(rgb, picture);
            }
        }
        Matrix matrix = coordinates.createMatrix();
        // filter true smooths the result when the matrix rotates or scales.
        return Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
    }

    /* ---------- detection ---------- */

    /** Called when the frame is loaded; starts detection where the mode allows it. */
    public abstract void onDetectionFinished();

    /** Loads the frame (the picture or the frozen camera frame) and the saved state. */
    public abstract void onFrameReady();

    /** Starts the detection task on cropRect. */
    protected abstract void onDetectReady();

    public abstract void onFreezeChanged(boolean frozen);

    /** Runs a detection now when asked to, the scene is live and the frame and view are sized. */
    public final void detect(boolean run) {
        // Example: a call while the coordinates have width 0 returns here without setting
        // detectPending, so nothing reruns later.
        if (!run || !active || !translateEnabled || coordinates.getWidth() <= 0 || coordinates.getPaddedWidth() <= 0)
            return;
        synchronized (detectLock) {
            // A running task is not interrupted; the request is remembered and handled the next
            // time startDetection runs.
            if (detectTask != null && detectTask.getStatus() != AsyncTask.Status.FINISHED) {
                detectPending = true;
                return;
            }
        }
        // Called outside detectLock.
        onDetectReady();
    }

    /** Takes the image area inside the cursor and the cursor offsets the boxes are placed from. */
    protected final void captureCropRect() {
        // getVisibleRect gives the frame pixels inside the cursor.
        cropRect = coordinates.getVisibleRect();
        captureRecoBox();
    }

    protected final void detectChinese() {
        captureCropRect();
        clearPopup();
    }

    protected float getDetectionRatio() {
        return 1.0f;
    }

    /**
     * The frame inside region, turned upright for the reading direction: [0] grey, [1] RGB. Null
     * when there is no frame or region.
     */
    public Mat[] getDetectionMats(org.opencv.core.Rect region) {
        if (region == null) return null;
        Mat grey, colour;
        synchronized (frameBuffers) {
            // Camera path when a luma plane exists and no decoded picture is shown; the clones
            // detach the crops from the shared buffers before the lock is left.
            if (frameBuffers.luma != null && !usesOwnProgram()) {
                grey = frameBuffers.luma.submat(region).clone();
                colour = frameBuffers.getRgbMat().submat(region).clone();
            } else {
                Bitmap picture = bitmap;
                if (picture == null) return null;
                Mat rgba = new Mat();
                // Picture path converts the whole bitmap to RGBA, crops it, then derives grey and
                // RGB from the crop.
                Utils.bitmapToMat(picture, rgba);
                Mat part = rgba.submat(region);
                grey = new Mat();
                colour = new Mat();
                Imgproc.cvtColor(part, grey, Imgproc.COLOR_RGBA2GRAY);
                Imgproc.cvtColor(part, colour, Imgproc.COLOR_RGBA2RGB);
                rgba.release();
            }
        }
        Mat[] mats = new Mat[]{orient(grey), orient(colour)};
        // The unoriented inputs are released; the caller owns the returned mats.
        grey.release();
        colour.release();
        return mats;
    }

    private Mat orient(Mat src) {
        // A square target with the larger side fits the crop after any quarter turn; a 40×120 crop
        // gets a 120×120 buffer.
        int side = Math.max(src.rows(), src.cols());
        Mat into = new Mat(side, side, src.type());
        // Cloned so the result survives releasing into on the next line.
        Mat oriented = coordinates.transformImageInto(vertical, src, into).clone();
        into.release();
        return oriented;
    }

    /** Shows the detected boxes and recognises the line. */
    public void startDetection(CharacterLine line, boolean original, CharacterExtractor extractor) {
        // A deferred request wins over this line: the line is dropped, the extractor's image
        // cleared and detect runs again on the current cursor.
        if (detectPending) {
            detectPending = false;
            extractor.setImage(null);
            detect(isReadingMode());
            return;
        }
        // Boxes are shown first, so they appear while the BeamSearchTask recognises the line.
        setCharacters(line);
        synchronized (detectLock) {
            // Stored under detectLock so onGestureEnd and stopProcessing can cancel it.
            loadTask = new BeamSearchTask(this, vertical, line, extractor, popupEntries).execute();
        }
    }

    /** The line with its glyphs chosen. */
    public void onLineRecognized(CharacterLine line) {
        currentLine = line;
        highlightCharacters(line);
        if (surfaceView != null) surfaceView.requestRender();
    }

    /** Dictionary results found for the line while it is recognised. */
    public final void showResults(SearchResult result) {
        if (translateEnabled) showTranslation(result);
    }

    public void resumeDetection() {
        detect(isReadingMode());
    }

    /** Going live drops the decoded frame; the scene saves what it needs in onFreezeChanged. */
    public final void setFrozen(boolean newFrozen) {
        // In reading mode the bitmap is kept when unfreezing.
        if (!newFrozen && !isReadingMode()) bitmap = null;
        onFreezeChanged(newFrozen);
    }

    /** The state saved for a restore no longer applies once a new detection starts. */
    public final void unfreeze() {
        try {
            // Without a data fragment there is nothing to clear.
            getDataFragment().pendingSnapshot = null;
        } catch (DataFragmentException e) {
        }
    }

    /* ---------- orientation and size ---------- */

    public void setOrientation(int value) {
        orientation = value;
    }

    public final int getOrientation() {
        return orientation;
    }

    /** The snapshot also keeps the screen orientation, which a frozen camera screen reopens in. */
    @Override
    public SurfaceSnapshot getState() {
        SurfaceSnapshot state = super.getState();
        state.orientation = orientation;
        return state;
    }

    /** Display rotation in quarter turns and camera mounting in degrees. */
    protected final void setPreviewRotation(int displayRotation, int cameraDegrees) {
        onSizeChanged(displayRotation, cameraDegrees);
    }

    protected final void setPreviewSize(int width, int height) {
        setPHeightAndWidth(height, width);
    }

    @Override
    public final void applyCoordinates(ScaledOrientation recent) {
        coordinates = recent;
    }

    @Override
    public void onInitialize() {
        setTranslateEnabled(true);
    }

    @Override
    public final void refreshLayout() {
        updater.run();
        if (surfaceView != null) surfaceView.requestRender();
    }

    /* ---------- popup and HUD ---------- */

    /** Hands the popup its list and keeps the surface the scene draws on. */
    public final void setViews(TranslationPopupContainer popup, TranslationListView list, DetectionSurfaceView view) {
        popupContainer = popup;
        popup.setTranslationView(list);
        surfaceView = view;
        // Both arrow bars get the same previous and next listeners; a bar missing from the popup
        // is skipped.
        for (int arrows : new int[]{AppResources.Ids.upper_arrows, AppResources.Ids.lower_arrows}) {
            View bar = popup.findViewById(arrows);
            if (bar == null) continue;
            ViewUtils.setOnClick(bar, AppResources.Ids.previous_word_button, new PreviousWordClickListener(this, popup));
            ViewUtils.setOnClick(bar, AppResources.Ids.next_word_button, new NextWordClickListener(this, popup));
        }
    }

    protected final void clearPopup() {
        resetTranslation();
    }

    protected final void clearPendingTranslation() {
        resetTranslation();
    }

    protected final void onRootClick() {
        applySettings();
    }

    /** While disabled, results are not shown; enabling runs a detection in reading mode. */
    @Override
    public final void setTranslateEnabled(boolean enabled) {
        translateEnabled = enabled;
        if (enabled) detect(isReadingMode());
    }

    /* ---------- touch ---------- */

    public final void touchDown(int x, int y) {
        moved = false;
        onTouchStart(x, y);
    }

    public final void tap(int x, int y) {
        handleTouch(x, y);
    }

    public final void longPress(int x, int y) {
        handleTouch(x, y);
    }

    public final void scroll(float distanceX, float distanceY) {
        moved = true;
        dragBy(distanceX, distanceY);
    }

    public final void scale(float factor, float focusX, float focusY) {
        moved = true;
        zoom(factor, focusX, focusY);
    }

    /** Ends a touch; a moved cursor or picture is detected again. */
    public final void endTouch() {
        resetGesture();
        // After a drag or zoom, setTranslateEnabled runs a detection; a plain tap only re-enables
        // translation without detecting.
        if (moved) {
            moved = false;
            setTranslateEnabled(true);
        } else {
            translateEnabled = true;
        }
    }

    public final boolean isAdjusting() {
        return dragging;
    }

    public final void stopAdjusting(boolean detectNow) {
        resetGesture();
        if (detectNow) setTranslateEnabled(true);
    }

    public final void continueAdjusting() {
        if (surfaceView != null) surfaceView.requestRender();
    }

    public final void updateSelection() {
        refreshLayout();
    }

    public final boolean isTouchEnabled() {
        return active;
    }

    public final void resetTouchPoint(float x, float y) {
        onTouch(x, y);
    }

    @Override
    public final void setDragging(boolean set) {
        dragging = set;
    }

    @Override
    public void onZoom() {
        if (surfaceView != null) surfaceView.requestRender();
    }

    /** Cancels the recognition of the previous line. */
    @Override
    public final void onGestureEnd() {
        synchronized (detectLock) {
            if (loadTask != null) loadTask.cancel(true);
        }
    }

    @Override
    public final boolean shouldEndGesture() {
        synchronized (detectLock) {
            // True while a recognition task is still running.
            return loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED;
        }
    }

    /* ---------- lifecycle ---------- */

    /** Keeping the results saves the state (frozen) for the next resume. */
    public final void pause(boolean keepResults) {
        // Without keepResults the boxes, current line and popup entries are cleared instead of
        // frozen.
        if (keepResults) setFrozen(true);
        else clearResults();
    }

    public final void resume() {
        onFrameReady();
    }

    /** Gives the HUD its listeners again and redraws the boxes. */
    public final void restoreState() {
        attachListeners();
        refreshLayout();
    }

    public final void stopProcessing() {
        synchronized (detectLock) {
            // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask does not
            // deliver to onPostExecute.
            if (detectTask != null) detectTask.cancel(true);
            if (loadTask != null) loadTask.cancel(true);
        }
    }

    public final void releaseResources() {
        detector.releaseImage();
    }

    public final void stop() {
        stopProcessing();
    }

    public final void clearResults() {
        setCharacters(null);
        currentLine = null;
        popupEntries.clear();
    }

    /** Frees the GL textures and the camera frame. */
    public final void releaseBuffers() {
        if (textureIds != null) {
            // textureIds is nulled so updateQuad and regenerateTexture stop binding the deleted
            // texture.
            GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
            textureIds = null;
        }
        synchronized (frameBuffers) {
            // Only the YUV mat is released here, under frameBuffers so getDetectionMats and
            // captureRotatedBitmap do not read it mid-release.
            if (frameBuffers.yuvMat != null) frameBuffers.yuvMat.release();
        }
    }

    public final void release() {
        detachListeners();
        bitmap = null;
        // After characterHost is cleared, getDataFragment throws DataFragmentException.
        synchronized (lock) {
            characterHost = null;
        }
    }
}
