/*
 * Splits a group of descriptors into clusters, where two descriptors share a cluster when a chain
 * of close-enough pairwise distances links them. The list is copied to an array, so its indices
 * match a DistanceMatrix that is built once. Each descriptor not yet placed then seeds a new
 * cluster, which grows breadth-first.
 */
package unnamed;

import com.brivorio.detection.Descriptor;

import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Mat;

public final class Clusterer {

    public static List<DescriptorGroup> cluster(final DescriptorGroup descriptorGroup, final Mat src, final boolean isHanziOrCode) {
        final List<Descriptor> list = descriptorGroup.descriptors;
        final Descriptor[] descriptors = new Descriptor[list.size()];
        int i = 0;
        for (final Descriptor descriptor : list) {
            descriptors[i++] = descriptor;
        }
        final DistanceMatrix distanceMatrix = new DistanceMatrix(descriptors, src, isHanziOrCode);
        final List<DescriptorGroup> clusters = new LinkedList<DescriptorGroup>();
        // Marks descriptors already placed in a cluster, so each one is added to exactly one
        // cluster.
        final boolean[] partitioned = new boolean[descriptors.length];
        for (int j = 0; j < descriptors.length; ++j) {
            if (!partitioned[j]) {
                partitioned[j] = true;
                final List<Integer> stack = new LinkedList<Integer>();
                stack.add(j);
                final DescriptorGroup cluster = new DescriptorGroup();
                clusters.add(cluster);
                while (stack.size() > 0) {
                    // Items are taken from the front, so this list works as a first-in, first-out
                    // queue.
                    final int current = stack.remove(0);
                    cluster.descriptors.add(descriptors[current]);
                    // Indices below j were placed by earlier seeds, so the scan starts after j.
                    for (int k = j + 1; k < descriptors.length; ++k) {
                        if (!partitioned[k]) {
                            float distance = 0.0f;
                            if (current != k && distanceMatrix.distances != null) {
                                // The matrix stores only pairs from a lower index to a higher one:
                                // current 3 and k 1 read row 1, column 3 - 1 - 1 = 1.
                                final int baseIndex = (current > k) ? k : current;
                                final int opponentIndex = current + k - baseIndex;
                                distance = distanceMatrix.distances[baseIndex][opponentIndex - baseIndex - 1];
                            }
                            if (Descriptor.isCloseEnough(distance)) {
                                partitioned[k] = true;
                                stack.add(k);
                            }
                        }
                    }
                }
            }
        }
        return clusters;
    }
}
