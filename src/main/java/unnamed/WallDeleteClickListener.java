/*
 * Turns a click into a delete confirmation. The dialog's title and message come from resources,
 * with the model's own content label put into the message. Its two buttons wrap DeleteRunnable,
 * which is given the model, activity and callback, and CancelRunnable. Nothing is deleted until
 * the user picks the delete button.
 */
package unnamed;

import android.content.res.Resources;
import android.view.View;

import com.android.volley.Response;
import com.brivorio.activities.BrivorioActivity;
import com.brivorio.activities.Brivorio_main;

final class WallDeleteClickListener implements View.OnClickListener {
    final PictureModel model;
	final Brivorio_main activity;
	final Response.Listener listener;

	WallDeleteClickListener(final PictureModel model,
			final Brivorio_main brivorio_main,
			final Response.Listener onDelete) {
		this.model = model;
		this.activity = brivorio_main;
		this.listener = onDelete;
	}

	@Override
	public final void onClick(final View view) {
		final BrivorioActivity.DialogButton yesButton = activity.createButton(AppResources.Strings.delete, new DeleteRunnable(model,
				activity,
				listener));
		final BrivorioActivity.DialogButton noButton = activity.createButton(AppResources.Strings.cancel, new CancelRunnable(model));
		final Resources resources = activity.getResources();
		// Nested getString: the content label is resolved first and passed as the message's format
		// argument.
		activity.showTextChoice(resources.getString(AppResources.Strings.wall_delete_title),
				resources.getString(AppResources.Strings.wall_delete_message,
						resources.getString(model.getContentResId())),
				yesButton,
				noButton);
	}
}
