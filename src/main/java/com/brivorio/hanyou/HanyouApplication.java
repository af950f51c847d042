/*
 * Supplies the app-specific pieces the base application asks for: a Chinese database page as the
 * data fragment, the language-info singleton as the app container, and URL handling that opens the
 * translate screen instead of a browser.
 */
package com.brivorio.hanyou;

import android.app.Activity;
import android.content.Intent;

import com.brivorio.activities.BaseApplication;

import unnamed.BaseFragment;
import unnamed.ChineseDatabasesPage;
import unnamed.HanyouLanguageInfo;
import unnamed.Labeled;

public class HanyouApplication extends BaseApplication
{
    @Override
    public final BaseFragment getDataFragment()
    {
        return new ChineseDatabasesPage();
    }

    @Override
    public final Labeled getAppContainer()
    {
        return HanyouLanguageInfo.getInstance();
    }

	@Override
	public final void openUrl(Activity activity, String url)
	{
		Intent translateIntent = new Intent(activity, HanyouTranslateActivity.class);
		// The URL is passed as the standard text extra, not as intent data.
		translateIntent.putExtra(Intent.EXTRA_TEXT, url);
		activity.startActivity(translateIntent);
	}
}
