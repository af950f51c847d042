/*
 * Click listener that passes a tap on the edit control to the model's own onEdit, along with the
 * main activity and the callback to notify when the model changes.
 */
package unnamed;

import android.view.View;

import com.brivorio.activities.Brivorio_main;

final class EditClickListener implements View.OnClickListener {
    final PictureModel model;
	final Brivorio_main activity;
	final PictureModel.Callback callback;

	EditClickListener(final PictureModel model, final Brivorio_main brivorio_main, final PictureModel.Callback callback) {
		this.model = model;
		this.activity = brivorio_main;
		this.callback = callback;
	}

	@Override
	public final void onClick(final View view) {
		model.onEdit(activity, callback);
	}
}
