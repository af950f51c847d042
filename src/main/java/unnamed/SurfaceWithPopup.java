package unnamed;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brivorio.activities.Brivorio_main;
import com.brivorio.popups.TranslationPopupContainer;

import java.util.LinkedList;
import java.util.List;

/**
 * Runs the word lookup and the translation popup. A touch selects a character and looks up the
 * word there. showTranslation writes the match range into the box updater, redraws, highlights the
 * characters, and hands a PopupState to the popup container. Next and previous move
 * startCharacter. Manual mode lays recognizer candidates into character views. View changes are
 * posted to the UI thread; host access is guarded by lock and box fields by the updater.
 */
public abstract class SurfaceWithPopup extends SurfaceWithCharacters implements DataFragmentProvider {
  /**
   * Indexed by character position; positionCharacterViews stops once the index reaches this list's
   * size.
   */
  protected final List<DetectionFrame> popupEntries = new LinkedList<DetectionFrame>();
  
  /** Whether the user selected Manual mode. */
  protected boolean manualMode = false;
  
  /**
   * These are null after detachListeners until setViews sets them again.
   */
  protected Button prevButton, nextButton, manualButton;
  
  protected View rootView;
  
  
  protected View.OnClickListener prevClickListener, nextClickListener, manualClickListener, rootClickListener;
  
  /** Popup showing the translations. */
  protected TranslationPopupContainer popupContainer;
  
  protected SurfaceWithPopup() {
  }

  /**
   * Returns null when the data fragment cannot be obtained, and positionCharacterViews then stops.
   */
  private CharacterRecognizer getCharacterRecognizer() {
    try{
      return getDataFragment().getCharacterRecognizer();
    } catch (DataFragmentException e) {
      return null;
    }
  }
  
  private void positionCharacterViews() {
    synchronized (lock) {
      if (this.characterHost != null) {
        this.hidePopup();
        
        CharacterRecognizer recognizer = this.getCharacterRecognizer();
        if (recognizer == null) return;
        
        FrameLayout.LayoutParams pp = (FrameLayout.LayoutParams) popupContainer.getLayoutParams();
        // Example: left and right margins of 16 each give a border of 8.
        int border = (pp.leftMargin + pp.rightMargin) / 4;
        float manualSizePx = this.characterHost.getResources().getDimension(AppResources.Dimens.manual_size);
        float offset = this.characterHost.getResources().getDimension(AppResources.Dimens.kanji_size);
        
        Rect anchor = popupContainer.getAnchor().bounds;
        float startX, startY, recoOffset;
        if (vertical) {
          // In vertical mode the views share one x on the anchor's near edge and start at the
          // cursor bottom; horizontal mode mirrors this with y fixed and x from the cursor left.
          startX = popupContainer.isAnchoredLeft() ? anchor.right - manualSizePx - border : anchor.left + border;
          startY = coordinates.toPixelY(coordinates.getCursorBottom());
          recoOffset = this.getRecoOffsetY();
        } else {
          startY = popupContainer.isAnchoredAbove() ? anchor.bottom - manualSizePx - border : anchor.top + border;
          startX = coordinates.toPixelX(coordinates.getCursorLeft());
          recoOffset = this.getRecoOffsetX();
        }
        
        int index = 0;
        float totalXShift = 0;
        float totalYShift = 0;
        if (updater == null) return;
        List<ZoomState> boxes;
        // Only the list reference is read under the updater's lock; null means no characters have
        // been set.
        synchronized (updater) {
          boxes = updater.boxes;
          if (boxes == null) return;
        }
        
        index = characters.getSegmentStart(startCharacter);
        while (index < characters.getCharacterCount()) {
          if (index >= popupEntries.size()) break;
          
          TextBlock block = characters.getCharacter(index);
          int amount = Math.min(CharacterRecognizer.DEFAULT_LIMIT, CharacterRecognizer.MAX_RESULTS);
          block.setGlyphs(recognizer.recognizeTop(popupEntries.get(index), amount));
          
          new StringBuilder("index ").append(index).append(" ").append(block.glyphs);
          
          View target;
          try {
            if (vertical) {
              target = characterHost.getHorizontalView(index);
            } else {
              target = characterHost.getVerticalView(index);
            }
          } catch (ViewNotFoundException e) {
            index++;
            continue;
          }
          
          ((CharacterTarget) target).setCharacters(block);
          
          ZoomState box = boxes.get(index);
          if (vertical) {
            new StringBuilder("box GL coordinates from cursor: ").append(recoOffset - box.getHeight());
            new StringBuilder("box view coordinates from cursor: ").append(coordinates.getHeight() * (recoOffset - box.getHeight()) / 2f);
            new StringBuilder("minimal coordinate: ").append(totalYShift + ((index > 0) ? offset * 1.2f : 0f));
            // The shift is the larger of the box's scaled distance from the cursor and the
            // previous shift plus 1.2 label sizes, truncated to int. Example: height 800, distance
            // 0.1 and offset 40 at index 1 give max(40, 48) = 48.
            totalYShift = (int) Math.max(coordinates.getHeight() * (recoOffset - box.getHeight()) / 2f, totalYShift + ((index > 0) ? 1.2f * offset : 0f));
          } else {
            new StringBuilder("box GL coordinates from cursor: ").append(box.getZoom() - recoOffset);
            totalXShift = (int) Math.max(coordinates.getWidth() * (box.getZoom() - recoOffset) / 2f, totalXShift + ((index > 0) ? 1.2f * offset : 0f));
          }
          
          target.setX(startX + totalXShift);
          target.setY(startY + totalYShift);
          target.setVisibility(View.VISIBLE);
          
          // Placement stops once the shift passes the full width or height.
          if (totalXShift / coordinates.getWidth() > 1f || totalYShift / coordinates.getHeight() > 1f) break;
          
          index++;
        }
      }
    }
  }
  
  /** Moves the selection to the next word. */
  void nextWord() {
    // The selection skips past the current match if that stays in range, otherwise moves one
    // character, otherwise stays. Example, count 10: start 3 and length 2 gives 5, start 8 gives
    // 9, and start 9 does nothing.
    int myCount = this.characters != null ? this.characters.getCharacterCount() : 0;
    
    int newValue;
    if (startCharacter + updater.boxEndCol < myCount) {
      newValue = startCharacter + updater.boxEndCol;
    } else if (startCharacter + 1 < myCount) {
      newValue = startCharacter + 1;
    } else return;
    
    startCharacter = newValue;
    this.lookupCurrentWord();
  }

  void previousWord() {
    BaseFragment dataFragment;
    try{
      dataFragment = this.getDataFragment();
    } catch (DataFragmentException e) {
      return;
    }
    
    if (this.characters == null) return;
    if (startCharacter <= 0) return;
    
    // The search window starts up to 7 characters back. Example: start 10 gives window start 3 and
    // a relative index of 10 - 1 - 3 = 6; the result offset is then shifted back by 3.
    int index = Math.max(0, startCharacter - 7);
    int prePrevious = index;
    String current = "";
    boolean hadSelection = false;
    while (index < characters.getCharacterCount()) {
      TextBlock block = characters.getCharacters().get(index);
      // Text is collected only from the run of consecutive blocks with a selected index.
      if (block == null || block.selectedIndex < 0) break;
      
      hadSelection = true;
      current += block.getText();
      
      index++;
    }
    
    if (!hadSelection) return;
    
    new StringBuilder("Previous word, start = ").append(startCharacter).append("\n\tword: ").append(current);
    SearchResult result = dataFragment.getLookupSource().getQueryStrategy().queryIncludingIndex(dataFragment, current, startCharacter - 1 - prePrevious);
    
    if (result == null) return;
    
    result.offset += prePrevious;
    
    showTranslation(result);
    
    return;
  }
  
  /** Looks up the word at the start character. */
  private boolean lookupCurrentWord() {
    if (characters == null) return false;
    
    // The query text is built from index 0, not from startCharacter, and the lookup then uses
    // startCharacter as the position.
    int distance = 0;
    String baseQuery = "";
    boolean hasStart = false;
    while (distance < characters.getCharacterCount()) {
      TextBlock block = characters.getCharacters().get(distance);
      if (block == null || block.selectedIndex < 0) break;
      
      hasStart = true;
      block.getText();
      baseQuery += block.getText();
      distance++;
    }
    
    if (!hasStart) return false;
    
    SearchResult result = null;
    
    try{
      BaseFragment dataFragment = this.getDataFragment();
      result = dataFragment.getLookupSource().getQueryStrategy().queryDictionaryAt(dataFragment, baseQuery, startCharacter);
    } catch (DataFragmentException e) {
    
    }
    
    if (result == null) return false;
  
    showTranslation(result);
    
    return true;
  }
  
  /** Clears the selection, hides the popup and the character views. */
  public final void resetTranslation() {
    this.clearSelection();
    this.hidePopup();
    
    synchronized (lock) {
      if (this.characterHost != null) {
        characterHost.hideCharacterViews();
      }
    }

    final Button manual = this.manualButton;
    // The hide is posted to the button's queue because this method may run off the UI thread.
    if (manual != null) manual.post(new Runnable() {
      @Override
      public final void run() {
        manual.setVisibility(View.INVISIBLE);
      }
    });
    
    resetManualMode();
  }
  
  /** Hides the popup if it exists. */
  public final void hidePopup() {
    Runnable r = new Runnable() {
      @Override
      public final void run() {
        // The field is read when the task runs, so a container set or cleared in the meantime is
        // respected.
        if (popupContainer != null) {
          popupContainer.setVisibility(View.INVISIBLE);
        }
      }
    };
    
    // The task runs inline on the main thread and is posted to the main looper otherwise.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      r.run();
    } else {
      new Handler(Looper.getMainLooper()).post(r);
    }
  }
  
  /** Clears the current selection. */
  protected final void clearSelection() {

    synchronized (lock) {
      if (this.characterHost != null) {
        characterHost.hideCharacterViews();
      }
    }
    
    if (this.updater != null) {
      synchronized (updater) {
        // Setting the match length to 0 removes the highlight; the redraw runs under the same
        // monitor.
        this.updater.boxEndCol = 0;
        
        this.refreshLayout();
      }
    }

    if (popupContainer != null) {
      this.hidePopup();
    }
  }
  
  public final void resetManualMode() {
    // The flag changes at once, while the button text and the view hiding wait for the host's UI
    // thread.
    this.manualMode = false;
    Runnable r = new Runnable() {
      @Override
      public final void run() {
        if (manualButton != null) manualButton.setText(AppResources.Strings.manual);
        synchronized (lock) {
          if (characterHost != null) {
            characterHost.runOnUiThread(new HideAllViewsRunnable(characterHost));
          }
        }
      }
    };
    
    synchronized (lock) {
      if (this.characterHost != null) {
        this.characterHost.runOnUiThread(r);
      }
    }
  }
  
  protected final void toggleManualMode() {
    if (manualMode) {
      this.resetManualMode();
      
      // On leaving manual mode, a lookup runs only when there are characters and visibleStart is
      // positive; all non-null block texts are joined and queried at startCharacter.
      if (characters != null && characters.getCharacterCount() != 0 && boxData != null && boxData.visibleStart > 0) {
        StringBuilder builder = new StringBuilder("");
        int count = 0;
        while (count < characters.getCharacterCount()) {
          TextBlock block = characters.getCharacters().get(count);
          if (block == null) {
            count++;
            continue;
          }
          
          builder.append(block.getText());
          count++;
        }
        
        if (builder.length() != 0) {
          try {
            BaseFragment dataFragment = this.getDataFragment();
            SearchResult result = dataFragment.getLookupSource().getQueryStrategy().queryDictionaryAt(dataFragment, builder.toString(), startCharacter);
            showTranslation(result);
            // The popup is made visible explicitly once a result was shown.
            if (result != null && popupContainer != null) popupContainer.setVisibility(View.VISIBLE);
          } catch (DataFragmentException e) {
          }
        } else {
          hidePopup();
        }
      } else {
        hidePopup();
      }
      
      if (characters != null && characters.getCharacterCount() > 0) {
        highlightCharacters(characters);
        return;
      }
      manualButton.setText(AppResources.Strings.manual);
      return;
    } else {
      manualButton.setText(AppResources.Strings.translate);
      
      this.positionCharacterViews();
    }
    
    // Only the path that enters manual mode reaches this line, turning the flag on; the leaving
    // path returned after resetManualMode set it false.
    manualMode = !manualMode;
  }

  protected final void updateRootSelected() {
    final View root = rootView;
    
    if (root == null) return;
    
    root.post(new Runnable() {
      @Override
      public final void run() {
        // The root's selected state mirrors vertical mode and is set on the UI thread.
        root.setSelected(vertical);
      }
    });
  }
  
  public final void attachListeners() {
    if (rootView != null) {
      rootView.setOnClickListener(rootClickListener);
    }
    
    if (manualButton != null) {
      manualButton.setOnClickListener(manualClickListener);
    }
    
    // Each navigation button is shown only when its listener exists.
    if (prevButton != null) {
      if (prevClickListener == null) {
        prevButton.setVisibility(View.INVISIBLE);
      } else {
        prevButton.setVisibility(View.VISIBLE);
      }
      prevButton.setOnClickListener(prevClickListener);
    }
    
    if (nextButton != null) {
      if (nextClickListener == null) {
        nextButton.setVisibility(View.INVISIBLE);
      } else {
        nextButton.setVisibility(View.VISIBLE);
      }
      nextButton.setOnClickListener(nextClickListener);
    }
  }
  
  /**
   * Listeners and the popup container are kept; only the view references are dropped.
   */
  public final void detachListeners() {
    if (rootView != null) {
      rootView.setOnClickListener(null);
      rootView = null;
    }
    if (nextButton != null) {
      nextButton.setOnClickListener(null);
      nextButton = null;
    }
    if (manualButton != null) {
      manualButton.setOnClickListener(null);
      manualButton = null;
    }
    if (prevButton != null) {
      prevButton.setOnClickListener(null);
      prevButton = null;
    }
  }
  
  public final void applySettings() {
    // setVerticalMode runs first so setCursorSizes receives the vertical flag as it stands
    // afterwards.
    this.setVerticalMode(false);
    CursorDimensions styles = Brivorio_main.getCursorDimensions();
    this.coordinates.setCursorSizes(styles, this.vertical);
    this.coordinates.setCursorPosition(styles);
    
    if (this.isReadingMode()) {
      this.setTranslateEnabled(true);
    }
  }
  
  protected final void setPopupClickListener(int viewID, View.OnClickListener listener) {
    if (popupContainer != null) ViewUtils.setOnClick(popupContainer, viewID, listener);
  }
  
  public void setViews(View newRootView, Button manual, Button previous, Button next, SpannableStringBuilder popupText) {
    this.rootView = newRootView;
    
    this.manualButton = manual;
    this.prevButton = previous;
    this.nextButton = next;
  }
  
  public void showTranslation(SearchResult r) {
    // A null result clears the selection and hides the popup; a zero-count result only clears the
    // selection and moves the start.
    if (r == null) {
      this.clearSelection();
      this.hidePopup();
      return;
    }
    
    if (popupContainer == null) return;
    
    if (r.getCount() == 0) {
      this.clearSelection();
      startCharacter = r.offset;
    } else {
      
      // Example: offset 4 and count 3 give a range starting at 4 of length 3, with segments from
      // getSegmentStart(4) to getNextSegmentStart(7).
      updater.boxEndCol = r.getCount();
      updater.boxStartIndex = r.offset;
      updater.boxSegmentStart = characters.getSegmentStart(r.offset);
      updater.boxSegmentEnd = characters.getNextSegmentStart(r.offset + r.getCount());
      
      
      startCharacter = r.offset;
      
      new StringBuilder("SetPopup, start ").append(r.offset);
      
      this.refreshLayout();
    }
    
    this.highlightCharacters(characters);
    
    // The anchor covers the characters between boxStartIndex and boxStartIndex + boxEndCol; after
    // clearSelection the length is 0.
    this.popupContainer.setTranslations(new PopupState(r, vertical, coordinates, characters.getBoundsBetween(updater.boxStartIndex, updater.boxStartIndex + updater.boxEndCol), this.isReadingMode()));
  }
  
  public abstract void setVerticalMode(boolean horizontal);
  
  public boolean handleTouch(int x, int y) {
    int index = super.selectCharacter(x, y);
    
    // The lookup runs only when the touch hit a character.
    boolean success = index >= 0 && lookupCurrentWord();
    
    return success;
  }
  
  @Override
  protected final int getHorizontalDirection() {
    // In vertical mode the overlay steps right when the popup is anchored left and left otherwise;
    // horizontal mode returns 0. getVerticalDirection mirrors this.
    if (this.vertical) {
      boolean leftSide = this.popupContainer.isAnchoredLeft();
      return leftSide ? 1 : -1;
    } else return 0;
  }
  
  @Override
  protected final int getVerticalDirection() {
    if (this.vertical) return 0;
    else {
      boolean topSide = this.popupContainer.isAnchoredAbove();
      return topSide ? 1 : -1;
    }
  }
  
  public final void findCharacterAt(int x, int y) {
    super.hitTestCharacter(x, y);
    
    return;
  }
  
  public abstract void setTranslateEnabled(boolean enabled);
  
  @Override
  public void setVertical(boolean value) {
    // Order: apply orientation, mark the root, leave manual mode, clear the translation, then drop
    // the boxes and the match length and redraw.
    super.setVertical(value);
    
    this.updateRootSelected();
    
    this.resetManualMode();
    this.resetTranslation();
    
    if (updater == null) return;
    synchronized (updater) {
      this.updater.setBoxes(null);
      this.updater.boxEndCol = 0;
      
      this.refreshLayout();
    }
  }
  
  @Override
  public String toString() {
    return super.toString()
        + "Information from com.brivorio.surface.SurfaceWithPopup:\n"
        + "   Manual : " + manualMode + "\n";
  }
}
