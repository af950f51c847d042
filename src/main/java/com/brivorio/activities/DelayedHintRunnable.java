/*
 * Runs showAndRemember for the stored hint on the stored activity, so the hint is queued and
 * marked as shown only when the runnable runs.
 */
package com.brivorio.activities;

import unnamed.HintItem;

/**
 * Shows a hint later (posted by MessageFragment when the hint asks for a delay).
 */
public final class DelayedHintRunnable implements Runnable
{
	final BrivorioActivity activity;
	final HintItem hint;

	public DelayedHintRunnable(BrivorioActivity activity, HintItem hint)
	{
		this.activity = activity;
		this.hint = hint;
	}

	@Override
	public final void run()
	{
		activity.showAndRemember(hint);
	}
}
