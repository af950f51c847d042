/*
 * Tracks the zoomed image and a selection cursor in normalized view coordinates on top of the
 * shared ViewState. The image's lower-left corner sits at textX, textY and the image spans
 * 2*wScaling by 2*hScaling. The cursor spans cursorX to cursorX + cursorWidth and cursorY -
 * cursorHeight to cursorY. zoomAt and setCurrentScale change the scalings and then keep the cursor
 * inside the image and the view, while getVisibleRect turns the cursor into padded image pixels
 * through the subclass's toRect. Most reads and writes of these values lock this object.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.brivorio.activities.Brivorio_main;

/**
 * <p>
 * This class holds information on the orientation of camera and screen and provide several methods
 * for converting between different coordinates and retrieving rotation matrix for rendering
 */

public abstract class ScaledOrientation extends Orientation {
    /**
     * Normalized y of the image's lower edge; -1 at scale 1 puts it on the view's bottom edge.
     */
    public float textY = -1;
    /**
     * Written by setCurrentScale; zoomAt divides it by the requested factor.
     */
    private float currentScale = 1;
    public float textX = -1;

    /**
     * Cursor size in normalized units, set by setCursorSizes.
     */
    public float cursorWidth;
    public float cursorHeight;
    public float cursorX;
    public float cursorY;

    public float relativeSize;
    /**
     * Minimum cursor size in normalized units, set by setCursorSizes.
     */
    public float relativeWidth;
    public float relativeHeight;

    /**
     * Twice the cursor's focus size; getRatioHeight and getRatioWidth divide it by the view size.
     */
    private float imageSize;


    abstract public Matrix createMatrix();


    /**
     * Sets the scale of image to given value
     *
     * @param scale scale factor, 1 means image is scaled to fit to rectangle
     */
    public final void setCurrentScale(float scale) {
        synchronized (this) {
            currentScale = scale;
            // The axis with the larger padded-to-view ratio is stretched by the ratio quotient to
            // keep the aspect, and the other axis gets 1/scale. At scale 1, wRatio 1.25 and hRatio
            // 1 give hScaling 1 and wScaling 1.25.
            if (state.wRatio > state.hRatio) {
                state.hScaling = 1 / this.currentScale;
                state.wScaling = state.hScaling * (state.wRatio / state.hRatio);
            } else {
                state.wScaling = 1 / this.currentScale;
                state.hScaling = state.wScaling * (state.hRatio / state.wRatio);
            }
        }
    }

    /**
     * Zooms around the given view point using given parameters.
     *
     * @param scaleFactor relative zoom factor
     * @param xc          x-coordinate of the zoom center in view pixels
     * @param yc          y-coordinate of the zoom center in view pixels
     * @param minScale    minimum scale
     * @param maxScale    maximum scale
     */
    public final void zoomAt(float scaleFactor, float xc, float yc, float minScale, float maxScale) {
        synchronized (this) {
            // Offsets from the image corner to the zoom centre are scaled below, so the point
            // under the centre stays put. For example, cx 0, textX -1 and scale 2 move textX to
            // -2.
            float cx = toNormalizedX(xc);
            float cy = toNormalizedY(yc);
            float width = cx - textX;
            float height = cy - textY;
            // sf is the candidate new scale, clamped to minScale..maxScale, and scale is the
            // resulting magnification relative to now.
            float sf = currentScale / scaleFactor;
            sf = sf > maxScale ? maxScale : sf;
            sf = sf <= minScale ? minScale : sf;
            float scale = currentScale / sf;
            float maxHeight = cursorHeight / 2;
            float maxWidth = cursorWidth / 2;
            // Keeps the image from shrinking below half the cursor size on each axis. This runs
            // after the clamp and can move sf past it.
            if (getHScaling() * scale < maxHeight) {
                sf = currentScale * getHScaling() / maxHeight;
                scale = currentScale / sf;
            }
            if (getWScaling() * scale < maxWidth) {
                sf = currentScale * getWScaling() / maxWidth;
                scale = currentScale / sf;
            }
            textX = cx - width * scale;
            textY = cy - height * scale;
            setCurrentScale(sf);
            synchronized (this) {
                // On each axis, moves the cursor back onto the image when zooming left it entirely
                // off one side.
                if (getCursorLeft() > getTextRight()) {
                    cursorX = getTextRight() - cursorWidth;
                } else if (cursorX < textX) {
                    cursorX = textX;
                }
                if (getCursorBottom() < textY) {
                    cursorY = textY + cursorHeight;
                } else if (getCursorTop() > getTextBottom()) {
                    cursorY = getTextBottom();
                }
            }


            // Finally keeps the cursor inside the view, which can override the image alignment
            // above.
            clampCursor();
        }
    }

    public abstract Rect toRect(float sxp, float syp, float exp, float eyp);

    public final boolean containsPoint(float x, float y) {
        float cx = toNormalizedX(x);
        float cy = toNormalizedY(y);
        // The comparisons are strict, so points on the cursor's edge count as outside.
        return cx > getCursorLeft() && cx < getCursorRight() && cy > getCursorTop() && cy < getCursorBottom();
    }


    public final void setCursorPosition(CursorDimensions cursor) {
        synchronized (this) {
            // cursorY is the cursor's largest normalized y, because the cursor extends
            // cursorHeight below it.
            cursorX = toNormalizedX(cursor.cursorOffsetX);
            cursorY = toNormalizedY(cursor.cursorOffsetY);
        }
    }

    public final void clampCursor() {
        synchronized (this) {
            // Keeps the whole cursor within -1..1; for example, cursorX 0.8 with width 0.4 would
            // end at 1.2, so cursorX becomes 0.6.
            if (cursorX + cursorWidth > 1) {
                cursorX = 1 - cursorWidth;
            } else if (cursorX < -1) {
                cursorX = -1;
            }
            if (cursorY > 1) {
                cursorY = 1f;
            } else if (cursorY - cursorHeight < -1) {
                cursorY = -1 + cursorHeight;
            }
        }

    }

    public final void setCursorSizes(CursorDimensions cursor, boolean swipe) {
        if (swipe) {
            // Swipe mode takes the width from cursorSize pixels at 2/width per pixel, and takes
            // the height from the vertical offset with equal margins. An offset of 150 on a
            // 600-pixel view gives 2*0.5 = 1.0, which is 300 pixels.
            cursorWidth = cursor.cursorSize * 2.0F / getWidth();
            cursorHeight = toNormalizedY(cursor.cursorOffsetY) * 2;
        } else {
            cursorHeight = cursor.cursorSize * 2.0F / getHeight();
            // Takes the width from the horizontal offset with equal margins: an offset of 200 on
            // an 800-pixel view gives -2*-0.5 = 1.0, which is 400 pixels.
            cursorWidth = toNormalizedX(cursor.cursorOffsetX) * -2;
        }
        relativeHeight = 2.0F * cursor.cursorMinSize / getHeight();
        relativeWidth = 2.0F * cursor.cursorMinSize / getWidth();
        imageSize = cursor.focusSize * 2;
    }

    /**
     * The field initializers run after Orientation's constructor has called updateScaling, and
     * reset then sets the position, scale and cursor.
     */
    public ScaledOrientation(ViewState state) {
        super(state);
        reset();
    }

    public final float getCursorTop() {
        synchronized (this) {
            return cursorY - cursorHeight;
        }
    }

    public final float getCursorBottom() {
        synchronized (this) {
            return cursorY;
        }
    }

    /**
     * Does not call setCurrentScale, so hScaling and wScaling keep their last values until that is
     * called.
     */
    public final void reset() {
        synchronized (this) {
            textX = -1;
            textY = -1;
        }
        synchronized (this) {
            currentScale = 1;
        }
        setCursorPosition(Brivorio_main.getCursorDimensions());
    }

    public final float getCursorLeft() {
        synchronized (this) {
            return cursorX;
        }
    }

    public final float getCursorRight() {
        synchronized (this) {
            return cursorX + cursorWidth;
        }
    }

    /**
     * Normalized x of the image's right edge.
     */
    public final float getTextRight() {
        return textX + 2 * getWScaling();
    }

    public final float getTextBottom() {
        return textY + 2 * getHScaling();
    }


    /**
     * Pixel width over pixel height of the cursor; the factor of two in the normalized sizes
     * cancels out.
     */
    public final float getCursorAspect() {
        return (cursorWidth * getWidth()) / (cursorHeight * getHeight());
    }

    public final float getRatioHeight() {
        return imageSize / getHeight();
    }

    public final float getRatioWidth() {
        return imageSize / getWidth();

    }

    /**
     * Returns the cursor area in padded image pixels, clipped to the image and to the visible
     * view, or null if nothing overlaps. Rect.intersect shrinks cursor in place.
     */
    public final org.opencv.core.Rect getVisibleRect() {
        Rect cursor = toRect(getCursorLeft(), getCursorTop(), getCursorRight(), getCursorBottom());
        // The view's corners, sent through the same mapping, give the visible part of the image in
        // padded pixels.
        Rect view = toRect(-1, -1, 1, 1);
        Rect image = new Rect(0, 0, state.paddedWidth, state.paddedHeight);
        if (cursor.intersect(image) && cursor.intersect(view)) {
            // Converts Android's left, top, right, bottom form to OpenCV's x, y, width, height.
            return new org.opencv.core.Rect(cursor.left, cursor.top, cursor.width(), cursor.height());
        } else return null;
    }

    @Override
    public final float getTextX() {
        synchronized (this) {
            return textX;

        }
    }

    @Override
    public final float getTextY() {
        synchronized (this) {
            return textY;
        }
    }

    @Override
    public String toString() {
        return super.toString() + "\n" +
                "\tcursX : " + cursorX + "\n" +
                "\tcursY : " + cursorY + "\n" +
                "\ttextX : " + textX + "\n" +
                "\ttextY : " + textY + "\n" +
                "\tcursLengthH : " + cursorHeight + "\n" +
                "\tcursLengthW : " + cursorWidth + "\n" +
                "\tcurrentScale : " + currentScale;
    }
}
