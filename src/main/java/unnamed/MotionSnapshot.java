/*
 * Stores a list of zoom states and four layout values, written together under the object's lock so
 * that writes of the group don't interleave.
 */
package unnamed;

import java.util.List;

/**
 * Snapshot of a list of zoom states and their layout values
 */
public final class MotionSnapshot {
    public int visibleStart, visibleTop, columnCount, rowCount;
    public List<ZoomState> visibleItems;

    /**
     * Takes top before start, and copyFrom passes them in that same order.
     */
    public final void set(List<ZoomState> copy, int newTop, int newStart, int newColumnCount,
                          int newRowCount) {
        synchronized (this) {
            visibleItems = copy;
            visibleStart = newStart;
            visibleTop = newTop;
            columnCount = newColumnCount;
            rowCount = newRowCount;
        }
    }

    /**
     * Copies the list reference, so both snapshots share one list. A null source resets every
     * field to null or zero.
     */
    public final void copyFrom(MotionSnapshot original) {
        if (original == null) {
            set(null, 0, 0, 0, 0);
            return;
        }
        set(original.visibleItems, original.visibleTop, original.visibleStart, original.columnCount,
                original.rowCount);
    }
}
