/*
 * Maps mode ids, which start at 1, to bottom-bar positions in a table sized to the number of
 * modes. A mode not set in the static block keeps Java's default of 0.
 */
package com.brivorio.activities;

import unnamed.BaseFragment;

/**
 * Maps a page type (index pageType - 1) to the bottom-bar button it highlights: 1 camera,
 * 2 gallery, 3 analyser, 4 dictionary, 5 wall, 0 none.
 */
public final class PageTypeButtonMap
{
	public static final int[] pageTypeSwitchMap = new int[BaseFragment.ModeId.values().length];

	static
	{
		pageTypeSwitchMap[BaseFragment.ModeId.CAMERA - 1] = 1;
		pageTypeSwitchMap[BaseFragment.ModeId.GALLERY - 1] = 2;
		pageTypeSwitchMap[BaseFragment.ModeId.ANALYSER - 1] = 3;
		pageTypeSwitchMap[BaseFragment.ModeId.DICTIONARY - 1] = 4;
		pageTypeSwitchMap[BaseFragment.ModeId.WALL - 1] = 5;
	}
}
