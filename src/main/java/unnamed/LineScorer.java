/*
 * Scores a line of rectangles from the spread of their lengths, their mean length-to-thickness
 * ratio and their count. An Axis chosen at construction decides whether length is height or width,
 * and which of two rectangles comes first. Statistics are computed lazily by computeStats, which
 * subclasses may override, and the weights set how much each statistic adds to the sum.
 */
package unnamed;

import android.graphics.Rect;

import java.util.LinkedList;
import java.util.ListIterator;

public class LineScorer {

    private final Axis axis;

    protected final float gapWeight;
    protected final float lengthWeight;
    protected final float ratioWeight;
    protected final float varianceWeight;
    protected final float countWeight;
    /**
     * Minus one marks a statistic as not yet computed, and score checks all four.
     */
    protected float meanLength = -1.0f;
    protected float meanRatio = -1.0f;
    protected float lengthVariance = -1.0f;
    protected float ratioVariance = -1.0f;

    public LineScorer(final boolean vertical) {
        this(vertical, 1.0f, 1.0f, 0.0f);
    }

    public LineScorer(boolean vertical, float lengthWeight, float ratioWeight, float countWeight) {

        // Vertical: length is height, and a rectangle comes first when its top plus bottom (twice
        // its center y) is smaller. Horizontal: length is width, and that comparison is reversed.
        this.axis = vertical ? 
        new Axis() {
            @Override
            public final int getLength(final Rect rect) {
                return rect.height();
            }

            @Override
            public final boolean isBefore(final Rect left, final Rect right) {
                return left.top + left.bottom < right.top + right.bottom;
            }

            @Override
            public final int getThickness(final Rect rect) {
                return rect.width();
            }
        } :
        new Axis() {
            @Override
            public final int getLength(final Rect rect) {
                return rect.width();
            }

            @Override
            public final boolean isBefore(final Rect left,final Rect right) {
                return left.top + left.bottom > right.top + right.bottom;
            }

            @Override
            public final int getThickness(final Rect rect) {
                return rect.height();
            }
        };
        // The gap and variance weights are fixed at zero, so the ratio-variance term adds nothing.
        this.gapWeight         = 0.0f;
        this.lengthWeight   = lengthWeight;
        this.ratioWeight    = ratioWeight;
        this.varianceWeight = 0.0f;
        this.countWeight    = countWeight;
    }

    public final float score(final LinkedList<Rect> rects) {
        // Statistics are computed only on the first call; later calls reuse them and take only the
        // count term from the new list.
        if (this.meanLength == -1 || this.meanRatio == -1 || this.ratioVariance == -1 || this.lengthVariance == -1) {
            computeStats(rects);
        }
        // With the default weights 1, 1, 0, a length variance of 4, a mean length of 10 and a mean
        // ratio of 1.5 give 4/10 + 0.5 = 0.9.
        return this.lengthWeight * this.lengthVariance / this.meanLength + (this.meanRatio - 1) * this.ratioWeight
                + this.ratioVariance * this.varianceWeight + this.countWeight * rects.size();
    }

    protected final int getMajor(final Rect rect) {
        return this.axis.getLength(rect);
    }

    protected final int getMinor(final Rect rect) {
        return this.axis.getThickness(rect);
    }

    protected void computeStats(final LinkedList<Rect> rects) {
        final boolean[] isBranch = new boolean[rects.size()];
        final ListIterator<Rect> iter = rects.listIterator();
        // The list must be non-empty; its first rectangle always counts and seeds the sums from
        // its width and its width-to-height ratio.
        Rect previous = iter.next();
        isBranch[0] = true;
        this.meanRatio = this.meanLength = previous.width();
        this.meanRatio /= previous.height();
        int count = 1;
        int listIndex = 1;
        while (iter.hasNext()) {
            final Rect rect = iter.next();
            boolean isShortBranch = false;
            // A rectangle is skipped as a short branch when its longer side is under half the
            // previous rectangle's height and the axis places it first. With a previous height of
            // 20, a 9 by 8 box qualifies.
            if (Math.max(rect.width(), rect.height()) < 0.5f * previous.height() && this.axis.isBefore(rect, previous)) {
                isShortBranch = true;
            }
            if (!isShortBranch) {
                isBranch[listIndex] = true;
                final float size = this.getMajor(rect);
                this.meanLength += size;
                this.meanRatio += (size / this.getMinor(rect));
                ++count;
            }
            // Previous moves on even past a skipped rectangle, so the next test compares against
            // that rectangle.
            previous = rect;
            ++listIndex;
        }
        this.meanLength /= count;
        this.meanRatio /= count;
        this.lengthVariance = 0.0f;
        this.ratioVariance = 0.0f;
        // Variances are averaged over the counted rectangles only, the same set that built the
        // means.
        int index = 0;
        int branches = 0;
        for (final Rect rect : rects) {
            if (isBranch[index++]) {
                ++branches;
                final float size = this.getMajor(rect);
                this.lengthVariance += (size - this.meanLength) * (size - this.meanLength);
                final float ratio = (size / this.getMinor(rect));
                this.ratioVariance += (ratio - this.meanRatio) * (ratio - this.meanRatio);
            }
        }
        this.lengthVariance /= branches;
        this.ratioVariance /= branches;
    }

    interface Axis {
        public int getLength(final Rect rect);

        public boolean isBefore(final Rect left, final Rect right);

        public int getThickness(final Rect rect);
    }

}
