/*
 * Runnable that asks the server to delete a wall item and routes the JSON reply. A positive
 * "result" goes to the caller's listener. Anything else shows an error message, with the message
 * string chosen by the result code.
 */
package unnamed;

import com.android.volley.Response;
import com.brivorio.activities.Brivorio_main;

import org.json.JSONException;
import org.json.JSONObject;

final class DeleteRunnable implements Runnable {
    final PictureModel model;
	final Brivorio_main activity;
	final Response.Listener listener;

	DeleteRunnable(final PictureModel model,
			final Brivorio_main brivorio_main,
			final Response.Listener onDelete) {
		this.model = model;
		this.activity = brivorio_main;
		this.listener = onDelete;
	}

	@Override
	public final void run() {
		WallApi.deleteItem(activity.getApplicationContext(),
				model,
				new Response.Listener() {

					@Override
					public final void onResponse(final Object response) {
						final JSONObject json = (JSONObject) response;
						int errorText;
						try {
							// A missing or non-integer result goes to the catch and is shown as an
							// unknown error. -1 and -2 get their own messages, and 0 or any other
							// value falls to the generic one.
							final int result = json.getInt("result");
							if(result > 0) {
								listener.onResponse(json);
								return;
							}
							if(result == -1) errorText = AppResources.Strings.delete_error_no_id;
							else if(result == -2) errorText = AppResources.Strings.delete_error_wrong_user;
							else errorText = AppResources.Strings.delete_error_unknown;
						} catch(final JSONException ignore) {
							errorText = AppResources.Strings.delete_error_unknown;
						}
						// The error text is formatted with the item's content-type name, read from
						// its content string resource.
						activity.showTextMessage(activity.getString(AppResources.Strings.delete_error_title),
								activity.getString(errorText,
										activity.getString(model.getContentResId())));
					}
				});
	}
}
