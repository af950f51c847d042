/*
 * Fills in the translate screen's hooks: its content is the fragment container, each result id
 * becomes a dictionary entry, and finishing opens the main activity with a marker extra.
 */
package com.brivorio.hanyou;

import android.content.Intent;
import android.view.View;

import com.brivorio.activities.TranslateActivity;

import unnamed.DictionaryEntry;
import unnamed.EntryRecord;
import unnamed.ResultElement;

public class HanyouTranslateActivity extends TranslateActivity
{
	@Override
	protected final View getContentView()
	{
		return findViewById(R.id.fragment_container);
	}

	@Override
	public final ResultElement getResultElement(String id)
	{
		// The same id fills all three record fields, and no second argument is given.
		return new DictionaryEntry(new EntryRecord(id, id, id), null);
	}

	@Override
	public final void onFinished()
	{
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("from_translate", 1);
		startActivity(intent);
	}
}
