/*
 * Builds a row of buttons from a semicolon-separated attribute and keeps one of them marked
 * selected. A single click listener and setWhich share the button list and selectedIndex. The
 * first button starts selected. With exactly two buttons any click toggles, and with other counts
 * the clicked button takes the selection. The context-only constructor builds no buttons, so the
 * list stays null and only the index changes.
 */
package com.brivorio.misc;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

import unnamed.AppResources;

public class SwitchLayout extends LinearLayout
{
	private List<Button> buttons;
	private int selectedIndex;
	private float textSize;
	private View.OnClickListener clickListener;

	public SwitchLayout(Context context)
	{
		super(context);
	}

	public SwitchLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initFromAttributes(context, attrs);
	}

	public SwitchLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initFromAttributes(context, attrs);
	}

	private void initFromAttributes(Context context, AttributeSet attrs)
	{
		Resources res = context.getResources();

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AppResources.Styleables.switchLayout, 0, 0);

		// Starts at 0 to match the first button, which is created selected.
		selectedIndex = 0;

		clickListener = new OnClickListener()
		{
			@Override
			public final void onClick(View clicked)
			{
				if(buttons != null)
				{
					// With two options every click toggles; otherwise the clicked button becomes the selected one
					if(buttons.size() == 2)
					{
						buttons.get(selectedIndex).setSelected(false);
						// With indices 0 and 1, 1 - 0 gives 1 and 1 - 1 gives 0. The clicked
						// button is not checked, so clicking the already selected one also flips
						// the selection.
						selectedIndex = 1 - selectedIndex;
						buttons.get(selectedIndex).setSelected(true);
					}
					else for(int i = 0; i < buttons.size(); i++)
					{
						Button currentButton = buttons.get(i);

						if(currentButton == clicked)
						{
							currentButton.setSelected(true);
							selectedIndex = i;
						}
						else
						{
							currentButton.setSelected(false);
						}
					}

				}

				// postInvalidate asks for a redraw and may be called from any thread.
				SwitchLayout.this.postInvalidate();
			}
		};

		try
		{
			// The size is read in pixels; 0 when the attribute is absent.
			textSize = a.getDimensionPixelSize(AppResources.Styleables.switchLayout_textSize, 0);
			String optionsStr = a.getString(AppResources.Styleables.switchLayout_texts);
			if(optionsStr != null)
			{
				// For example "A;B;C" gives three buttons. String.split drops trailing empty
				// strings, so "A;B;" gives two.
				String[] options = optionsStr.split(";");
				buttons = new LinkedList<>();

				for(int i = 0; i < options.length; i++)
				{
					Button button = new Button(context);
					if(i == 0) button.setSelected(true);
					else button.setSelected(false);

					setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					button.setText(options[i]);
					button.setTextColor(res.getColorStateList(AppResources.Colors.switch_text_color_selector));
					button.setBackground(res.getDrawable(AppResources.Drawables.switch_background_selector));
					// The value is applied explicitly as pixels, the unit it was read in.
					button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					button.setOnClickListener(clickListener);

					addView(button);
					buttons.add(button);
				}
			}
			else
			{
				// Without a texts attribute, one selected placeholder button is created so the
				// list is never empty here.
				buttons = new LinkedList<>();
				Button button = new Button(context);
				button.setSelected(true);
				button.setText("Non");
				button.setTextColor(context.getResources().getColorStateList(AppResources.Colors.switch_text_color_selector));
				button.setBackground(context.getResources().getDrawable(AppResources.Drawables.switch_background_selector));
				// The one-argument setTextSize treats the value as scaled pixels, unlike the
				// explicit pixel unit in the branch above.
				button.setTextSize(textSize);
				button.setOnClickListener(clickListener);

				addView(button);
				buttons.add(button);
			}
		}
		finally
		{
			a.recycle();
		}
	}

	@Override
	public void removeAllViews()
	{
		// Listeners are detached first so that removed buttons no longer call back into this
		// layout.
		if(buttons != null) for(int i = 0; i < buttons.size(); i++)
		{
			buttons.get(i).setOnClickListener(null);
		}

		super.removeAllViews();
	}

	/**
	 * When buttons exist, which must be a valid index or get throws. Only the previously selected
	 * button is cleared, so the rest must already be unselected.
	 */
	public void setWhich(int which)
	{
		if(buttons != null)
		{
			buttons.get(selectedIndex).setSelected(false);
			buttons.get(which).setSelected(true);
		}
		selectedIndex = which;
		postInvalidate();
	}
}
