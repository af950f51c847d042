/*
 * Unrotated case: screen and image axes line up, so only the optional transpose for horizontal
 * content changes the pixels.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Rect;

import org.opencv.core.Core;
import org.opencv.core.Mat;

public final class Orientation0 extends ScaledOrientation {

    public Orientation0(ViewState state) {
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
        return "not Rotated, " + super.toString();
    }




    // Returns a copy of the grey image, transposed when isHor is set.
    @Override
    public final Mat transformImage(boolean isHor, Mat grey) {
        if (isHor) return transpose(grey);
        else return grey.clone();
    }

    @Override
    public final Mat transformImageInto(boolean isHor, Mat grey, Mat into) {
        // Writes into the top-left corner of a buffer that may be larger than needed, so one
        // buffer can be reused. The returned submat shares into's pixels.
        if (isHor) {
            ensureMatSizeTransposed(grey, into);
            Mat gpsub = into.submat(0, grey.cols(), 0, grey.rows());
            Core.transpose(grey, gpsub);
            return gpsub;
        } else {
            ensureMatSize(grey, into);
            Mat gpsub = into.submat(0, grey.rows(), 0, grey.cols());
            grey.copyTo(gpsub);
            return gpsub;
        }
    }


    @Override
    protected final void updateScaling() {
        // Padded-to-view size ratios: a padded width of 1000 over a view width of 800 gives wRatio
        // 1.25, which setCurrentScale uses to keep the aspect.
        state.wRatio = (float) state.paddedWidth / state.width;
        state.hRatio = (float) state.paddedHeight / state.height;
    }


    @Override
    public final float[] getTextureCoords() {
        // Four s,t pairs. Each orientation lists the same corners in a different order to turn the
        // texture, and this order leaves it unturned.
        return new float[]{
                0.0F, 0.0F,
                0.0F, 1.0F,
                1.0F, 0.0F,
                1.0F, 1.0F,

        };
    }


    @Override
    public final Matrix createMatrix() {
        // Identity matrix, since no rotation is needed.
        return new Matrix();
    }

    @Override
    public final Rect toRect(float elX1, float elY1, float elX2, float elY2) {
        // The image spans textX to textX + 2*wScaling in normalized x, so the fraction across it
        // times paddedWidth gives pixels, and y is inverted. With textX = textY = -1, scalings 1
        // and a padded size of 1000x500, toRect(-1, -1, 1, 1) gives left 0, top 0, right 1000 and
        // bottom 500.
        int left = (int) ((elX1 - getTextX()) * state.paddedWidth / (2 * state.wScaling));
        int right = (int) ((elX2 - getTextX()) * state.paddedWidth / (2 * state.wScaling));
        int bottom = (int) (state.paddedHeight * (1 - (elY1 - getTextY()) / (2 * state.hScaling)));
        int top = (int) (state.paddedHeight * (1 - (elY2 - getTextY()) / (2 * state.hScaling)));
        return new Rect(left, top, right, bottom);
    }
}
