/*
 * Confirmed report action that hands the activity, the model and the response listener to the data
 * fragment's comment sender. If the data fragment is unavailable, the report is dropped without
 * any message.
 */
package unnamed;

import com.android.volley.Response;
import com.brivorio.activities.Brivorio_main;

final class ReportRunnable implements Runnable {
    final PictureModel model;
	final Brivorio_main activity;
	final Response.Listener listener;

	ReportRunnable(final PictureModel model,
			final Brivorio_main brivorio_main,
			final Response.Listener onReport) {
		this.model = model;
		this.activity = brivorio_main;
		this.listener = onReport;
	}

	@Override
	public final void run() {
		try
		{
			activity.getDataFragment().getCommentSender().send(activity, model, listener);
		}
		catch(final DataFragmentProvider.DataFragmentException ignore)
		{
		}
	}
}
