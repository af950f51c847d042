/*
 * Configures the main screen for this app with fixed answers: no wordlists and no database
 * entries, a dictionary that ignores a set of brackets, punctuation and other characters, the
 * ad-free check as the license, the list name "1", and the feature flag always off.
 */
package com.brivorio.hanyou;

import com.brivorio.activities.Brivorio_main;

import java.util.Collections;
import java.util.List;

import unnamed.AdFreeCheck;
import unnamed.Dictionary;
import unnamed.EntitlementCheck;
import unnamed.NullTextSpan;
import unnamed.TextSpan;

public class MainActivity extends Brivorio_main
{
	@Override
	public final void onLoadComplete() {}

	@Override
	public final List<TextSpan> getWordlistInfos()
	{
		return Collections.emptyList();
	}

    @Override
	public final Dictionary getDictionary()
    {
		return new Dictionary()
		{
			@Override
			public final String getIgnoredCharacters()
			{
				// Each character of this string is ignored on its own; both full-width and
				// half-width brackets and question marks are listed.
				return "!()（）[]「」{}ト卜ドと。oO0?？［］";
			}
		};
    }

	@Override
	public final EntitlementCheck getLicense()
	{
		return AdFreeCheck.getInstance();
	}

	@Override
	public final List<NullTextSpan> getDatabaseEntries()
	{
		return Collections.emptyList();
	}

	@Override
	public final String getListName()
	{
		return "1";
	}

	@Override
	public final boolean isFeatureUnlocked()
	{
		return false;
	}
}
