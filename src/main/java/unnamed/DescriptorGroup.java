/*
 * Holds the descriptors of one candidate region, drops those far larger than typical before
 * reclustering, and computes a padded bounding rectangle. split removes members in place from the
 * list it holds, so a list handed to the constructor changes too, and then passes the remainder to
 * Clusterer.cluster.
 */
package unnamed;

import com.brivorio.detection.Descriptor;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public final class DescriptorGroup {
    final List<Descriptor> descriptors;

    public DescriptorGroup() {
        this.descriptors = new LinkedList<>();
    }

    public DescriptorGroup(List<Descriptor> descriptors) {
        this.descriptors = descriptors;
    }


    /**
     * Returns the 80th-percentile height rather than the median: with 20 descriptors the sorted
     * index is floor(16) = 16. It needs a non-empty list, which split ensures by calling it only
     * above 15 items.
     */
    private int medianHeight() {
        int[] heights = new int[descriptors.size()];
        int index = 0;
        for (Descriptor d : descriptors) {
            heights[index++] = d.getBounds().height;
        }
        Arrays.sort(heights);
        return heights[(int) Math.floor(0.8f * heights.length)];
    }


    public List<DescriptorGroup> split(Mat fullImage, boolean vertical) {
        List<DescriptorGroup> result = new LinkedList<>();

        if (descriptors.size() <= 15) {
            result.add(this);
            return result;
        }

        int limit = medianHeight();
        boolean split = false;
        ListIterator<Descriptor> iterator = descriptors.listIterator();

        while (iterator.hasNext()) {
            Descriptor descriptor = iterator.next();

            // A box is dropped when its longer side exceeds twice that height, so a limit of 20
            // removes a 41 px wide box but keeps a 40 px one.
            boolean isOversized =
                    Math.max(descriptor.getBounds().height, descriptor.getBounds().width) > limit * 2;

            if (isOversized) {
                iterator.remove();
                split = true;
            }
        }

        // Reclustering runs only when at least one descriptor was dropped; otherwise the group
        // comes back as it is.
        if (split) {
            result.addAll(Clusterer.cluster(this, fullImage, vertical));
        } else {
            result.add(this);
        }

        return result;
    }

    public Rect computeBounds(Mat source) throws TextRegionDetector.DetectionException {
        if (descriptors == null || descriptors.isEmpty()) {
            throw new TextRegionDetector.DetectionException();
        }

        int leftmost = Integer.MAX_VALUE;
        int rightmost = 0;
        int topmost = Integer.MAX_VALUE;
        int bottommost = 0;

        for (Descriptor descriptor : descriptors) {
            leftmost = Math.min(leftmost, descriptor.getX());
            bottommost = Math.max(bottommost, descriptor.getBottom());
            rightmost = Math.max(rightmost, descriptor.getRight());
            topmost = Math.min(topmost, descriptor.getTop());
        }

        // Pads the union by 4 px on each side, clamped to the image, so a leftmost edge of 2
        // yields x 0.
        int x = Math.max(leftmost - 4, 0);
        int y = Math.max(topmost - 4, 0);
        int width = Math.min(rightmost + 4, source.cols()) - x;
        int height = Math.min(bottommost + 4, source.rows()) - y;

        Rect result = new Rect(x, y, width, height);


        // Rejects regions narrower than three quarters of their height: 30x50 gives 0.6 and
        // throws.
        if ((float) result.width / result.height < 0.75f) {
            throw new TextRegionDetector.DetectionException();
        }

        return result;
    }
}
