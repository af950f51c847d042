/*
 * Lets the user draw strokes by touch and turns them into character suggestions. Each touch-down
 * starts a new Path in paths, and move events extend it. draw() paints every stroke over the
 * background colour. On finger lift, recognize() posts work that renders the view to a bitmap,
 * turns it into a 0/1 OpenCV Mat and passes it to the listener's recognizer; the result goes to
 * showSuggestions. clear() empties the strokes and calls recognize(), which then sends null
 * suggestions. Nothing is recognized until setCharactersListener has been called.
 */
package com.brivorio.drawing;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import unnamed.AppResources;
import unnamed.CharacterRecognizer;
import unnamed.ClearListener;
import unnamed.DataFragmentProvider;
import unnamed.DetectionFrame;
import unnamed.ScoredWord;
import unnamed.SearchFragment;

public class DrawInputView extends View implements View.OnTouchListener, ClearListener {
    /**
     * One Path per stroke, in drawing order; onTouch appends to it and draw iterates it.
     */
    public final LinkedList<Path> paths = new LinkedList<>();
    private final Paint paint;
    private int backgroundColor;
    /**
     * Stroke width in pixels, also used as padding around the partial redraw rectangle in onTouch.
     * It stays 0 with the context-only constructor, which Android draws as a hairline.
     */
    private float brushSize;
    /**
     * Position of the previous touch event; a MOVE's redraw rectangle starts from here so the
     * joining segment is repainted.
     */
    private float lastX;
    private float lastY;
    /**
     * Stroke that receives new points; null until the first touch.
     */
    private Path currentPath;
    private SearchFragment charactersListener;

    public DrawInputView(Context context) {
        super(context);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // No attributes are read here, so brushSize stays 0 and backgroundColor stays 0 (fully
        // transparent).
        this.initPaint();
    }

    public DrawInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.readAttributes(attrs, context);
    }

    public DrawInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.readAttributes(attrs, context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DrawInputView(Context context, AttributeSet attrs,
                         int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.readAttributes(attrs, context);
    }

    private void readAttributes(AttributeSet attrs, Context context) {
        // Reads brushSize and backgroundColor from the view attributes, defaulting to 0 and white.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, AppResources.Styleables.kanjiViews, 0, 0);
        try {
            this.brushSize = typedArray.getDimension(AppResources.Styleables.kanjiViews_brushSize, 0);
            this.backgroundColor = typedArray.getColor(AppResources.Styleables.kanjiViews_backgroundColor, Color.WHITE);
        } finally {
            // Recycled in finally so the typed array is returned even if reading a value throws.
            typedArray.recycle();
        }
        this.initPaint();
    }

    private void initPaint() {
        this.paint.setColor(Color.BLACK);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.BEVEL);
        this.paint.setStrokeCap(Paint.Cap.SQUARE);
        this.paint.setStrokeWidth(this.brushSize);
        // Rounds the joints between line segments with a 10 px radius so sampled points don't show
        // as sharp corners.
        this.paint.setPathEffect(new CornerPathEffect(10));
        // The view listens to its own touches, so onTouch gets every stroke event.
        this.setOnTouchListener(this);
    }

    private Mat getMatPixels() {
        // The drawing cache gives a bitmap of what the view currently shows, strokes and
        // background included.
        this.setDrawingCacheEnabled(true);
        Bitmap bitmap = this.getDrawingCache(true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        StringBuilder widthHeightBuilder = new StringBuilder("getRawPixels, Height and width (").append(h).append(";").append(w).append(")");

        Mat tempMat = new Mat(w, h, CvType.CV_8UC1);
        Utils.bitmapToMat(bitmap, tempMat);

        Mat grayMat = new Mat();
        Imgproc.cvtColor(tempMat, grayMat, Imgproc.COLOR_RGBA2GRAY, 1);
        tempMat.release();

        // strokes become 1, background 0
        Mat strokesMat = new Mat();
        // THRESH_BINARY_INV with threshold 2 and max 1: gray 0 (black ink) becomes 1, while gray
        // 255 (white background) or anything above 2 becomes 0.
        Imgproc.threshold(grayMat, strokesMat, 2, 1, Imgproc.THRESH_BINARY_INV);
        grayMat.release();

        bitmap.recycle();
        // The cache is destroyed and disabled after each capture, so the next call renders the
        // current strokes afresh.
        this.destroyDrawingCache();
        this.setDrawingCacheEnabled(false);

        return strokesMat;
    }

    @Override
    public final void clear() {
        this.paths.clear();
        this.invalidate();
        // paths is now empty, so recognize() sends null and the listener's suggestions are
        // cleared.
        this.recognize();
    }

    public final void recognize() {
        // Captured into a local so the posted task uses the listener set at call time.
        final SearchFragment listener = this.charactersListener;
        if (listener == null) return;
        if (this.paths != null && this.paths.size() > 0) {
            // Recognition is queued on the view's thread and runs after the current touch callback
            // returns, not inside it.
            this.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        CharacterRecognizer recognizer = listener.getDataFragment().getCharacterRecognizer();
                        // With no recognizer, or when the data fragment exception is caught below,
                        // the listener is not called and its suggestions stay as they were.
                        if (recognizer != null) {
                            DetectionFrame frame = new DetectionFrame(DrawInputView.this.getMatPixels());
                            List<ScoredWord> characters = recognizer.recognize(frame);
                            listener.showSuggestions(characters);
                        }
                    } catch (DataFragmentProvider.DataFragmentException ignored) {
                    }
                }
            });
        } else {
            listener.showSuggestions(null);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // With strokes present, the background colour is filled in. With none, the colour has
        // alpha 0, so drawColor leaves the canvas unchanged.
        int color = this.paths != null && this.paths.size() != 0 ? this.backgroundColor : 0x00FFFFFF;
        canvas.drawColor(color);

        for (Path path : this.paths) {
            canvas.drawPath(path, this.paint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int maskedAction = event.getActionMasked();
        // Multi-finger events are consumed but ignored: no point is added and lastX/lastY are not
        // updated.
        if (event.getPointerCount() > 1) return true;
        float eventX = event.getX(0);
        float eventY = event.getY(0);
        // A stroke also starts when no stroke exists yet, so a first event that isn't a DOWN still
        // gets a path.
        if (maskedAction == MotionEvent.ACTION_DOWN || this.currentPath == null) {
            this.currentPath = new Path();
            this.paths.addLast(this.currentPath);
            this.currentPath.moveTo(eventX, eventY);
        }

        switch (maskedAction) {
            case MotionEvent.ACTION_MOVE:
                // Historical points are the batched samples since the last event; adding each as a
                // segment keeps fast strokes from cutting corners.
                int historySize = event.getHistorySize();
                float minX = this.lastX;
                float minY = this.lastY;
                float maxX = this.lastX;
                float maxY = this.lastY;

                int i;
                float histX;
                float histY;
                for (i = 0; i < historySize; ++i) {
                    histX = event.getHistoricalX(i);
                    histY = event.getHistoricalY(i);
                    // else-if is enough because minX ≤ maxX always holds, so one value can't be
                    // both above the max and below the min.
                    if (histX > maxX) maxX = histX;
                    else if (histX < minX) minX = histX;
                    if (histY > maxY) maxY = histY;
                    else if (histY < minY) minY = histY;
                    this.currentPath.lineTo(histX, histY);
                }

                if (eventX > maxX) maxX = eventX;
                else if (eventX < minX) minX = eventX;
                if (eventY > maxY) maxY = eventY;
                else if (eventY < minY) minY = eventY;
                this.currentPath.lineTo(eventX, eventY);
                // Only the stroke's bounding box, grown by brushSize, is redrawn. Example: last
                // point (100,100), event (120,90), brush 8 gives the rectangle (92,82)-(128,108).
                this.invalidate((int) (minX - this.brushSize),
                        (int) (minY - this.brushSize),
                        (int) (maxX + this.brushSize),
                        (int) (maxY + this.brushSize));
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger ends the stroke and starts recognition over all strokes drawn
                // so far.
                this.recognize();
                break;
            case MotionEvent.ACTION_DOWN:
                this.invalidate();
                break;
            default:
                break;
        }

        // Saved for the next MOVE's bounding box.
        this.lastX = eventX;
        this.lastY = eventY;
        // Returning true keeps the following events of this gesture coming to this view.
        return true;
    }

    /**
     * Until this is set, recognize() returns at once and strokes are only drawn.
     */
    public void setCharactersListener(SearchFragment charactersListener) {
        this.charactersListener = charactersListener;
    }
}
