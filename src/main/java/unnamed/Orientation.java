/*
 * Holds the coordinate maths for a view whose size, padded image size and scaling live in a
 * ViewState that other objects may share. Normalized coordinates run from -1 to 1 on each axis
 * with y pointing up, and the toNormalized and toPixel methods convert between them and view
 * pixels. Each change of view or padded size calls the subclass's updateScaling, so the ratios
 * derived in the state stay current. Static helpers grow reusable single-channel buffers and
 * transpose images for the subclasses' transformImage variants.
 */
package unnamed;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public abstract class Orientation {
    /**
     * Mutated in place by setSize and setPadSize.
     */
    protected ViewState state;

    abstract public float getTextX();

    /**
     * Maps view pixels 0..width to -1..1; with width 800, x = 200 gives 2*200/800 - 1 = -0.5.
     */
    public final float toNormalizedX(float elementX) {
        return 2 * elementX / state.width - 1;
    }

    /**
     * Reverses the axis so pixel row 0 becomes 1; with height 600, y = 150 gives 1 - 300/600 =
     * 0.5.
     */
    public final float toNormalizedY(float elementY) {
        return 1 - 2 * elementY / state.height;
    }

    /**
     * Inverse of toNormalizedX, truncated toward zero: x = -0.5 with width 800 gives 200.
     */
    public final int toPixelX(float x) {
        return (int) (state.width * (1 + x) / 2);
    }

    public final int toPixelY(float y) {
        return (int) (state.height * (1 - y) / 2);
    }

    protected abstract void updateScaling();

    /**
     * updateScaling runs here before any subclass field initializer or constructor body, so
     * overrides may use only state.
     */
    public Orientation(ViewState state) {
        this.state = state;
        updateScaling();
    }

    public abstract boolean isTransposed();

    public final int getHeight() {
        return state.height;
    }

    public final int getWidth() {
        return state.width;
    }

    public final ViewState getState() {
        return state;
    }

    /**
     * Height comes first.
     */
    public final void setSize(int height, int width) {
        state.height = height;
        state.width = width;
        updateScaling();
    }

    public final int getPaddedHeight() {
        return state.paddedHeight;
    }

    public final int getPaddedWidth() {
        return state.paddedWidth;
    }

    /**
     * Locks this object, the same monitor ScaledOrientation holds when it writes the scalings.
     */
    public final float getHScaling() {
        synchronized (this) {
            return state.hScaling;
        }
    }

    public final float getWScaling() {
        synchronized (this) {
            return state.wScaling;
        }
    }

    public abstract float getTextY();

    abstract public float getRelativeWidth();

    abstract public float getRelativeHeight();

    abstract public float[] getTextureCoords();

    @Override
    public String toString() {
        return state.toString();
    }


    public final void setPadSize(int paddedHeight, int paddedWidth) {
        state.paddedHeight = paddedHeight;
        state.paddedWidth = paddedWidth;
        updateScaling();
    }

    /**
     * Grows dst so it has at least src's rows and columns, and never shrinks it. A reallocated dst
     * is 8-bit single-channel and loses its old contents. Example: src 480x640 and dst 400x700
     * give dst 480x700.
     */
    public static void ensureMatSize(Mat src, Mat dst) {
        if (src.rows() > dst.rows()) {
            int col = src.cols() > dst.cols() ? src.cols() : dst.cols();
            dst.release();
            dst.create(src.rows(), col, CvType.CV_8UC1);
        }
        if (src.cols() > dst.cols()) {
            int row = dst.rows();
            dst.release();
            dst.create(row, src.cols(), CvType.CV_8UC1);
        }
    }

    public static Mat transpose(Mat input) {
        Mat result = new Mat();
        Core.transpose(input, result);
        return result;

    }

    /**
     * Sizes dst for the transpose of src, so it has at least src.cols rows and src.rows columns;
     * for example, src 480x640 and dst 600x400 give dst 640x480.
     */
    public static void ensureMatSizeTransposed(Mat src, Mat dst) {
        if (src.rows() > dst.cols()) {
            int row = src.cols() > dst.rows() ? src.cols() : dst.rows();
            dst.release();
            dst.create(row, src.rows(), CvType.CV_8UC1);
        }
        if (src.cols() > dst.rows()) {
            int col = dst.cols();
            dst.release();
            dst.create(src.cols(), col, CvType.CV_8UC1);
        }
    }

    public abstract Mat transformImage(boolean orig, Mat grey);

    public abstract Mat transformImageInto(boolean orig, Mat grey, Mat into);
}
