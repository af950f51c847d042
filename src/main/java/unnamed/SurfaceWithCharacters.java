/*
 * Turns recognized character rectangles into boxes in text coordinates, and turns those boxes back
 * into pixel rectangles for hit testing and for placing overlay character views. setCharacters
 * scales each character's bounds, shifts them by the offsets saved with captureRecoBox, and hands
 * the list to the box updater. getBox later reads the updater's visible items and converts them to
 * pixels. Reads and writes of box data synchronize on the updater, while access to the character
 * host synchronizes on lock. Snapshots also carry the start character and the character line.
 */
package unnamed;

import android.graphics.Rect;

import com.brivorio.gl.DetectionSurfaceView;

import java.util.LinkedList;
import java.util.List;

/** Maps the recognized characters to boxes on the surface. */
public abstract class SurfaceWithCharacters extends SurfaceWithBoxes {
  /** Current character size. */
  protected static float charSize;
  
  /**
   * Guards characterHost; box data is guarded separately by the updater's monitor, which
   * BoxUpdater.setBoxes and run also take.
   */
  protected final Object lock = new Object();
  
  /**
   * Host for the analyse button and the overlay character views; the code here reads it under lock
   * and checks it for null first.
   */
  protected DetectionFragment characterHost;
  
  /** Text and cursor positions saved by captureRecoBox(). */
  private float recoTextX = -1, recoTextY = -1, recoCursX = -1, recoCursY = -1;
  
  /** Index of the start character. */
  protected int startCharacter = 0;
  
  /** Characters in the current text layout. */
  protected CharacterLine characters;
  
  protected SurfaceWithCharacters() {
  }

  /**
   * Returns the box of a certain character in pixel coordinates.
   * @param index The index of the character.
   */
  private BoxRect getBox(int index) {
    // Holding the updater's monitor keeps BoxUpdater.run from replacing the visible items between
    // the size check and the get.
    synchronized (updater) {
      if (boxData == null) return new BoxRect(-1, -1, -1, -1);
      // An index past the visible items gives a placeholder box at -1, which hit tests at
      // non-negative points will not match.
      if (boxData.visibleItems == null || index >= boxData.visibleItems.size()) return new BoxRect(-1, -1, -1, 1);
      
      ZoomState zoomBox = boxData.visibleItems.get(index);
      // Edges come from the ZoomState getters as offsets from the text origin: getZoom gives left,
      // getHeight top, getWidth bottom and getRotation right, each converted to pixels.
      int left = coordinates.toPixelX(coordinates.getTextX() + zoomBox.getZoom());
      int top = coordinates.toPixelY(coordinates.getTextY() + zoomBox.getHeight());
      int rawBottom = coordinates.toPixelY(coordinates.getTextY() + zoomBox.getWidth());
      int rawRight = coordinates.toPixelX(coordinates.getTextX() + zoomBox.getRotation());
      int horizontalSpan = vertical ? rawBottom - top : rawRight - left;
      int verticalSpan = vertical ? rawRight - left : rawBottom - top;
      // Example, horizontal: left 100, right 130, top 50, bottom 70 gives spans 30 and 20, so size
      // is 30 and the last argument is 20 + 10 = 30.
      int size = horizontalSpan <= verticalSpan ? verticalSpan : horizontalSpan;
      
      return new BoxRect(left, top, size, verticalSpan + 10);
    }
  }
  
  /** Saves the current text and cursor positions for character offsets. */
  protected final void captureRecoBox() {
    // getRecoOffsetX/Y subtract these from the cursor values. Before the first call all four are
    // -1, so both offsets are 0.
    recoTextX = coordinates.getTextX();
    recoTextY = coordinates.getTextY();
    recoCursX = coordinates.getCursorLeft();
    // The cursor's vertical position is capped at the text bottom.
    recoCursY = Math.min(coordinates.getCursorBottom(), coordinates.getTextBottom());
  }
  
  /**
   * Selects the character at the given coordinates.
   * @param x Horizontal screen coordinate.
   * @param y Vertical screen coordinate.
   * @return The index of the kanji at the given position, or -1 if no Kanji was selected.
   */
  protected final int selectCharacter(int x, int y) {
    if (updater == null) return -1;

    // The hit test and the update of startCharacter happen under one lock, so the boxes cannot
    // change in between; a miss leaves startCharacter unchanged.
    synchronized (updater) {
      // Try to find the box under the event coordinates
      int box = hitTestCharacter(x, y);
      
      if (box >= 0) {
        // Update the start character
        startCharacter = box;
      }
      
      return box;
    }
  }
  
  @Override
  public SurfaceSnapshot getState() {
    SurfaceSnapshot state = super.getState();

    // The snapshot stores these references as they are; SurfaceWithBoxes adds boxData in the super
    // call.
    state.startCharacter = startCharacter;
    state.characters = characters;
    
    return state;
  }
  
  public void setCharacters(CharacterLine value) {
    characters = value;
    
    // A null or empty line leaves zooms null, so setBoxes(null) below clears the box data and the
    // selection.
    List<ZoomState> zooms = null;
    if (value != null && value.getCharacterCount() != 0) {
      float inverseZoom = this.coordinates.getRelativeHeight();
      float inverseRatio = this.coordinates.getRelativeWidth();
      float logicalXO = this.getRecoOffsetX();
      float logicalYO = this.getRecoOffsetY();
      zooms = new LinkedList<ZoomState>();
      
      for (TextBlock k : value.getCharacters()) {
        Rect b = k.bounds;
        float ax1 ,ax2, ay1, ay2;
        // The pixel axis is swapped between modes, and the edge feeding ax is negated, so larger
        // pixel values give smaller coordinates. Example, horizontal: top 10, bottom 30,
        // inverseZoom 0.01 and logicalYO 0.2 give ax1 = 0.1 and ax2 = -0.1.
        if (vertical) {
          ax1 = -b.left * inverseZoom + logicalYO;
          ax2 = -b.right * inverseZoom + logicalYO;
          ay1 = b.top * inverseRatio + logicalXO;
          ay2 = b.bottom * inverseRatio + logicalXO;
        } else {
          ax1 = -b.top * inverseZoom + logicalYO;
          ax2 = -b.bottom * inverseZoom + logicalYO;
          ay1 = b.left * inverseRatio + logicalXO;
          ay2 = b.right * inverseRatio + logicalXO;
        }
        
        // Gaps between the text origin and the cursor are clamped at zero. For example, textX 0.3
        // and cursorLeft 0.5 gives -0.2, which becomes 0 and adds nothing.
        float offsetX = coordinates.getTextX() - coordinates.getCursorLeft();
        float offsetY = coordinates.getTextY() - coordinates.getCursorBottom();
        offsetX = offsetX < 0 ? 0 : offsetX;
        offsetY = offsetY < 0 ? 0 : offsetY;
        BoxGeometry zoom = new BoxGeometry(ay1 + offsetX, ay2 + offsetX, ax1 + offsetY, ax2 + offsetY, charSize / coordinates.getHeight());
        zooms.add(new RectOutlineWrapper(zoom, charSize));
      }
    }
    
    if (updater != null) {
      // Setting the boxes and redrawing under the same monitor lets the redraw see the new list as
      // a whole; the lock is reentrant, so setBoxes can take it again.
      synchronized (updater) {
        updater.setBoxes(zooms);
        
        this.refreshLayout();
      }
    }
  }
  
  @Override
  public void restoreState(SurfaceSnapshot state) {
    startCharacter = state.startCharacter;
    characters = state.characters;
    
    // The superclass step copies the snapshot's box data back into boxData.
    super.restoreState(state);
  }
  
  public abstract boolean isReadingMode();
  
  protected abstract int getHorizontalDirection();
  
  /** Returns the index of the character box containing the point, or -1. */
  public final int hitTestCharacter(int x, int y) {
    // A local copy keeps the loop on one line even if setCharacters replaces the field meanwhile.
    CharacterLine directBase = characters;
    if (directBase == null) return -1;
    if (directBase.getCharacterCount() == 0) return -1;

    int index = 0;
    // The scan is linear, the first matching box wins, and the edges count as inside. Example: a
    // box at left 100 and top 50 that is 30 by 30 contains (120, 60).
    while (index < directBase.getCharacterCount()) {
      
      BoxRect box = this.getBox(index);
      int boxWidth  = this.vertical ? box.width  : box.height;
      int boxHeight = this.vertical ? box.height : box.width;
      
      if (x >= box.left && y >= box.top && x <= box.left + boxWidth && y <= box.top + boxHeight) {
        return index;
      }
      
      index++;
    }

    return -1;
  }
  
  /**
   * Shows the characters of the current selection next to their boxes.
   * @param wordInfo The characters to show, or null to only reset the analyse button.
   */
  public final void highlightCharacters(CharacterLine wordInfo) {
    synchronized (lock) {
      if (this.characterHost != null) {
        // The analyse button gets the word text only in reading mode for a complete word;
        // otherwise it is bound with null.
        if (wordInfo != null && isReadingMode() && wordInfo.complete) {
          this.characterHost.bindAnalyseButton(wordInfo.getText());
        } else {
          this.characterHost.bindAnalyseButton((String)null);
        }
      }
    }
    
    if (!DetectionSurfaceView.overlayCharacters || wordInfo == null) return;
    if (wordInfo.getCharacterCount() == 0) return;
    
    int stepY = this.getVerticalDirection();
    int stepX = this.getHorizontalDirection();
    // relX is one past the highlighted range, because boxEndCol holds the match length. Example:
    // start 4 and length 2 give relX 6, so characters run from getSegmentStart(4) up to
    // getNextSegmentStart(6).
    int relX = updater.boxEndCol + updater.boxStartIndex;
    int firstCol = wordInfo.getSegmentStart(updater.boxStartIndex);
    int lastCol = wordInfo.getNextSegmentStart(relX);

    /* Position text views around the kanji boxes. */
    synchronized (lock) {
      if (this.characterHost != null) {
        for (int i = firstCol; i < lastCol; i++) {
          BoxRect box = this.getBox(i);
          // A positive step moves the view past the box by its height, a negative one moves it
          // before the box by its width plus 10, and zero nudges it by charSize relative to the
          // coordinate width.
          if (stepX > 0) {
            box.left += box.height;
          } else if (stepX < 0) {
            box.left -= box.width + 10;
          } else {
            box.left = (int) (box.left + charSize / this.coordinates.getWidth());
          }
          
          if (stepY > 0) {
            box.top += box.height;
          } else if (stepY < 0) {
            box.top -= box.width + 10;
          } else {
            box.top = (int) (box.top - charSize / this.coordinates.getWidth());
          }
          
          String k = wordInfo.getCharacters().get(i).getText();
          // A character with no text is skipped, but its slot number i - firstCol stays reserved.
          if (k == null || k.length() <= 0) continue;

          try {
            // The last argument is true only for characters inside the highlighted range.
            this.characterHost.showCharacter(k, i - firstCol, box, i >= updater.boxStartIndex && i < relX);
          } catch (ViewNotFoundException e) {
            
          }
        }
        
        // This is queued on the UI thread with the number of slots this pass covered.
        this.characterHost.runOnUiThread(new HideCharacterViewsRunnable(characterHost, lastCol - firstCol));
      }
    }
  }
  
  protected final float getRecoOffsetX() {
    return recoCursX - recoTextX;
  }
  
  protected abstract int getVerticalDirection();
  
  protected final float getRecoOffsetY() {
    return recoCursY - recoTextY;
  }
  
  @Override
  public String toString() {
    return super.toString()
        + "Information from com.brivorio.surface.SurfaceWithCharacters:\n"
        + "   Start character : "     + startCharacter + "   boxRecoTextX : " + recoTextX + "   boxRecoTextY : " + recoTextY + "   boxRecoCursX : " + recoCursX + "   boxRecoCursY : " + recoCursY + "   characters : " + characters + "\n";
  }
}
