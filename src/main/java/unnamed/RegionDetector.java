/*
 * Runs the text-line search on the inherited grey and binarized images plus a separately supplied
 * colour image. detect asks the subclass for two descriptor groups and, when a classifier instance
 * exists, scores each group, keeping high scorers and the descriptors linked to them. It then
 * clusters, splits and turns clusters into line candidates. Candidates from both groups are
 * pooled, heavily overlapping ones are dropped by score, weak ones are removed, and the rest form
 * one result. setColourImage must be called before detect.
 */
package unnamed;

import android.os.AsyncTask;

import com.brivorio.detection.Descriptor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public abstract class RegionDetector extends CharacterExtractor {
    @Override
    public final AsyncTask<Void, Void, CharacterLine>
    createTask(DetectionRenderer renderer, boolean isHorizontal, Rect rectForDetect, boolean searchMore) {
        // Each task gets this detector, so every task it creates works on the same images.
        return new ClassifyTask(renderer, this, isHorizontal, rectForDetect, searchMore);
    }

    protected abstract DescriptorGroup[] getRegionGroups();

    private List<RegionGroup> processCluster(DescriptorGroup group, boolean isHorizontal) {
        // With no classifier instance, filtering is skipped and every descriptor in the group
        // reaches clustering.
        MserClassifier classifer = MserClassifier.getInstance();
        if (classifer != null) {
            List<Descriptor> mserList = group.descriptors;

            long startTime = System.nanoTime();
            String.format("Start NN filtering, %d mser", mserList.size());
            // Classifies the descriptors against the grey image in batches, and removeRejected
            // then drops entries from the same list.
            classifer.classifyBatches(mserList, image, 0);
            String.format("NN score computed in %f seconds", (float) (System.nanoTime() - startTime) / 1E09);
            MserClassifier.removeRejected(mserList);

            ComponentMarker mark = new ComponentMarker(mserList, binarized);
            // Seeds are descriptors scoring above logHalf. This assumes items has at least
            // linked.length entries.
            for (int i = 0; i < mark.linked.length; i++) {
                mark.linked[i] = mark.items.get(i).score > ComponentMarker.logHalf;
            }
            // Runs in ascending order after all seeds are set. A flag that markConnected sets at a
            // higher index is expanded again when the loop reaches it, but one set at a lower
            // index is not.
            for (int i = 0; i < mark.linked.length; i++) {
                if (mark.linked[i]) mark.markConnected(i);
            }
            // Drops each item whose flag stayed false.
            Descriptor.removeRejected(mark.items, mark.linked);
            String.format("Finished NN filtering, %d mser\n\telapsed time %f seconds", mserList.size(),
                    (float) (System.nanoTime() - startTime) / 1E09);
        }
        // Clustering reads colourImage, so setColourImage must be called before detect.
        List<DescriptorGroup> clusters = Clusterer.cluster(group, colourImage, binarized);
        List<DescriptorGroup> resultClusters = new LinkedList<>();
        for (DescriptorGroup c : clusters) {
            // Each cluster may yield several groups, and all of them are pooled before line
            // detection.
            resultClusters.addAll(c.split(colourImage, binarized));
        }
        String.format("Found %d clusters", clusters.size());
        return toRegions(resultClusters, isHorizontal);
    }

    private List<RegionGroup> toRegions(List<DescriptorGroup> clusters, boolean isHorizontal) {
        List<RegionGroup> lines = new LinkedList<>();
        for (DescriptorGroup cluster : clusters) {
            try {
                // A cluster whose line detection throws DetectionException is skipped without
                // affecting the others.
                Rect bounds = cluster.computeBounds(image);
                RegionGroup line = TextRegionDetector.detect(image, isHorizontal, bounds, binarized);
                // The line's bounds become the cluster's own box, which filterOverlaps later
                // compares.
                line.bounds = bounds;
                lines.add(line);
            } catch (TextRegionDetector.DetectionException e) {
                continue;
            }
        }
        return lines;
    }

    private static List<RegionGroup> filterOverlaps(List<RegionGroup> input) {
        RegionGroup[] lines = new RegionGroup[input.size()];
        Iterator<RegionGroup> di = input.iterator();
        int j = 0;
        while (di.hasNext()) lines[j++] = di.next();
        boolean[] mark = new boolean[lines.length];
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null) {
                for (j = i + 1; j < lines.length; j++) {
                    if (lines[j] != null) {
                        Rect b1 = lines[i].bounds;
                        Rect b2 = lines[j].bounds;
                        int xo = Math.max(b1.x, b2.x);
                        int xo2 = Math.min(b1.x + b1.width, b2.x + b2.width);
                        int yo = Math.max(b1.y, b2.y);
                        int yo2 = Math.min(b1.y + b1.height, b2.y + b2.height);
                        // Boxes whose edges merely touch count as overlapping but give zero area,
                        // so they never pass the size test below.
                        boolean overlap = xo <= xo2 && yo <= yo2;

                        // Drops one of a pair when the shared area exceeds two thirds of the
                        // smaller box. For example, 10x10 boxes at x 0 and x 2 share 80, and 3*80
                        // = 240 > 2*100, so the lower-scoring one is marked. A tie marks the later
                        // line, and marked lines keep taking part in later comparisons.
                        if (overlap && 3 * (xo2 - xo) * (yo2 - yo) > 2 * Math.min(b1.width * b1.height, b2.width * b2.height)) {
                            if (lines[i].getScore() < lines[j].getScore()) mark[i] = true;
                            else mark[j] = true;
                        }
                    }
                }
            }
        }
        List<RegionGroup> output = new LinkedList<>();
        for (int i = 0; i < lines.length; i++) {
            if (!mark[i]) {
                output.add(lines[i]);
            }
        }
        return output;
    }

    public final CharacterLine detect() {
        // Group 0 is treated as horizontal and group 1 as not, so the subclass's order matters.
        DescriptorGroup[] groups = getRegionGroups();
        List<RegionGroup> lines = new LinkedList<>();
        lines.addAll(processCluster(groups[0], true));
        lines.addAll(processCluster(groups[1], false));
        // Overlaps are filtered across both groups together, before weak lines are removed.
        lines = filterOverlaps(lines);
        RegionGroup.removeWeak(lines);
        return RegionGroup.buildResult(lines, binarized, image);
    }

    protected Mat colourImage;

    /** Set for each run by ClassifyTask. */
    private boolean secondPass;

    public final void setSecondPass(boolean secondPass) {
        this.secondPass = secondPass;
    }

    @Override
    public final void releaseImage() {
        super.releaseImage();
        // Nulled after release so that a later setColourImage or releaseImage does not release it
        // a second time.
        if (colourImage != null) {
            colourImage.release();
            colourImage = null;
        }
    }

    /**
     * Releases the previous image and takes over colour, which releaseImage later releases.
     */
    public final void setColourImage(Mat colour) {
        if (colourImage != null) {
            colourImage.release();
        }
        colourImage = colour;
    }

    @Override
    public final boolean isReady() {
        return true;
    }

}
