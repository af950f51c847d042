/*
 * Tints the button's image with the color its color list gives for the current drawable state.
 * SRC_IN keeps the image's shape and replaces its colors. The tint is set once after the
 * attributes are read and again on each drawable state change.
 */
package com.brivorio.misc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;

import unnamed.AppResources;

public class TintImageButton extends AppCompatImageButton 
{
	ColorStateList tintList;
	
	public TintImageButton(Context context) 
	{
		super(context);
		// A single transparent entry matches every state, so SRC_IN tinting leaves the image fully
		// transparent.
		tintList = new ColorStateList(new int[][] { View.EMPTY_STATE_SET }, new int[] { Color.TRANSPARENT });
	}
	
	public TintImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readTintAttributes(attrs);
	}

	public TintImageButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		readTintAttributes(attrs);
	}
	
	private void readTintAttributes(AttributeSet attrs)
	{
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, AppResources.Styleables.tintImageButton, 0, 0);
		
		try
		{
			tintList = a.getColorStateList(AppResources.Styleables.tintImageButton_colorList);
		}
		finally
		{
			a.recycle();
		}
		
		// The initial tint uses the selected-state color. Without a color list the image is not tinted.
		if (tintList != null)
			setColorFilter(tintList.getColorForState(SELECTED_STATE_SET, 0), PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void drawableStateChanged() 
	{
		super.drawableStateChanged();
		// Without a color list the existing filter is left unchanged.
		if (tintList == null) return;
		
		// 0, fully transparent, is used when no entry matches the current state.
		setColorFilter(tintList.getColorForState(getDrawableState(), 0), PorterDuff.Mode.SRC_IN);
		invalidate();
	}
}
