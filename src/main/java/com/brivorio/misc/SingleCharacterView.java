/*
 * Draws a string as a colored overlay and sizes the view as a square whose side is the text's
 * measured width. setText measures the text with the current paint and writes that square into the
 * layout params. onDraw then draws the text at that size, with its baseline at the same distance
 * from the top. The overlay color follows the drawable state, and nothing is drawn without a color
 * list from attributes, so the context-only constructor gives a view that never draws.
 */
package com.brivorio.misc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import unnamed.AppResources;

public class SingleCharacterView extends View
{
	private Paint paint;
	private String text = "";
	private ColorStateList overlayColor;
	private int textWidth;

	public SingleCharacterView(Context context)
	{
		super(context);
		initPaint();
	}

	public SingleCharacterView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(attrs, context);
	}

	public SingleCharacterView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		readAttributes(attrs, context);
	}

	private void initPaint()
	{
		paint = new Paint();
	}

	private void readAttributes(AttributeSet attrs, Context context)
	{
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AppResources.Styleables.kanjiViews, 0, 0);

		try
		{
			overlayColor = a.getColorStateList(AppResources.Styleables.kanjiViews_overlay_state_color);
		}
		finally
		{
			a.recycle();
		}

		initPaint();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if(overlayColor == null) return;

		canvas.drawColor(Color.TRANSPARENT);

		int[] state = getDrawableState();
		// 0xFFEF3340 is used when the color list has no entry matching the current state.
		paint.setColor(overlayColor.getColorForState(state, 0xFFEF3340));
		// The paint's text size is overwritten with the measured width, so a later setText
		// measures at this size unless setSize is called first.
		paint.setTextSize(textWidth);

		canvas.drawText(text, 0, textWidth, paint);
	}

	public void setSize(int size)
	{
		paint.setTextSize(size);
	}

	public void setText(String val)
	{
		text = val;

		// The width depends on the paint's size at this moment, so setSize must come before
		// setText for the size to take effect.
		textWidth = (int)paint.measureText(val);

		// The view must already have layout params, from inflation or addView, because they are
		// changed in place here.
		ViewGroup.LayoutParams params = getLayoutParams();

		params.height = textWidth;
		params.width = textWidth;

		setLayoutParams(params);
	}
}
