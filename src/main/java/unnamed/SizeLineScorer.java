/*
 * Scores a line like LineScorer but counts every rectangle, with no branch skipping, and caps
 * extreme ratios. Its negative weights make a lower length spread and a lower mean ratio raise the
 * score, and each rectangle adds 3.
 */
package unnamed;

import android.graphics.Rect;

import java.util.LinkedList;

public final class SizeLineScorer extends LineScorer {

    public SizeLineScorer(boolean vertical) {
        //length -> -1.0f, ratio -> -1.0f, count -> 3.0f
        super(vertical, -1.0f, -1.0f, 3.0f);
    }

    private float getRatio(final Rect rect) {
        final float ratio = (float)this.getMajor(rect) / this.getMinor(rect);
        // Ratios above 2/0.3 (about 6.67) are replaced by 1.33: major 40 and minor 5 give 8, which
        // becomes 1.33.
        if (ratio > 2.0f/0.3f) {
            return 1.33f;
        }
        return ratio;
    }

    @Override
    protected final void computeStats(final LinkedList<Rect> rects) {
        this.meanRatio = this.meanLength = 0.0f;
        for (final Rect rect : rects) {
            this.meanLength += this.getMajor(rect);
            this.meanRatio += this.getRatio(rect);
        }
        // Divides by the list size, so the list must be non-empty for the means to be meaningful.
        this.meanLength /= rects.size();
        this.meanRatio /= rects.size();

        this.lengthVariance = this.ratioVariance = 0.0f;
        for (final Rect rect : rects) {
            this.lengthVariance += (this.getMajor(rect) - this.meanLength) * (this.getMajor(rect) - this.meanLength);
            this.ratioVariance += (this.getRatio(rect) - this.meanRatio) * (this.getRatio(rect) - this.meanRatio);
        }
        this.lengthVariance /= rects.size();
        this.ratioVariance /= rects.size();
    }

}
