/*
 * Describes one image region by its contour and bounding box, and compares regions by the mean
 * colour of the pixels inside the filled contour. distance first asks a Proximity whether the two
 * boxes are near. It then lazily builds a 0/1 mask the size of the box and caches the three
 * channel means, so each descriptor reads src only on its first comparison. removeRejected drops
 * descriptors flagged false in a parallel array and frees their native Mats through release.
 */
package com.brivorio.detection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import unnamed.Proximity;

public class Descriptor {
    public float score;
    protected final Rect bounds;
    protected int maskCount;
    protected Mat mask;
    private MatOfPoint contour;
    private float[] channelMeans;
    private int shiftX = 0;
    private int shiftY = 0;


    public Descriptor(MatOfPoint contour, final Rect bounds) {
        this.bounds = bounds;
        this.contour = contour;
    }


    /**
     * With a 0/1 mask as one input, the sum of the product's first channel is the sum of the other
     * input over the masked pixels. The temporary product is released even if the sum throws.
     */
    private static float dotProduct(final Mat src1, final Mat src2) {
        final Mat mul = src2.mul(src1);
        try {
            return (float) Core.sumElems(mul).val[0];
        } finally {
            mul.release();
        }
    }


    /**
     * closeEnough is read by each element's position in the list as it was before removal, so i
     * advances for removed elements too; the array needs one entry per element.
     */
    public static void removeRejected(final List<? extends Descriptor> descriptors, final boolean[] closeEnough) {
        int i = 0;
        for (final ListIterator<? extends Descriptor> iterator = descriptors.listIterator(); iterator.hasNext(); i++) {
            final Descriptor descriptor = iterator.next();
            if (!closeEnough[i]) {
                iterator.remove();
                descriptor.release();
            }
        }
    }


    /**
     * Each mean is the masked channel sum divided by the filled pixel count, e.g. a sum of 5100
     * over 40 pixels gives 127.5. The split is read as three channels, and a zero count gives an
     * infinite or NaN mean.
     */
    private void computeChannelMeans(final Mat src) {
        synchronized (this) {
            if (mask == null) {
                createMask();
            }
            final Mat thisMask = mask;

            if (channelMeans == null) {
                final Mat patch = src.submat(bounds);
                final List<Mat> splitPatch = new ArrayList<>(3);
                Core.split(patch, splitPatch);
                channelMeans = new float[3];
                for (int i = 0; i < 3; i++) {
                    channelMeans[i] = dotProduct(thisMask, splitPatch.get(i));
                    if (mask == null) {
                        createMask();
                    }
                    channelMeans[i] /= maskCount;
                    splitPatch.get(i).release();
                }
                patch.release();
            }
        }
    }


    /**
     * Distances are 3/255 per unit of colour difference, so the limit 1.1 allows a Euclidean mean
     * difference of up to 93.5.
     */
    public static boolean isCloseEnough(final float score) {
        return score <= 1.1f;
    }


    private float[] getChannelMeans(final Mat src) {
        if (channelMeans == null) {
            computeChannelMeans(src);
        }
        return channelMeans;
    }


    private void createMask() {
        mask = Mat.zeros(bounds.height + 0, bounds.width + 0, CvType.CV_8UC1);
        final int ROI_UPPER_LEFT_X = bounds.x;
        final int ROI_UPPER_LEFT_Y = bounds.y;
        // Subtracting the box origin moves the contour from image coordinates into mask
        // coordinates: with bounds at (40, 20), a point at (45, 25) lands at (5, 5). getMask takes
        // the Y offset first.
        maskCount = getMask(contour, mask, 0 - ROI_UPPER_LEFT_Y + shiftY, 0 - ROI_UPPER_LEFT_X + shiftX);
    }

    /**
     * Fills the contour, moved by the offsets, into mask with the value 1 and returns the number of
     * filled pixels.
     */
    private int getMask(MatOfPoint srcContour, Mat mask, int offsetY, int offsetX) {
        Imgproc.drawContours(mask, Collections.singletonList(srcContour), 0, new Scalar(1), Imgproc.FILLED,
                Imgproc.LINE_8, new Mat(), Integer.MAX_VALUE, new Point(offsetX, offsetY));
        return Core.countNonZero(mask);
    }


    public final float distance(final Descriptor other, final Proximity proximity, final Mat src) {
        if (!proximity.isNear(bounds, other.bounds)) {
            return 10000.f;
        }
        final float[] thisColors = getChannelMeans(src);
        final float[] otherColors = other.getChannelMeans(src);
        float d2 = 0;
        for (int i = 0; i < thisColors.length; i++) {
            final float dc = thisColors[i] - otherColors[i];
            d2 += dc * dc;
        }
        return (3 * (float) Math.sqrt(d2)) / 255.f;
    }


    public final int getX() {
        return bounds.x;
    }


    public final Rect getBounds() {
        return bounds;
    }


    public final void release() {
        if (mask != null) {
            mask.release();
            mask = null;
        }
        if (contour != null) {
            contour.release();
            contour = null;
        }
    }


    public final int getRight() {
        return bounds.x + bounds.width;
    }


    public final int getBottom() {
        return bounds.y + bounds.height;
    }


    public final int getTop() {
        return bounds.y;
    }
}
