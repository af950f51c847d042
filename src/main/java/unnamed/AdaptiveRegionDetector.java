/*
 * Finds candidate character regions in the inherited grey image by adaptive thresholding it twice,
 * once for dark-on-light and once for light-on-dark content. Each pass keeps only outermost
 * contours, pairs each with its bounding box, filters them and wraps them as one group, and
 * getRegionGroups returns the two groups in the fixed order that detect relies on.
 */
package unnamed;

import com.brivorio.detection.Descriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public final class AdaptiveRegionDetector extends RegionDetector {
    private DescriptorGroup extractRegions(Mat image, int type, float c) {
        List<Descriptor> regions = new LinkedList<>();
        Mat dest = new Mat();
        // maxValue 1 gives a 0/1 mask. Each pixel is compared with the mean of its 121-pixel-wide
        // neighbourhood minus c, so with BINARY_INV and c = 8.5 a pixel is set only when it is at
        // least 8.5 below its local mean.
        Imgproc.adaptiveThreshold(image, dest, 1, Imgproc.ADAPTIVE_THRESH_MEAN_C, type, 121, c);
        List<MatOfPoint> contours = new ArrayList<>();
        Mat contourHierarchy = new Mat();
        Imgproc.findContours(dest, contours, contourHierarchy, Imgproc.RETR_CCOMP, Imgproc.CHAIN_APPROX_SIMPLE, new Point(0, 0));
        if (contours.isEmpty()) {
            // An empty immutable list still goes through the filter and becomes an empty group.
            regions = Collections.emptyList();
        } else {
            for (int i = 0; i < contours.size(); i++) {
                // RETR_CCOMP stores one row of four entries per contour, and entry 3 is the parent
                // index.
                double[] hierarchyEntry = contourHierarchy.get(0, i);
                MatOfPoint contour = contours.get(i);
                // keep only contours without a parent
                int parent = (int) hierarchyEntry[3];
                if (parent == -1) {
                    Rect bound = Imgproc.boundingRect(contour);
                    regions.add(new Descriptor(contour, bound));
                }

            }

            dest.release();
            contourHierarchy.release();
        }
        DescriptorFilter filter = new DescriptorFilter();
        filter.filter(regions, image);
        return new DescriptorGroup(regions);
    }

    @Override
    protected final DescriptorGroup[] getRegionGroups() {
        DescriptorGroup[] groups = new DescriptorGroup[2];
        // Group 0 holds pixels at least 8.5 darker than their surroundings and group 1 pixels more
        // than 8.5 brighter. detect processes them in this order, with its horizontal flag true
        // and then false.
        groups[0] = extractRegions(image, Imgproc.THRESH_BINARY_INV, 8.5f);
        groups[1] = extractRegions(image, Imgproc.THRESH_BINARY, -8.5f);
        return groups;
    }
}
