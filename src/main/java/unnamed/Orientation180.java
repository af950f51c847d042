/*
 * Upside-down case: the image is turned 180 degrees by flipping both axes. toRect mirrors x and
 * leaves y uninverted, so screen rectangles still map onto the turned pixels.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Rect;

import org.opencv.core.Core;
import org.opencv.core.Mat;

public final class Orientation180 extends ScaledOrientation {

    public Orientation180(ViewState state) {
        super(state);
    }

    @Override
    public final boolean isTransposed() {
        return false;
    }

    @Override
    public final float getRelativeHeight() {
        return (2 * getHScaling()) / getPaddedHeight();
    }

    @Override
    public final float getRelativeWidth() {
        return (2 * getWScaling()) / getPaddedWidth();
    }


    @Override
    public final String toString() {
        return "Rotated 180, " + super.toString();
    }


    @Override
    public final Matrix createMatrix() {
        Matrix matr = new Matrix();
        // Rotates about the origin of the matrix's coordinate space.
        matr.postRotate(180);
        return matr;
    }

    // Returns a copy of the grey image, transposed when isHor is set, then turned 180 degrees.
    @Override
    public final Mat transformImage(boolean isHor, Mat grey) {
        Mat result;
        if (isHor) result = transpose(grey);
        else result = grey.clone();
        // flipCode -1 flips around both axes, which equals a 180-degree turn.
        Core.flip(result, result, -1);
        return result;
    }

    @Override
    public final Mat transformImageInto(boolean isHor, Mat grey, Mat into) {
        if (isHor) {
            ensureMatSizeTransposed(grey, into);
            Mat gpsub = into.submat(0, grey.cols(), 0, grey.rows());
            Core.transpose(grey, gpsub);
            Core.flip(gpsub, gpsub, -1);
            return gpsub;
        } else {
            ensureMatSize(grey, into);
            Mat gpsub = into.submat(0, grey.rows(), 0, grey.cols());
            // Flips straight from grey into the buffer, so no separate copy is needed.
            Core.flip(grey, gpsub, -1);
            return gpsub;
        }
    }

    @Override
    public final Rect toRect(float elX1, float elY1, float elX2, float elY2) {
        // Left uses elX2 and right uses elX1 because x is mirrored. With textX = textY = -1,
        // scalings 1 and a padded size of 1000x500, toRect(-1, -1, 1, 1) gives left 1000*(1 - 1) =
        // 0, right 1000, top 0 and bottom 500.
        int left = (int) ((state.paddedWidth) * (1 + (getTextX() - elX2) / (2 * state.wScaling)));
        int right = (int) ((state.paddedWidth) * (1 + (getTextX() - elX1) / (2 * state.wScaling)));
        // Unlike the unrotated case, y is not inverted, because the 180-degree turn already
        // reverses it.
        int top = (int) ((elY1 - getTextY()) * state.paddedHeight / (2 * state.hScaling));
        int bottom = (int) ((elY2 - getTextY()) * state.paddedHeight / (2 * state.hScaling));
        return new Rect(left, top, right, bottom);
    }

    @Override
    protected final void updateScaling() {
        // Axes are not swapped, so the ratios pair padded width with view width as in the
        // unrotated case.
        state.wRatio = (float) state.paddedWidth / state.width;
        state.hRatio = (float) state.paddedHeight / state.height;
    }


    @Override
    public final float[] getTextureCoords() {
        // These are the unrotated corners in reverse order, which gives each vertex the opposite
        // corner and turns the texture 180 degrees.
        return new float[]{
                1.0F, 1.0F,
                1.0F, 0.0F,
                0.0F, 1.0F,
                0.0F, 0.0F,
        };
    }
}
