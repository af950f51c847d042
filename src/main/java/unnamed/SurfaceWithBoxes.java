package unnamed;

import java.util.List;

/** Keeps the positions of the kanji boxes shown on the surface. */
public abstract class SurfaceWithBoxes extends SurfaceCoordinator {
  /** Information about the status of kanji boxes. */
  protected final MotionSnapshot boxData = new MotionSnapshot();
  
  protected final BoxUpdater updater = new BoxUpdater();
  
  /** Redraws the surface after the box data changed. */
  public abstract void refreshLayout();
  
  @Override
  public SurfaceSnapshot getState() {
    SurfaceSnapshot state = super.getState();
    // Stores the live boxData object, not a copy, so later box changes also show up in this
    // snapshot.
    state.boxData = boxData;
    return state;
  }
  
  @Override
  public void restoreState(SurfaceSnapshot state) {
    // boxData is final, so the saved values are copied into the existing object instead of
    // replacing it.
    boxData.copyFrom(state.boxData);
    super.restoreState(state);
  }
  
  /**
   * Holds a pending box list and selection range. run() pushes them into boxData under this
   * object's monitor, so other code locks on the updater before changing these fields.
   */
  public final class BoxUpdater implements Runnable {
    int boxEndCol;
    public List<ZoomState> boxes;
    int boxStartIndex;
    int boxSegmentEnd;
    int boxSegmentStart;
    public boolean ready = true;
    
    protected BoxUpdater() {
    }
    
    /**
     * Sets the boxes to apply on the next run. Passing null also clears the box data
     * and the selection.
     */
    public final void setBoxes(List<ZoomState> newBoxes) {
      synchronized (this) {
        boxes = newBoxes;
        // A null list resets selection start and length to 0 and writes the current segment bounds
        // into boxData.
        if (newBoxes == null) {
          boxEndCol = 0;
          boxStartIndex = 0;
          boxData.copyFrom(null);
          boxData.visibleTop = boxStartIndex;
          boxData.visibleStart = boxEndCol;
          boxData.columnCount = boxSegmentStart;
          boxData.rowCount = boxSegmentEnd;
        }
      }
    }
    
    @Override
    public final void run() {
      synchronized (this) {
        // Applied even when boxes is null. ready is true again after every run.
        boxData.set(boxes, boxStartIndex, boxEndCol, boxSegmentStart, boxSegmentEnd);
        ready = true;
      }
    }
  }
}
