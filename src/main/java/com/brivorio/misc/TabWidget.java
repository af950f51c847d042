/*
 * Draws a text view on top of a tab-shaped background: a filled path, optionally outlined, whose
 * shape comes from theme attributes. readAttributes builds the paints once and clears the normal
 * background. onDraw rebuilds the path on each draw, fills it, strokes it when a border is set,
 * and then lets TextView draw the text on top.
 */
package com.brivorio.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

import unnamed.AppResources;

public class TabWidget extends TextView 
{
	/**
	 * Stroke width. The path is inset by half of it at the left and top so the whole stroke stays
	 * inside the view there.
	 */
	private float borderWidth;
	/**
	 * Left null when the border width is 0 or less, which turns the border off.
	 */
	Paint borderPaint = null;
	private Paint fillPaint;
	private float borderRadius;
	/**
	 * Fraction of the width where the flat top ends. For example, 0.7 on a 200 px view ends the
	 * top at x = 140 plus half the border.
	 */
	private float slopeStart;
	
	public TabWidget(Context context) 
	{
		super(context);
		
		readAttributes(context, null);
	}
	
	public TabWidget(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		readAttributes(context, attrs);
	}
	
	public TabWidget(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs)
	{
		context.getResources();
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AppResources.Styleables.TabWidget, 0, 0);
		
		try
		{
			borderWidth = a.getDimension(AppResources.Styleables.TabWidget_border_width, 0);	
			int borderColor = a.getColor(AppResources.Styleables.TabWidget_border_color, 0);
			
			if(borderWidth > 0)
			{
				borderPaint = new Paint();
				borderPaint.setStrokeWidth(borderWidth);
				borderPaint.setColor(borderColor);
				borderPaint.setStyle(Paint.Style.STROKE);
			}
			
			// The fill defaults to opaque white when the attribute is absent.
			int fillColor = a.getColor(AppResources.Styleables.TabWidget_fill_color, 0xFFFFFFFF);
			fillPaint = new Paint();

			fillPaint.setStrokeWidth(0);
			fillPaint.setColor(fillColor);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(fillColor);
			borderRadius = a.getDimension(AppResources.Styleables.TabWidget_border_radius, 0);
			slopeStart = a.getFloat(AppResources.Styleables.TabWidget_slope_start, 0);
		}
		finally
		{
			a.recycle();
		}

		// The background is cleared so only the drawn path shows behind the text.
		setBackground(null);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Tab outline: rounded top-left corner, flat top up to the slope start, then a slope down to the bottom-right
		Path path = new Path();
		
		path.moveTo(borderWidth / 2, getHeight());
		path.lineTo(borderWidth / 2, borderWidth / 2 + borderRadius);
		// The control point lies (1 - 1/√2)·r, about 0.293·r, in from both edges. That is the 45°
		// point on a circle of radius r centred at (r, r). With r = 10, the control point is about
		// 2.93 plus half the border on each axis.
		path.quadTo(borderWidth / 2 + (1 - 1 / (float) Math.sqrt(2)) * borderRadius, borderWidth / 2 + (1 - 1 / (float) Math.sqrt(2)) * borderRadius, 
				borderWidth / 2 + borderRadius, borderWidth / 2);
		path.lineTo(borderWidth / 2 + slopeStart * getWidth(), borderWidth / 2);
		// The last segment ends at the true bottom-right corner, not inset. The path is left open:
		// filling closes it along the bottom, while the stroke has no bottom line.
		path.lineTo(getWidth(), getHeight());

		canvas.drawPath(path, fillPaint);
		
		if(borderPaint != null) canvas.drawPath(path, borderPaint);

		// The text is drawn last so it stays above the fill and the border.
		super.onDraw(canvas);
	}
}
