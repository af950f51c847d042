/*
 * Holds one region of text in an image: its bounds as an Android Rect, the scored candidate words
 * for it, and which candidate is selected. It can crop its region out of an OpenCV Mat, transposed
 * for vertical text, and sorts left to right.
 */
package unnamed;

import android.graphics.Rect;

import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;

public final class TextBlock implements Comparable {
    /**
     * Candidate readings, indexed by selectedIndex; stays null until setGlyphs.
     */
    public List<ScoredWord> glyphs;
    public Rect bounds;
    public boolean flagged = false;
    public boolean hidden = false;

    public TextBlock() {
        this.selectedIndex = -1;
    }

    public final int glyphCount() {
        return glyphs.size();
    }
    /**
     * -1 means no candidate is chosen, so getText returns null.
     */
    public int selectedIndex;

    public TextBlock(Rect bounds) {
        this.bounds = bounds;
        this.selectedIndex = -1;
    }

    public TextBlock(org.opencv.core.Rect rect) {
        // Converts OpenCV x, y, width and height to left, top, right and bottom: x=10, y=20, w=30,
        // h=5 gives (10, 20, 40, 25).
        this(new Rect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height));
    }

    public final String getText() {
        return getTextAt(selectedIndex);
    }

    public final String getTextAt(int index) {
        // A null list or an out-of-range index, including -1, yields null rather than throwing.
        if (glyphs != null && index < glyphs.size() && index >= 0) {
            return glyphs.get(index).word;
        }
        return null;
    }

    public final Mat cropFrom(Mat toCrop, boolean vertical) {
        // Rows run from top to bottom and columns from left to right, with the end bound excluded;
        // the submat shares pixel data with toCrop.
        Mat rval = toCrop.submat(this.bounds.top, this.bounds.bottom, this.bounds.left, this.bounds.right);
        /* Crop first, then transpose only the cropped region. */
        if (vertical) Core.transpose(rval, rval);
        return rval;
    }

    public final void setGlyphs(List<ScoredWord> now) {
        this.glyphs = now;
        // Picks the first candidate only when none was chosen before; a previous choice survives
        // even if the new list is shorter, and getText then returns null.
        if (this.selectedIndex < 0) this.selectedIndex = 0;
    }

    public final int centerX() {
        // Integer division truncates: left 3 and right 8 give 5.
        return (this.bounds.right + this.bounds.left) / 2;
    }

    /*
    Blocks sort by left edge, then by bottom edge, both ascending.
    */
    @Override
    public final int compareTo(Object compTo) {
        // Throws ClassCastException for anything other than a TextBlock. With equal left edges of
        // 10, a block with bottom 40 sorts before one with bottom 50.
        TextBlock c = (TextBlock) compTo;
        if (c.bounds.left > this.bounds.left) {
            return -1;
        }

        if (c.bounds.left < this.bounds.left) {
            return 1;
        }

        if (c.bounds.bottom > this.bounds.bottom) {
            return -1;
        }

        if (c.bounds.bottom < this.bounds.bottom) {
            return 1;
        }
        return 0;

    }
}
