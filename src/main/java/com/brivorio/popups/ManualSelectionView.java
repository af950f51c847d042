/*
 * Custom-drawn strip of TextBlock glyphs, laid out in a row or a column according to the
 * horizontal attribute, with each glyph in a cell kanjiSize pixels long. onMeasure sizes the view
 * to glyphCount cells. onDraw paints each glyph with the normal or the selected paint.
 * TouchHandler turns a short tap into a cell index and stores it as the block's selectedIndex.
 * setCharacters only stores the reference, so a new block shows on the next measure and draw.
 */
package com.brivorio.popups;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import unnamed.AppResources;
import unnamed.TextBlock;

public class ManualSelectionView extends View
{
  
  /**
   * 200 ms expressed in nanoseconds to match System.nanoTime; a press held at least this long is
   * not treated as a tap.
   */
  public static long tapTimeoutNanos = 200L * 1000 * 1000;
  
  private float kanjiSize;
  private int kanjiColor;
  private int selectedColor;
  private Paint kanjiPaint;
  private Paint selectedPaint;
  
  private boolean horizontal;
  private float margin;
  private boolean needsSizing = true;
  
  private TextBlock characters;
  
  final class TouchHandler implements View.OnTouchListener
  {
    private long downTime;
    
    @Override
    public final boolean onTouch(View v, MotionEvent ev)
    {
      // Returning false when there is no block lets touches fall through to other handlers.
      if (characters == null)
        return false;
      
      switch (ev.getAction())
      {
      case MotionEvent.ACTION_DOWN:
        downTime = System.nanoTime();
        return true;
      case MotionEvent.ACTION_UP:
        // nanoTime is monotonic, so the difference is not affected by wall-clock changes.
        long diff = System.nanoTime() - downTime;
        if (diff < tapTimeoutNanos)
        {
          // each glyph occupies kanjiSize pixels along the layout axis
          int index;
          if (horizontal)
            index = (int) (ev.getX() / kanjiSize);
          else
            index = (int) (ev.getY() / kanjiSize);
          
          characters.selectedIndex = index;
          invalidate();
        }
        return true;
      default:
        return false;
      }
    }
  }
  
  public ManualSelectionView(Context context)
  {
    super(context);
    
    setupPaints();
  }
  
  public ManualSelectionView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    
    readAttributes(attrs, context);
  }
  
  public ManualSelectionView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    
    readAttributes(attrs, context);
  }
  
  /**
   * Paints capture size and colour at the moment of the call, so they match the attributes only
   * when this runs after readAttributes; the one-argument constructor leaves them at zero.
   */
  private void setupPaints()
  {
    kanjiPaint = new Paint();
    kanjiPaint.setTextSize(kanjiSize);
    kanjiPaint.setColor(kanjiColor);
    
    selectedPaint = new Paint();
    selectedPaint.setTextSize(kanjiSize);
    selectedPaint.setColor(selectedColor);
    
    characters = null;
    
    setOnTouchListener(new TouchHandler());
  }
  
  private void readAttributes(AttributeSet attrs, Context context)
  {
    Theme t = context.getTheme();
    TypedArray a = t.obtainStyledAttributes(
            attrs,
            AppResources.Styleables.kanjiViews,
            0, 0);
    
    try
    {
      kanjiSize = a.getDimension(AppResources.Styleables.kanjiViews_kanjiSize, 0);
      kanjiColor = a.getInt(AppResources.Styleables.kanjiViews_kanjiColor, 0);
      selectedColor = a.getInt(AppResources.Styleables.kanjiViews_selectedColor, 0);
      margin = a.getDimension(AppResources.Styleables.kanjiViews_margin, 0);
      horizontal = a.getBoolean(AppResources.Styleables.kanjiViews_horizontal, false);
    }
    finally
    {
      a.recycle();
    }
    
    setupPaints();
  }
  
  @Override
  public void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    
    if (characters == null)
      return;
    
    for (int i = 0; i < characters.glyphCount(); i++)
    {
      float x, y;
      if (horizontal)
      {
        x = i * kanjiSize;
        // drawText takes the baseline, so a row sits on the bottom edge, and in a column glyph i
        // ends at (i + 1) * kanjiSize, filling cell i.
        y = getHeight();
      }
      else
      {
        x = 0;
        y = (i + 1) * kanjiSize;
      }
      
      String text;
      Paint paint;
      if (i == characters.selectedIndex)
      {
        text = characters.getTextAt(i);
        paint = selectedPaint;
      }
      else
      {
        text = characters.getTextAt(i);
        paint = kanjiPaint;
      }
      
      canvas.drawText(text, x, y, paint);
    }
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // Size comes from the block rather than the measure specs, and is written into the layout
    // params too. For example, horizontal with 5 glyphs and kanjiSize 40 gives 200 by 40, and no
    // block gives 0 by 0.
    ViewGroup.LayoutParams layoutParams = getLayoutParams();
    
    if (characters != null)
    {
      if (horizontal)
      {
        layoutParams.width = (int) (kanjiSize * characters.glyphCount());
        layoutParams.height = (int) kanjiSize;
      }
      else
      {
        layoutParams.width = (int) kanjiSize;
        layoutParams.height = (int) (kanjiSize * characters.glyphCount());
      }
    }
    else
    {
      layoutParams.width = 0;
      layoutParams.height = 0;
    }
    
    setLayoutParams(layoutParams);
    // Clearing needsSizing stops onLayout from sizing the view again.
    needsSizing = false;
    
    setMeasuredDimension(layoutParams.width, layoutParams.height); 
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right,
          int bottom)
  {
    // Only reached when no measure pass has run yet; it reads glyphCount, so a block must already
    // be set.
    if (needsSizing)
    {
      ViewGroup.LayoutParams layoutParams = getLayoutParams();
      if (horizontal)
      {
        layoutParams.height = (int) kanjiSize;
        layoutParams.width = (int) (kanjiSize * characters.glyphCount());
      }
      else
      {
        layoutParams.width = (int) kanjiSize;
        layoutParams.height = (int) (kanjiSize * characters.glyphCount());
      }
      
      setLayoutParams(layoutParams);
      
      needsSizing = false;
    }
  }
  
  public void setCharacters(TextBlock characters)
  {
    this.characters = characters;
  }
}
