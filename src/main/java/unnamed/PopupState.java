/*
 * Holds what the translation popup needs for one display in final fields: the lookup result, the
 * orientation flag and coordinate mapping passed by the caller, anchor bounds, and the
 * reading-mode flag.
 */
package unnamed;

import android.graphics.Rect;

public final class PopupState {
  
  private final Rect anchorRect;
  public final boolean openAbove;
  public final SearchResult translation;
  
  public final boolean rotated;
  
  public final ScaledOrientation geometry;
  
  public PopupState(SearchResult r, boolean horizontal, ScaledOrientation coordinates, Rect anchor, boolean isReadingMode) {
    this.translation = r;
    
    this.rotated = horizontal;
    
    this.geometry = coordinates;

    this.anchorRect = anchor;
    
    // The reading-mode flag from the caller is kept as openAbove.
    this.openAbove = isReadingMode;
  }
}
