package unnamed;

import com.brivorio.activities.Brivorio_main;

final class ReportRunnable implements Runnable {
    final PictureModel model;
	final Brivorio_main activity;
	final Response.JsonResponseListener listener;

	ReportRunnable(final PictureModel model,
			final Brivorio_main brivorio_main,
			final Response.JsonResponseListener onReport) {
		this.model = model;
		this.activity = brivorio_main;
		this.listener = onReport;
	}

	@Override
	public final void run() {
		try
		{
			activity.getDataFragment().getReporter().report(activity, model, listener);
		}
		catch(final DataFragment.DataFragmentException ignore)
		{
		}
	}
}
