/*
 * Click listener for the report control that asks for confirmation before reporting. It shows a
 * two-button choice on the main activity. The confirm button runs a ReportRunnable carrying the
 * model and the caller's listener, and the cancel button runs a ReportCancelRunnable.
 */
package unnamed;

import android.content.res.Resources;
import android.view.View;

import com.android.volley.Response;
import com.brivorio.activities.BrivorioActivity;
import com.brivorio.activities.Brivorio_main;

final class ReportClickListener implements View.OnClickListener {
    final PictureModel model;
	final Brivorio_main activity;
	final Response.Listener listener;

	ReportClickListener(final PictureModel model,
			final Brivorio_main brivorio_main,
			final Response.Listener onReport) {
		this.model = model;
		this.activity = brivorio_main;
		this.listener = onReport;
	}

	@Override
	public final void onClick(final View view) {
		final BrivorioActivity.DialogButton yesButton = activity.createButton(AppResources.Strings.report_popup_ok,
				new ReportRunnable(model, activity, listener));
		final BrivorioActivity.DialogButton noButton = activity.createButton(AppResources.Strings.cancel, new ReportCancelRunnable(model));
		final Resources resources = activity.getResources();
		// The message is formatted with the item's content-type string, the same resource the
		// delete error messages use.
		activity.showTextChoice(resources.getString(AppResources.Strings.report_image_title),
				resources.getString(AppResources.Strings.report_image_message,
						resources.getString(model.getContentResId())),
				yesButton,
				noButton);
	}
}
