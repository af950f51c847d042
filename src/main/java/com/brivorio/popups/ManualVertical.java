/*
 * Vertically scrolling container that accepts a TextBlock as a CharacterTarget and passes it to
 * its first child when that child is a ManualListLayout. With any other child, or none,
 * getChildAt(0) fails the instanceof check and the block is ignored.
 */
package com.brivorio.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import unnamed.CharacterTarget;
import unnamed.TextBlock;

public class ManualVertical
        extends ScrollView
        implements CharacterTarget 
  {
  
  public ManualVertical(Context context)
  {
    super(context);
  }
  
  public ManualVertical(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public ManualVertical(Context context, AttributeSet attrs, int defStyle)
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
