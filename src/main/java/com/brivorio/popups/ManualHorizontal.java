/*
 * Horizontally scrolling container that accepts a TextBlock as a CharacterTarget and hands it to
 * its first child when that child is a ManualListLayout. With any other child, or none,
 * getChildAt(0) fails the instanceof check and the block is dropped.
 */
package com.brivorio.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import unnamed.CharacterTarget;
import unnamed.TextBlock;

public class ManualHorizontal
        extends HorizontalScrollView
        implements CharacterTarget 
  {
  
  public ManualHorizontal(Context context)
  {
    super(context);
  }
  
  public ManualHorizontal(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public ManualHorizontal(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  @Override
  public void setCharacters(TextBlock characters)
  {
    View v = getChildAt(0);
    if (v instanceof ManualListLayout)
    {
      ManualListLayout mv = (ManualListLayout) v;
      mv.setCharacters(characters);
    }
  }
}
