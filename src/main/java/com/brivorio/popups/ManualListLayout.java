/*
 * Text view that shows a TextBlock's glyphs as one run of spannable text, colouring all of it with
 * kanaColor and the selected character with selectedColor. setCharacters builds the text and the
 * initial spans. A GestureDetector turns a tap into a character offset, which setSelected writes
 * back to the block's selectedIndex and recolours. Both colours come from the kanjiViews
 * styleable, so only the attribute-set constructors load them.
 */
package com.brivorio.popups;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.AppResources;
import unnamed.TextBlock;

public class ManualListLayout extends android.support.v7.widget.AppCompatTextView
{
  private int kanaColor;
  private int selectedColor;
  
  private TextBlock characters;
  
  public ManualListLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    
    readAttributes(context, attrs);
  }
  
  public ManualListLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    
    readAttributes(context, attrs);
  }

  public ManualListLayout(Context context)
  {
    super(context);
    
    characters = null;
    setupGestures();
  }
  
  /**
   * Routes every touch through a GestureDetector; onDown must return true or the detector never
   * sees the rest of the gesture and onSingleTapUp does not fire.
   */
  private void setupGestures()
  {
    android.view.GestureDetector.SimpleOnGestureListener gestureListener =
            new android.view.GestureDetector.SimpleOnGestureListener()
    {
      
      @Override
     public final boolean onDown(MotionEvent downEvent)
      {
        return true;
      }
      
      @Override
      public final boolean onSingleTapUp(MotionEvent ev)
      {
        // Offset is the character position in the concatenated text nearest the touch point, not a
        // glyph index.
        int offset = getOffsetForPosition(ev.getX(), ev.getY());
        // Taps before any block is set are consumed but change nothing.
        if (characters != null)
        setSelected(offset);
        return true;
      }
    };
    
    final android.view.GestureDetector gd = new android.view.GestureDetector(getContext(),
            gestureListener);
    
    setOnTouchListener(new OnTouchListener()
    {
      
      @Override
      public final boolean onTouch(View v, MotionEvent ev)
      {
        return gd.onTouchEvent(ev);
      }
    });
  }
  
  private void readAttributes(Context context, AttributeSet attrs)
  {
    Theme t = context.getTheme();
    TypedArray a = t.obtainStyledAttributes(
            attrs,
            AppResources.Styleables.kanjiViews,
            0, 0);
    
    characters = null;
    try
    {
      kanaColor = a.getInt(AppResources.Styleables.kanjiViews_kanaColor, 0);
      selectedColor = a.getInt(AppResources.Styleables.kanjiViews_selectedColor, 0);
    }
    finally
    {
      // TypedArray must be recycled even if a read throws, hence the finally.
      a.recycle();
    }
    
    setupGestures();
  }
  
  private void setSelected(int offset)
  {
    characters.selectedIndex = offset;
    // The cast holds because a non-null block means setCharacters has installed the text with
    // BufferType.SPANNABLE.
    Spannable spannable = (Spannable) getText();
    
    ForegroundColorSpan kanaSpan = new ForegroundColorSpan(kanaColor);
    spannable.setSpan(kanaSpan, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
    // An offset at or past the end, e.g. 3 in a three-character text, gets an empty span [3,3)
    // instead of reaching beyond the text.
    if (offset < spannable.length())
    {
      ForegroundColorSpan selectionSpan = new ForegroundColorSpan(selectedColor);
      int start, end;
      start = offset;
      end   = offset + 1;
      
      spannable.setSpan(selectionSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    else
    {
      ForegroundColorSpan selectionSpan = new ForegroundColorSpan(selectedColor);
      int start, end;
      start = offset;
      end   = offset;
      
      spannable.setSpan(selectionSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }
  
  public void setCharacters(TextBlock characters)
  {
    this.characters = characters;
    // A null block is stored, but the previous text and spans stay on screen.
    if (characters == null)
      return;
    
    // Glyph texts are joined in order, e.g. "a" and "bc" give "abc", so one glyph can cover
    // several characters.
    String full = "";
    for (int i = 0; i < characters.glyphCount(); i++)
    {
      full += characters.getTextAt(i);
    }
    
    setText(full, BufferType.SPANNABLE);
    Spannable spannable = (Spannable) getText();
    
    ForegroundColorSpan kanaSpan = new ForegroundColorSpan(kanaColor);
    spannable.setSpan(kanaSpan, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    
    ForegroundColorSpan selectionSpan = new ForegroundColorSpan(selectedColor);
    int start, end;
    start = characters.selectedIndex;
    end   = start + 1;
    spannable.setSpan(selectionSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
  }
}
