/*
 * Quarter-turn case matching the 270-degree one: isTransposed is true and the axes swap the same
 * way. Each mapping is reversed, however, so the non-horizontal image is rotated clockwise and
 * toRect counts rows and columns from the far edge. Horizontal content skips the transpose and is
 * only flipped top to bottom.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Rect;

import org.opencv.core.Core;
import org.opencv.core.Mat;

public final class Orientation90 extends ScaledOrientation {
    public Orientation90(ViewState state) {
        super(state);
    }

    @Override
    public final boolean isTransposed() {
        return true;
    }

    @Override
    public final float getRelativeHeight() {
        // Uses padded width because the image's columns lie along screen y here.
        return (2 * getHScaling()) / getPaddedWidth();
    }

    @Override
    public final float getRelativeWidth() {
        return (2 * getWScaling()) / getPaddedHeight();
    }


    @Override
    public final String toString() {
        return "Rotated 90, " + super.toString();
    }

    @Override
    public final Matrix createMatrix() {
        Matrix matr = new Matrix();
        matr.postRotate(90);
        return matr;
    }


    // Returns a copy of the grey image, transposed unless isHor is set, then flipped as in transformImageInto.
    @Override
    public final Mat transformImage(boolean isHor, Mat grey) {
        Mat result;
        if (isHor) {
            result = grey.clone();
            // flipCode 0 mirrors top to bottom.
            Core.flip(result, result, 0);
        } else {
            result = transpose(grey);
            // A transpose followed by a flip about the y-axis rotates the image 90 degrees
            // clockwise.
            Core.flip(result, result, 1);
        }
        return result;
    }

    @Override
    public final Mat transformImageInto(boolean isHor, Mat grey, Mat into) {
        if (isHor) {
            ensureMatSize(grey, into);
            Mat gpsub = into.submat(0, grey.rows(), 0, grey.cols());
            Core.flip(grey, gpsub, 0);
            return gpsub;
        } else {
            ensureMatSizeTransposed(grey, into);
            Mat gpsub = into.submat(0, grey.cols(), 0, grey.rows());
            Core.transpose(grey, gpsub);
            Core.flip(gpsub, gpsub, 1);
            return gpsub;
        }
    }


    @Override
    public final Rect toRect(float elX1, float elY1, float elX2, float elY2) {
        // elY2 gives left and elX2 gives top because both axes are reversed. With textX = textY =
        // -1, scalings 1 and a padded size of 1000x500, toRect(-1, -1, 1, 1) gives left 1000*(1 -
        // 1) = 0, right 1000, top 0 and bottom 500.
        int left = (int) ((state.paddedWidth) * (1 + (getTextY() - elY2) / (2 * state.hScaling)));
        int right = (int) ((state.paddedWidth) * (1 + (getTextY() - elY1) / (2 * state.hScaling)));
        int top = (int) (state.paddedHeight * (1 + (getTextX() - elX2) / (2 * state.wScaling)));
        int bottom = (int) (state.paddedHeight * (1 + (getTextX() - elX1) / (2 * state.wScaling)));
        return new Rect(left, top, right, bottom);
    }

    @Override
    protected final void updateScaling() {
        // Axes swap, so padded height pairs with view width and padded width pairs with view
        // height.
        state.wRatio = (float) state.paddedHeight / state.width;
        state.hRatio = (float) state.paddedWidth / state.height;
    }


    @Override
    public final float[] getTextureCoords() {
        // This is the 270-degree list in reverse order, because the two quarter turns point
        // opposite ways.
        return new float[]{
                0.0F, 1.0F,
                1.0F, 1.0F,
                0.0F, 0.0F,
                1.0F, 0.0F,
        };
    }

}
