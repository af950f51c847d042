package unnamed;

import com.brivorio.detection.Descriptor;

import org.opencv.core.Mat;

/**
 * Upper-triangle storage: the distance between i and j, with i < j, is at distances[i][j - i - 1].
 */
public final class DistanceMatrix {
    private final Proximity proximity;
    private final Mat image;
    final float[][] distances;

    public DistanceMatrix(final Descriptor[] descriptors, final Mat image, final boolean isHanziOrCode) {
        // Only maxDistance differs between the two modes; the offset limit is 0.6 in both.
        this.proximity = isHanziOrCode ? new Proximity(2.0f, 0.6f) : new Proximity(2.05f, 0.6f);
        this.image = image;
        // No descriptors leaves distances null; one descriptor gives an empty outer array.
        if (descriptors.length <= 0) {
            this.distances = null;
            return;
        }
        /** The last index cannot be the first (=base) index, so no need to compute the row for it */
        this.distances = new float[descriptors.length - 1][];
        for (int i = 0; i < descriptors.length - 1; ++i) {
            this.distances[i] = this.computeRow(descriptors, i);
        }
    }

    /** Distances are only stored from each descriptor to the ones after it:  computeRow(0) returns an array of descriptors.length - 1,
     *  computeRow(descriptors.length - 3) returns an array of 2, and computeRow(descriptors.length - 2) returns an array of 1.
     */
    private float[] computeRow(final Descriptor[] descriptors, final int baseIndex) {
        final float[] array = new float[descriptors.length - baseIndex - 1];
        final Descriptor baseDescriptor = descriptors[baseIndex];
        for (int i = 0; i < array.length; ++i) {
            array[i] = baseDescriptor.distance(descriptors[baseIndex + i + 1], this.proximity, this.image);
        }
        return array;
    }
}
