/*
 * A wall comment model built on PictureModel, which supplies the shared fields and the server
 * actions. This class adds the id, the text and the uploader flag, and sends actions to the
 * "/comment/" path. A comment can be built from server JSON, from a Bundle written by
 * writeToBundle, or locally before upload. Bundles chain comments through a nested "next" bundle.
 * Editing is the one action done here: a dialog collects the text, WallApi.editComment sends it,
 * and the server's result code picks success or an error message.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.brivorio.activities.Brivorio_main;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment (answer) on a wall picture: its text, and whether the uploader wrote it. Like, edit,
 * delete and report go through PictureModel with the "/comment/" path.
 */
public final class Comment extends PictureModel
{
	public final int commentId;
	/**
	 * Not final, because onEdit replaces it after a successful edit.
	 */
	public String comment;
	public final boolean fromUploader;

	public Comment(final JSONObject json) throws JSONException
	{
		super(json);
		commentId = json.getInt("commentId");
		comment = json.getString("comment");
		// If the key is absent from the JSON, the comment counts as not from the uploader.
		fromUploader = json.optBoolean("fromUploader", false);
	}

	Comment(final Bundle bundle)
	{
		super(bundle);
		commentId = bundle.getInt("commentId");
		comment = bundle.getString("comment");
		fromUploader = bundle.getBoolean("fromUploader");
	}

	/**
	 * A comment written here and shown before the server has it. Its id 0 is no server id and
	 * not the -1 of "no accepted answer".
	 */
	public Comment(final String userName, final String text)
	{
		super(userName);
		commentId = 0;
		comment = text;
		fromUploader = false;
	}

	/**
	 * Reads the chain written by toBundleChain; a null bundle gives an empty list.
	 */
	public static List<Comment> parseBundleChain(Bundle bundle)
	{
		final List<Comment> comments = new LinkedList<Comment>();
		// Stops at null or at a bundle without a commentId. For example, A holding a commentId and
		// next B, with B holding a commentId and no next, gives [A, B].
		while(bundle != null && bundle.containsKey("commentId")) {
			comments.add(new Comment(bundle));
			bundle = bundle.getBundle("next");
		}
		return comments;
	}

	@Override
	protected int getItemId()
	{
		return commentId;
	}

	@Override
	protected String getPathPrefix()
	{
		return "/comment/";
	}

	@Override
	protected void writeToBundle(final Bundle bundle)
	{
		super.writeToBundle(bundle);
		bundle.putInt("commentId", commentId);
		bundle.putString("comment", comment);
		bundle.putBoolean("fromUploader", fromUploader);
	}

	@Override
	protected int getContentResId()
	{
		return R.string.wall_comment_type;
	}

	/**
	 * Asks for the new text and sends it; on success the text is replaced and callback redraws.
	 */
	@Override
	protected void onEdit(final Brivorio_main activity, final Callback callback)
	{
		final EditText input = new EditText(activity);
		// The field starts with the current text.
		input.setText(comment);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.wall_edit_comment_title)
				.setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						final String newText = input.getText().toString();
						WallApi.editComment(activity, newText, Comment.this, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(final JSONObject json) {
								int message = R.string.edit_error_unknown;
								// Result codes: above 0 is success, -1 and -2 are named errors,
								// and anything else, including a missing result read as 0, gives
								// the unknown-error message.
								final int result = json.optInt("result", 0);
								if(result > 0) {
									comment = newText;
									// The new text is stored only after the server reports
									// success, and then no message is shown.
									callback.onModelChanged();
									return;
								} else if(result == -1) {
									message = R.string.edit_error_no_id;
								} else if(result == -2) {
									message = R.string.edit_error_wrong_user;
								}
								// The message is formatted with this model's content type name,
								// taken from getContentResId.
								activity.showTextMessage(activity.getString(R.string.message_edit_error_title),
										activity.getString(message, activity.getString(getContentResId())));
							}
						});
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * Marks the row of the accepted answer; the accept button stays hidden unless the owner's
	 * code shows it.
	 */
	public void updateAcceptedView(final View view, final int acceptedAnswerId, final String acceptedTime)
	{
		// Background 0 removes any earlier green, so a reused row loses an old mark. A local
		// comment's id 0 never equals the -1 of no accepted answer.
		view.setBackgroundResource(commentId == acceptedAnswerId ? android.R.color.holo_green_light : 0);
		// The accept button container is hidden on every call here.
		ViewUtils.setVisibility(view, R.id.accept_button_container, View.GONE);
	}
}
