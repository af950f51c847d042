/*
 * Places a translation popup next to the cursor rectangle described by a PopupState. computeLayout
 * chooses the side with more room, picks the arrow and background style, and returns an Anchor
 * holding the popup's pixel bounds. setTranslations applies those bounds through the layout width,
 * the list's max height and translationX/Y, then keeps the Anchor for the isAnchored queries.
 * arrowHeight is shared state: the arrow helpers set it, and both methods subtract it from the
 * list's height. setTranslationView must be called before setTranslations, and the container must
 * sit in a FrameLayout.
 */
package com.brivorio.popups;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import unnamed.AppResources;
import unnamed.PopupState;
import unnamed.ViewNotFoundException;
import unnamed.ViewUtils;

public class TranslationPopupContainer extends LinearLayout
{
  private TranslationListView translationView;
  
  private int arrowHeight = 0;
  
  /**
   * Pixel bounds of the popup plus one of the Placement constants.
   */
  public final class Anchor
  {
    public Rect bounds;
    int placement;
    
    public Anchor(Rect bounds, int placement)
    {
      this.bounds = bounds;
      this.placement = placement;
    }
  }
  
  final static class Placement
  {
    protected Placement() {}
    
    public static final int BELOW = 1;
    public static final int ABOVE = 2;
    public static final int LEFT  = 3;
    public static final int RIGHT = 4;
    
    @SuppressWarnings("unused")
    private static final int[] PLACEMENTS =
    {
      BELOW, ABOVE, LEFT, RIGHT
    };
  }
  
  private Anchor anchor;
  
  private static int verticalMargins(FrameLayout.LayoutParams layoutParams)
  {
    return layoutParams.bottomMargin + layoutParams.topMargin;
  }
  
  /**
   * A non-rotated state stacks the popup above or below the cursor; a rotated one puts it beside
   * the cursor.
   */
  private Anchor computeLayout(PopupState state, FrameLayout.LayoutParams layoutParams)
  {
    Rect recZone;
    recZone = new Rect(
            state.geometry.toPixelX(state.geometry.getCursorLeft()),
            state.geometry.toPixelY(state.geometry.getCursorTop()),
            state.geometry.toPixelX(state.geometry.getCursorRight()),
            state.geometry.toPixelY(state.geometry.getCursorBottom()));
    
    boolean verticalLayout = !state.rotated;
    if (!verticalLayout)
    {
      if (state.openAbove)
        showUpperArrow();
      else
        resetPopupStyle();
      
      int lateralSpace;
      int top = 0;
      int height;
      
      height = state.geometry.getHeight() - verticalMargins(layoutParams);
     
      int lateralMargins = layoutParams.leftMargin + layoutParams.rightMargin;
      
      int anchorX;
      
      // Right is chosen only when the space to the right of the cursor exceeds the space to its
      // left. For example, width 1000 and cursor 300..400 leave 600 against 300, giving RIGHT with
      // anchorX 400 and lateralSpace 600. A tie goes left.
      boolean addOnRight = !(state.geometry.getWidth() - recZone.right <= recZone.left);
      int placement;
        
      if (addOnRight)
        placement = Placement.RIGHT;
      else
        placement = Placement.LEFT;
      
      if (addOnRight)
      {
        anchorX = recZone .right;
        lateralSpace = state.geometry.getWidth() - anchorX;
      }
      else
      {
        // On the left the popup starts at x 0 and spans up to the cursor's left edge.
        anchorX = 0;
        lateralSpace = recZone .left;
      }

      int translationWidth = lateralSpace - lateralMargins;
      
      translationView.setTranslist(state.translation.getItems(), state.openAbove);
      
      // Side placement uses the full height minus the vertical margins, starting at y 0.
      Rect bounds = new Rect(anchorX, top, anchorX + translationWidth, height);
      return new Anchor(bounds, placement);
    }
    else
    {
      // Below wins only when there is strictly more room below the cursor than above it.
      boolean addBelow = !(state.geometry.getHeight() - recZone.bottom  <= recZone.top);
      
      int width = state.geometry.getWidth() - layoutParams.leftMargin - layoutParams.rightMargin;
      
      translationView.setTranslist(state.translation.getItems(), state.openAbove);      
      
      if (addBelow)
      {
        int anchorY = recZone.bottom;
        
        if (state.openAbove)
          showUpperArrow();
        else
          resetPopupStyle();

        // Fills from the cursor's bottom to the bottom of the screen, less the margins.
        int height = state.geometry.getHeight() - anchorY - verticalMargins(layoutParams);
        
        Rect bounds = new Rect(0, anchorY, width, anchorY + height);
        Anchor anchor = new Anchor(bounds, Placement.BELOW);
        return anchor;
      }
      else
      {
        if (state.openAbove)
        {
          hideUpperArrow();
          
          try
          {
            // If the lower arrow is missing, the exception is swallowed and arrowHeight keeps its
            // previous value.
            View view = ViewUtils.findViewOrThrow(this, AppResources.Ids.lower_arrows);
            view.setVisibility(View.VISIBLE);
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int measuredHeight = view.getMeasuredHeight();
            
            arrowHeight = measuredHeight;
            
          }
          catch (ViewNotFoundException e)
          {
          }
          setPopupResource (AppResources.Drawables.popup_no_lower_right_corner);
        }
        else
          resetPopupStyle();

        // Above the cursor the popup is sized to its content: the list is measured within the
        // remaining space, so a short list gives a short popup.
        int availableHeight = recZone.top - verticalMargins(layoutParams);
        translationView.setMaxHeight(availableHeight - arrowHeight);
        
        translationView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableHeight - arrowHeight, MeasureSpec.AT_MOST));
        int measuredHeight = translationView.getMeasuredHeight();
        
        // For example, cursor top 600, margins 20, arrowHeight 30 and a list measuring 200 give
        // availableHeight 580, height 230 and anchorY 600 - 230 - 20 = 350.
        int height = Math.min(availableHeight, arrowHeight + measuredHeight);
        int anchorY = recZone.top
                      - height
                      - (layoutParams.topMargin + layoutParams.bottomMargin);

        Rect bounds = new Rect(0, anchorY, width, anchorY + height);
        Anchor anchor = new Anchor(bounds, Placement.ABOVE);
        return anchor;
      }
    }
  }
  
  public TranslationPopupContainer(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  public TranslationPopupContainer(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public TranslationPopupContainer(Context context)
  {
    super(context);
  }
  
  
  
  public final boolean isAnchoredLeft()
  {
    return (anchor == null) ? false : (anchor.placement == Placement.LEFT);
  }
  
  public final boolean isAnchoredAbove()
  {
    return (anchor == null) ? false : (anchor.placement == Placement.ABOVE);
  }
  
  public Anchor getAnchor()
  {
    return anchor;
  }
  
  public void setTranslationView(TranslationListView view)
  {
    translationView = view;
  }
  
  public void setTranslations(PopupState state)
  {
    FrameLayout.LayoutParams tbLayoutParams = (FrameLayout.LayoutParams) getLayoutParams();
    
    Anchor anchor = computeLayout(state, tbLayoutParams);
    
    // Only the width goes into the layout params; the position is applied as a translation and the
    // height through the list's max height.
    tbLayoutParams.width = anchor.bounds.width();
    setLayoutParams(tbLayoutParams);
    translationView.setMaxHeight(anchor .bounds.height() - arrowHeight);
    setTranslationY(anchor.bounds.top);
    setTranslationX(anchor.bounds.left);
    
    translationView.setVisibility(View.VISIBLE);
    setVisibility(View.VISIBLE);
    
    // Stored after layout so that isAnchoredLeft and isAnchoredAbove reflect the placement just
    // applied.
    this.anchor = anchor;
    
    requestLayout ();
  }
  
  /**
   * Hides the lower arrow first, then measures the upper arrow unconstrained so its height can be
   * reserved.
   */
  private void showUpperArrow()
  {
    hideLowerArrow();
    
    try
    {
      View view = ViewUtils.findViewOrThrow(this, AppResources.Ids.upper_arrows);
      view.setVisibility(View.VISIBLE);
      view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
      int measuredHeight = view.getMeasuredHeight();
      
      arrowHeight = measuredHeight;
      
    }
    catch (ViewNotFoundException e)
    {
    }
    
    setPopupResource (AppResources.Drawables.popup_no_upper_right_corner);
  }
  
  private void hideUpperArrow()
  {
    ViewUtils.setVisibility(this, AppResources.Ids.upper_arrows, View.GONE);
  }
  
  private void hideLowerArrow()
  {
    ViewUtils.setVisibility(this, AppResources.Ids.lower_arrows, View.GONE);
  }
  
  private void resetPopupStyle()
  {
    hideUpperArrow();
    hideLowerArrow();
    setPopupResource (AppResources.Drawables.pop_up_style_camera);
    // A zero arrowHeight means later height calculations reserve no space for an arrow.
    arrowHeight = 0;
  }
  
  private void setPopupResource(int resid)
  {
    translationView.setBackgroundResource(resid);
  }

}
