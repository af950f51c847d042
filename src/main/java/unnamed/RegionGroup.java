/*
 * A candidate text line made of android box rectangles, plus an OpenCV bounds rectangle filled in
 * by buildResult. buildResult turns a list of groups into a CharacterLine: it computes each
 * group's bounds, sorts the groups, folds side-by-side ones together, then pads and squares every
 * box into a TextBlock. getScore caches a SizeLineScorer result, and removeWeak uses it to drop
 * groups scoring below 1.
 */
package unnamed;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public final class RegionGroup {
    final LinkedList<android.graphics.Rect> boxes;

    final boolean vertical;


    /**
     * Null until buildResult sets it; overlaps and RegionComparator read it without checking.
     */
    Rect bounds;


    /**
     * Filled lazily by TextRegionDetector.selectBest with a LineScorer result, and kept separate
     * from the cached SizeLineScorer value below.
     */
    Float score = null;

    private Float cachedScore = null;

    /**
     * Copies the list but not the Rect objects in it, so padding a box in buildResult also changes
     * it in the source group. Bounds and scores start empty.
     */
    public RegionGroup(RegionGroup other) {
        this.vertical = other.vertical;
        this.boxes = new LinkedList<>(other.boxes);
    }

    public RegionGroup(boolean vertical) {
        this.vertical = vertical;
        this.boxes = new LinkedList<>();
    }


    public static CharacterLine buildResult(List<RegionGroup> input, boolean invert, Mat src) {
        for (RegionGroup group : input) {
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;

            for (android.graphics.Rect box : group.boxes) {
                left = Math.min(left, box.left);
                top = Math.min(top, box.top);
                right = Math.max(right, box.right);
                bottom = Math.max(bottom, box.bottom);
            }

            // Bounds are the union of all boxes, with width and height taken as edge differences,
            // as android Rect.width() does.
            group.bounds = new Rect(left, top, right - left, bottom - top);
        }

        Collections.sort(input, new RegionComparator(invert));

        List<RegionGroup> filtered = new LinkedList<>();

        RegionGroup[] tempArr = new RegionGroup[input.size()];

        input.toArray(tempArr);


        // Each surviving group absorbs every later group it overlaps and nulls it so it is
        // skipped. Bounds grow after each absorption, so later tests use the enlarged box.
        for (int i = 0; i < tempArr.length; i++) {
            if (tempArr[i] == null) {
                continue;
            }


            int maxRight, maxBottom;

            for (int j = i + 1; j < tempArr.length; j++) {
                RegionGroup other = tempArr[j];
                if (other != null && tempArr[i].overlaps(other)) {

                    tempArr[j] = null;

                    // For example, x 10 width 20 and x 25 width 15 give maxRight 40, so the merged
                    // box is x 10 width 30.
                    maxRight = Math.max(
                            tempArr[i].bounds.x + tempArr[i].bounds.width,
                            other.bounds.x + other.bounds.width);
                    maxBottom = Math.max(
                            tempArr[i].bounds.y + tempArr[i].bounds.height,
                            other.bounds.y + other.bounds.height);

                    tempArr[i].bounds.x = Math.min(tempArr[i].bounds.x, other.bounds.x);
                    tempArr[i].bounds.y = Math.min(tempArr[i].bounds.y, other.bounds.y);

                    tempArr[i].bounds.height = maxBottom - tempArr[i].bounds.y;
                    tempArr[i].bounds.width = maxRight - tempArr[i].bounds.x;


                    tempArr[i].boxes.addAll(other.boxes);
                }
            }

            filtered.add(tempArr[i]);
        }

        CharacterLine result = new CharacterLine();
        int index = 0;

        for (RegionGroup group : filtered) {
            List<TextBlock> blocks = new LinkedList<>();

            for (android.graphics.Rect box : group.boxes) {

                // Pads each box by one pixel per side except at an image border. This changes the
                // box objects themselves, which copied groups may share.
                box.left -= box.left > 0 ? 1 : 0;
                box.right += box.right < src.width() - 1 ? 1 : 0;
                box.top -= box.top > 0 ? 1 : 0;
                box.bottom += box.bottom < src.height() - 1 ? 1 : 0;

                android.graphics.Rect br = ImageUtils.squareWideRect(box, src);

                blocks.add(new TextBlock(br));
            }

            int size = blocks.size();
            // The segment stores inclusive corners plus the position and count of its characters
            // in the line, so groups of 3 and 2 boxes get index 0 and 3.
            result.addSegment(
                    new Segment(new android.graphics.Rect(
                            group.bounds.x, group.bounds.y,
                            group.bounds.x + group.bounds.width - 1, group.bounds.y + group.bounds.height - 1),
                            index, size));

            index += size;

            Collections.sort(blocks);

            result.addCharacters(blocks);
        }

        return result;
    }


    /**
     * Null entries are removed in place as well.
     */
    public static void removeWeak(List<RegionGroup> groups) {
        ListIterator<RegionGroup> iterator = groups.listIterator();

        while (iterator.hasNext()) {
            RegionGroup group = iterator.next();
            if (group == null || group.getScore() < 1f) {
                iterator.remove();
            }
        }
    }

    public final float getScore() {
        if (this.cachedScore == null) {
            this.cachedScore = new SizeLineScorer(this.vertical).score(this.boxes);
        }
        return this.cachedScore;
    }

    /**
     * True when the boxes share at least 20% of the smaller height vertically but less than 20% of
     * the smaller width horizontally. Heights 50 and 40 overlapping by 30, with widths 20 and 30
     * separated by a 5 px gap, give true.
     */
    public final boolean overlaps(RegionGroup other) {
        float v = Math.min(this.bounds.y + this.bounds.height, other.bounds.y + other.bounds.height) - Math.max(this.bounds.y, other.bounds.y);
        if (v < 0.2f * Math.min(this.bounds.height, other.bounds.height)) {
            return false;
        }

        float h = Math.min(bounds.x + bounds.width, other.bounds.x + other.bounds.width) - Math.max(this.bounds.x, other.bounds.x);

        return h < 0.2f * Math.min(bounds.width, other.bounds.width);
    }



}
