/*
 * Finds the most plausible line of text inside a region of an image. detect binarizes the ROI with
 * Otsu, collects bounding boxes of outer contours, merges heavily overlapping boxes and derives
 * LineStats from them. buildGroups then lists alternative ways of joining neighbouring boxes into
 * character rectangles, each finished alternative becoming a RegionGroup. selectBest returns the
 * one with the lowest LineScorer score that passes the single-box checks, and every failing stage
 * throws DetectionException.
 */
package unnamed;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

public final class TextRegionDetector {
    /**
     * Sorts the blocks, then lets each unmerged block grow its own bounds in place by union with
     * any other unmerged block that starts left of its right edge and overlaps it by more than 25%
     * of the smaller area. Absorbed blocks are flagged and removed at the end, and because bounds
     * grows during the pass, later candidates are tested against the enlarged box.
     */
    private static List<TextBlock> mergeOverlaps(List<TextBlock> blocks) {
        Collections.sort(blocks);
        boolean[] flags = new boolean[blocks.size()];
        int i = 0;
        for (TextBlock a : blocks) {
            if (!flags[i++]) {
                Rect bounds = a.bounds;
                int j = 0;
                for (TextBlock b : blocks) {
                    boolean merge = false;
                    if (!flags[j] && a != b) {
                        Rect bB = b.bounds;
                        if (bB.left < bounds.right) {

                            // intersect overwrites its receiver with the intersection, so working
                            // on a copy leaves b's bounds intact.
                            Rect bC = new Rect(bB);

                            if (bC.intersect(bounds)) {
                                float overlapArea = ArrayUtils.area(bC);
                                float originalArea = Math.min(ArrayUtils.area(bounds), ArrayUtils.area(bB));
                                // Coverage is measured against the smaller box: two 10x10 boxes
                                // sharing a 5x10 strip give 50 / 100 = 0.5, so they merge.
                                float coverage = overlapArea / originalArea;

                                if (coverage > 0.25f && (coverage < 99f || bounds.height() > 0.4f * bounds.width())) {
                                    bounds.union(bB);
                                    merge = true;
                                }
                            }
                        }
                        if (merge) {
                            flags[j] = true;
                        }
                    }

                    j++;
                }
            }
        }

        ArrayUtils.removeFlagged(blocks, flags);
        return blocks;
    }

    private static Mat binarize(Mat src, boolean invert) {
        Mat dst = new Mat();
        final int type = Imgproc.THRESH_OTSU;
        // Otsu picks the threshold itself, so the 0 argument is ignored. Output pixels are 0 or 1,
        // inverted when invert is set.
        Imgproc.threshold(src, dst, 0, 1, invert ? Imgproc.THRESH_BINARY_INV | type : Imgproc.THRESH_BINARY | type);
        return dst;
    }



    /**
     * Picks the non-empty group with the smallest LineScorer score, computing each score once and
     * caching it on the group. Ties keep the earlier group because the test is strict, and a group
     * with a single box must also pass the size, shape and contour checks.
     */
    private static RegionGroup selectBest(List<RegionGroup> input, boolean invert, Mat src) throws DetectionException {
        RegionGroup selected = null;
        float min = Float.POSITIVE_INFINITY;
        for (RegionGroup group : input) {
            if (group.score == null) {
                group.score = new LineScorer(group.vertical).score(group.boxes);
            }
            if (group.score < min && !group.boxes.isEmpty()) {
                boolean rejected = false;
                if (group.boxes.size() == 1) {
                    Rect bounds = group.boxes.get(0);
                    int w = bounds.width(), h = bounds.height();
                    int shortSide = Math.min(w, h);
                    // A lone box must be at least 50 px on its short side and near square, so
                    // 60x100 gives 0.6 < 0.75 and is rejected. The shortSide test short-circuits first,
                    // so a zero height never reaches the division.
                    if (shortSide < 50 || Math.min((float) w / h, 1f / ((float) w / h)) < 0.75f) {
                        rejected = true;
                    }
                    else {
                        // check contours on single glyphs
                        Mat channel = src.submat(bounds.top, bounds.bottom, bounds.left, bounds.right);
                        Mat binaryGlyph = binarize(channel, invert);
                        channel.release();
                        List<MatOfPoint> contours = new ArrayList<>();
                        Mat hierarchy = new Mat();
                        Imgproc.findContours(binaryGlyph, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
                        hierarchy.release();
                        binaryGlyph.release();
                        // A lone box whose binarized crop breaks into more than 25 contours is
                        // rejected.
                        if (contours.size() > 25) {
                            rejected = true;
                        }
                    }
                }
                if (!rejected) {
                    min = group.score;
                    selected = group;
                }
            }
        }
        if (selected == null) {
            throw new DetectionException();
        }
        return selected;
    }

    public static RegionGroup detect(Mat src, boolean invert, org.opencv.core.Rect ROI, boolean vertical) throws DetectionException {
        // This is a view of src. binarize writes a new Mat, so the view can be released at once.
        Mat temp = src.submat(ROI);
        Mat binary = binarize(temp, invert);
        temp.release();
        try {
            // Passing the ROI corner as the offset puts contour points, and so every box, in src
            // coordinates, which the later crops from src rely on.
            Point offset = ROI.tl();
            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();
            Imgproc.findContours(binary, contours, hierarchy, Imgproc.RETR_CCOMP,
                    Imgproc.CHAIN_APPROX_SIMPLE, offset);
            if (contours.isEmpty()) {
                throw new DetectionException();
            }

            List<TextBlock> boundsList = new LinkedList<>();
            for (int i = 0; i < contours.size(); i++) {
                double[] properties = hierarchy.get(0, i);
                MatOfPoint contour = contours.get(i);

                // Entry 3 of an OpenCV hierarchy row is the parent index. Under RETR_CCOMP a
                // contour with a parent is a hole, so only outer boundaries are kept.
                int child = (int)properties[3];
                if (child != -1) {
                    contour.release();
                    continue;
                }

                org.opencv.core.Rect bounds = Imgproc.boundingRect(contour);
                contour.release();

                // Boxes whose longer side is under 5 px, such as 4x3, are ignored.
                int maxSize = Math.max(bounds.width, bounds.height);
                if (maxSize >= 5) {
                    boundsList.add(new TextBlock(bounds));
                }

            }

            hierarchy.release();

            binary.release();
            // Nulling keeps the finally block from releasing it a second time.
            binary = null;

            requireNonEmpty(boundsList);

            List<TextBlock> list = mergeOverlaps(boundsList);

            // LineStats reads blocks[0], so it needs the non-empty check made here.
            requireNonEmpty(list);

            LineStats stats = new LineStats(list.toArray(new TextBlock[list.size()]));
            LinkedList<RegionGroup> groups = new LinkedList<>();
            RegionGroup temporary = new RegionGroup(vertical);
            // Starts at block 0 with an empty group; each finished alternative is appended to
            // groups.
            buildGroups(groups, temporary, list, stats, 0, list.size(), src, vertical);
            return selectBest(groups, invert, src);
        }
        finally {
            if (binary != null) {
                binary.release();
            }
        }
    }


    private static void requireNonEmpty(List<TextBlock> list) throws DetectionException {
        if (list.isEmpty()) {
            throw new DetectionException();
        }
    }


    /**
     * Appends the box and returns the next index to process. If the box was the last one, it
     * stores the finished group and returns -1 instead: with 5 blocks, index 4 stores the group
     * and returns -1, while index 2 returns 3.
     */
    private static int addRect(List<RegionGroup> container, RegionGroup group, int iterator, Rect bounds, int maxSize) {
        group.boxes.add(bounds);

        if (iterator + 1 >= maxSize) {
            container.add(group);
            iterator = -1;
        }
        else {
            ++iterator;
        }
        return iterator;
    }


    /**
     * Walks blocks from index i, merging runs of neighbours into single rectangles. When adding
     * the next block would make the run span between 1.16 and 1.45 average widths, it forks: a
     * copy of the group closes the run there and recurses from the next index, while this path
     * keeps merging. A span of 1.45 or more closes the run, recursion stops once more than 10000
     * alternatives exist, and the loop ends when addRect returns -1.
     */
    private static void buildGroups(List<RegionGroup> container, RegionGroup group0, List<TextBlock> blocks, LineStats stats, int i, int n, Mat src, boolean vertical) {
        if (container.size() > 10000) {
            return;
        }
        TextBlock previous;
        int j = i + 1;

        while (i >= 0) {
            previous = j < n ? blocks.get(j) : null;
            TextBlock currentBlock = blocks.get(i);

            int left = currentBlock.bounds.left;
            int right = currentBlock.bounds.right;
            int bottom = currentBlock.bounds.bottom;
            int top = currentBlock.bounds.top;


            // A block that the character classifier flags is never merged with its neighbours.
            boolean isText = passesClassifier(src, stats, blocks, i, currentBlock, vertical);

            while (!isText && j < n) {
                // Spans are measured from the left edge of the run's first block. With average
                // width 20 and a run starting at 100, a next right edge of 120 merges, 125 forks
                // and 130 closes, provided the next block's centre lies right of the first block's
                // right edge.
                if (previous.bounds.right - currentBlock.bounds.left >= 1.45f * stats.averageWidth && previous.centerX() > currentBlock.bounds.right) {
                    break;
                }

                if (previous.bounds.right - currentBlock.bounds.left >= 1.16f * stats.averageWidth && previous.centerX() > currentBlock.bounds.right) {
                    if (previous.bounds.right - currentBlock.bounds.left < 1.45f * stats.averageWidth) {
                        // If the next block is itself flagged there is no fork; the run simply
                        // closes.
                        if (passesClassifier(src, stats, blocks, j, previous, vertical)) {
                            break;
                        }

                        RegionGroup temp = new RegionGroup(group0);

                        int result = addRect(container, temp, i, new Rect(left, top, right, bottom), n);
                        if (result != -1) {
                            buildGroups(container, temp, blocks, stats, result, n, src, vertical);
                        }

                        right = Math.max(right, previous.bounds.right);
                        top = Math.min(top, previous.bounds.top);
                        bottom = Math.max(bottom, previous.bounds.bottom);
                        // i moves to the block just merged, so addRect later records the run's
                        // last index.
                        i = j;
                    }
                }
                else {
                    right = Math.max(right, previous.bounds.right);
                    top = Math.min(top, previous.bounds.top);
                    bottom = Math.max(bottom, previous.bounds.bottom);
                    i = j;
                }
                ++j;

                if (j < n) {
                    previous = blocks.get(j);
                }
            }

            i = addRect(container, group0, i, new Rect(left, top, right, bottom), n);

            j = i + 1;
        }
    }


    /**
     * Returns true only for a horizontal block that is narrower than two thirds of the average
     * width, does not overlap either neighbour horizontally, and is flagged by the character
     * recognizer. With an average of 30, a 21 px block is already refused. The recognizer runs at
     * most once per block, since hidden marks that flagged already holds its verdict; without a
     * recognizer or selected indices, the block's existing flagged value is returned.
     */
    private static boolean passesClassifier(Mat src, LineStats stats, List<TextBlock> blocks, int i, TextBlock currentBlock, boolean vertical) {
        if (vertical) {
            return false;
        }
        else if (currentBlock.bounds.width() * 3 > stats.averageWidth * 2) {
            return false;
        }
        else if (i < blocks.size() - 1 && blocks.get(i + 1).bounds.left < currentBlock.bounds.right) {
            return false;
        }
        else if (i > 0 && currentBlock.bounds.left < blocks.get(i - 1).bounds.right) {
            return false;
        }

        if (!currentBlock.hidden) {
            CharacterRecognizer classifier = CharacterRecognizer.getInstance();
            if (classifier != null && classifier.selectedIndices != null && !classifier.selectedIndices.isEmpty()) {
                Mat block = currentBlock.cropFrom(src, vertical);
                currentBlock.flagged = classifier.containsTargetCharacter(block);
                block.release();
                currentBlock.hidden = true;
            }
        }

        return currentBlock.flagged;
    }

    /**
     * Reference measures for a sorted, non-empty block list, all fixed at construction: the
     * indices where a new run begins, top and bottom lines, a typical character width and a gap
     * threshold.
     */
    static final class LineStats {
        int gapCount = 0;
        int cursor = 0;
        final int[] tops, bottoms;
        int topLine, bottomLine, minTop, maxBottom, averageWidth, gapThreshold;
        final int[] gapIndices;

        public LineStats(TextBlock[] blocks) {
            int len = blocks.length;

            this.tops = new int[len];
            this.bottoms = new int[len];
            this.gapIndices = new int[len];


            scanRows(blocks);


            if (gapCount > 1) {
                this.topLine = ArrayUtils.percentileUpTo(tops, 0.33f, gapCount);
                this.bottomLine = ArrayUtils.percentileUpTo(bottoms, 0.75f, gapCount);
            } else {
                this.topLine = minTop;
                this.bottomLine = maxBottom;
            }

            // With more than 22 blocks this is the 90th-percentile box width. With fewer blocks
            // and at least one break it is the widthEstimate of the runs. With no breaks it is the
            // whole span from first left to last right, e.g. 60 for blocks covering 10 to 70.
            this.averageWidth = blocks.length > 22
                    ? ArrayUtils.percentile(widthsOf(blocks), 0.9f)
                    : gapCount > 0
                    ? widthEstimate(blocks)
                    : blocks[blocks.length - 1].bounds.right - blocks[0].bounds.left;



            int initialGap = this.averageWidth;
            if (gapCount > 1) {
                initialGap = medianGap(blocks);
            } else if (gapCount == 1) {
                // gapIndices entries are at least 1, because scanning starts at index 1, so the
                // preceding block always exists.
                initialGap = blocks[gapIndices[0]].bounds.left - blocks[gapIndices[0] - 1].bounds.right;
            }

            // At least a quarter of the average width: a single gap of 6 with an average of 40
            // gives 10.
            this.gapThreshold = Math.max(initialGap, averageWidth / 4);
        }


        /**
         * Takes the 75th percentile of the gaps between each run's first block and the block
         * before it. A gap is negative when those two boxes overlap horizontally.
         */
        private int medianGap(TextBlock[] blocks) {
            int[] gapValues = new int[gapCount];
            for (int i = 0; i < gapCount; i++) {
                gapValues[i] = blocks[gapIndices[i]].bounds.left - blocks[gapIndices[i] - 1].bounds.right;
            }
            return ArrayUtils.percentile(gapValues, 0.75f);
        }

        private void scanRows(TextBlock[] blocks) {
            Rect prev, current;
            prev = blocks[0].bounds;

            this.minTop = prev.top;
            this.maxBottom = prev.bottom;
            this.tops[0] = prev.top;
            this.bottoms[0] = prev.bottom;

            cursor = 1;
            while (cursor < blocks.length) {
                current = blocks[cursor].bounds;
                Rect overlap = new Rect(current);

                // A new run starts when a box does not intersect its predecessor, or overlaps it
                // by less than 10% of its own width.
                boolean isRowStart = !overlap.intersect(prev) || overlap.width() < 0.1f * current.width();
                if (isRowStart) {
                    this.gapIndices[gapCount++] = cursor;
                    this.tops[cursor] = current.top;
                    this.bottoms[cursor] = current.bottom;
                } else {
                    if (current.top < this.tops[cursor]) {
                        this.tops[cursor] = current.top;
                    }
                    if (current.bottom > this.bottoms[cursor]) {
                        this.bottoms[cursor] = current.bottom;
                    }
                }

                if (current.top < this.minTop) {
                    this.minTop = current.top;
                }
                if (current.bottom > this.maxBottom) {
                    this.maxBottom = current.bottom;
                }

                prev = current;
                cursor++;
            }
        }

        /**
         * Measures each of the gapCount + 1 runs from its first block's left edge to its last
         * block's right edge and takes the 85th percentile. With breaks at 2 and 5 among 7 blocks,
         * the runs are 0-1, 2-4 and 5-6. Needs gapCount of at least 1.
         */
        private int widthEstimate(TextBlock[] blocks) {
            int[] widthDiffs = new int[gapCount + 1];
            widthDiffs[0] = blocks[gapIndices[0] - 1].bounds.right - blocks[0].bounds.left;
            for (int i = 1; i < gapCount; i++) {
                widthDiffs[i] = blocks[gapIndices[i] - 1].bounds.right - blocks[gapIndices[i - 1]].bounds.left;
            }
            widthDiffs[gapCount] = blocks[blocks.length - 1].bounds.right - blocks[gapIndices[gapCount - 1]].bounds.left;
            return ArrayUtils.percentile(widthDiffs, 0.85f);
        }


        private int[] widthsOf(TextBlock[] targets) {
            int[] widths = new int[targets.length];
            int i = 0;
            for (TextBlock block : targets) {
                widths[i++] = block.bounds.width();
            }
            return widths;
        }
    }


    /**
     * Carries no message or cause; thrown by every failed detection step here and by
     * DescriptorGroup.computeBounds.
     */
    public static final class DetectionException extends Exception {}
}
