/*
 * onCreateView inflates the share layout, lets the subclass bind its views, resets the shared flag
 * and fills in a saved user name. onResume then wires the three tag buttons and the post button,
 * whose confirmation dialog runs the subclass's confirm action. The network callbacks hide the
 * progress view and show either the check view or the post button again. shareTag is the state
 * shared by the tag clicks, getTagLabel and onResume.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivorio.activities.BrivorioActivity;

/**
 * Base for the wall share screen. It keeps the chosen share tag and switches the post button,
 * progress and check views on a response or error. Subclasses supply the views, the confirm action
 * and the completion step.
 */
public abstract class WallShareBaseFragment extends KeepScreenFragment implements Response.ErrorListener {
	/**
	 * Holds a ShareTag value; it outlives the view, so onResume can reselect it on a new one.
	 */
	protected int shareTag;
	/**
	 * Set to false in onCreateView; this class never sets it true, so subclasses own that step.
	 */
	protected boolean shared;

	private void setShareTag(int tag) {
		// The tag is stored even before a view exists, so onResume can apply it later. Exactly one
		// tag view ends up selected, the one matching tag; an unknown value selects none.
		shareTag = tag;
		View view = getView();
		if(view == null) return;
		try {
			ViewUtils.findViewOrThrow(view, R.id.wall_post_photo_tag_just_share)
					.setSelected(tag == ShareTag.JUST_SHARE);
		} catch(ViewNotFoundException e) { /* IGNORE */ }
		try {
			ViewUtils.findViewOrThrow(view, R.id.wall_post_photo_tag_need_help)
					.setSelected(tag == ShareTag.NEED_HELP);
		} catch(ViewNotFoundException e) { /* IGNORE */ }
		try {
			ViewUtils.findViewOrThrow(view, R.id.wall_post_photo_tag_none)
					.setSelected(tag == ShareTag.NONE);
		} catch(ViewNotFoundException e) { /* IGNORE */ }
	}

	/**
	 * Null whenever the fragment has no activity, so callers must allow a null context.
	 */
	public final Context getAppContext() {
		Activity activity = getActivity();
		if(activity != null) {
			return activity.getApplicationContext();
		} else {
			return null;
		}
	}

	/**
	 * getResources needs the fragment attached to an activity; called while detached, it throws.
	 */
	public final String getTagLabel() {
		switch(shareTag) {
		case ShareTag.JUST_SHARE:
			return getResources().getString(R.string.wall_post_photo_tag_just_share);
		case ShareTag.NEED_HELP:
			return getResources().getString(R.string.wall_post_photo_tag_need_help);
		case ShareTag.NONE:
			return getResources().getString(R.string.wall_post_photo_tag_none);
		default:
			// An unknown tag yields an empty label rather than null.
			return "";
		}
	}

	public static final class ShareTag {
		/**
		 * Only 1, 2 and 3 are known; any other value selects no tag view and gives an empty label.
		 */
		public static final int JUST_SHARE = 1, NEED_HELP = 2, NONE = 3;
	}

	public final String getFieldText(int fieldId) {
		try {
			EditText field =
							ViewUtils.findViewOrThrow(getView(), fieldId);
			// Only an empty string maps to null; whitespace such as "  " is returned as it is.
			String text = field.getText().toString();
			// An empty field is returned as null, the same as a missing field, so callers need
			// only a null check.
			return !text.isEmpty() ? text : null;
		} catch(ViewNotFoundException e) { /* fall through */ }
		return null;
	}

	protected abstract void bindViews(LayoutInflater inflater, View view);
	protected abstract void updateTagViews();
	protected abstract Runnable getConfirmAction();
	protected abstract void onShareComplete();

	/**
	 * Reads only the status code; e.g. a 201 reply is treated as a failure and shows the post
	 * button again.
	 */
	public final void handleShareResponse(NetworkResponse response) {
		View view = getView();
		ViewUtils.setVisibility(view, R.id.wall_share_progress, View.GONE);
		// Only status 200 counts as success. Any other status shows the post button again so the
		// user can retry.
		if(response.statusCode == 200) {
			ViewUtils.setVisibility(view, R.id.wall_post_photo_post_button, View.GONE);
			ViewUtils.setVisibility(view, R.id.wall_share_check, View.VISIBLE);
			onShareComplete();
		} else {
			ViewUtils.setVisibility(view, R.id.wall_post_photo_post_button, View.VISIBLE);
			ViewUtils.setVisibility(view, R.id.wall_share_check, View.GONE);
		}
	}

	/**
	 * Leaves the same views as a non-200 response, but onShareComplete is not called.
	 */
	@Override public final void onErrorResponse(VolleyError error) {
		View view = getView();
		ViewUtils.setVisibility(view, R.id.wall_share_progress, View.GONE);
		ViewUtils.setVisibility(view, R.id.wall_post_photo_post_button, View.VISIBLE);
		ViewUtils.setVisibility(view, R.id.wall_share_check, View.GONE);
	}

	@Override public View onCreateView(LayoutInflater inflater,
	                                   ViewGroup container,
	                                   Bundle savedInstanceState)
	{
		// Not attached to the container here; the fragment machinery adds the returned view.
		View view = inflater.inflate(R.layout.wall_share, container, false);
		bindViews(inflater, view);
		// Each new view starts unshared, with NEED_HELP selected.
		shared = false;

		// getView() is still null until onCreateView returns, so setShareTag here only stores
		// NEED_HELP, and onResume selects it.
		updateTagViews();
		setShareTag(ShareTag.NEED_HELP);

		// An empty or missing saved name leaves the field as the layout defines it.
		String username = WallApi.getSavedUsername(getAppContext());
		if(username != null && !username.isEmpty()) {
			ViewUtils.setText(view, R.id.wall_post_photo_user_name, username);
		}

		return view;
	}

	@Override public void onResume() {
		updateTagViews();

		View view = getView();
		// Listeners are installed on every resume, so a recreated view gets them too.
		ViewUtils.setOnClick(view, R.id.wall_post_photo_tag_just_share,
				new View.OnClickListener() {; @Override
					public void onClick(View view) {
						setShareTag(ShareTag.JUST_SHARE);
					}
				});
		ViewUtils.setOnClick(view, R.id.wall_post_photo_tag_need_help,
				new View.OnClickListener() {; @Override
					public void onClick(View view) {
						setShareTag(ShareTag.NEED_HELP);
					}
				});
		ViewUtils.setOnClick(view, R.id.wall_post_photo_tag_none,
				new View.OnClickListener() {; @Override
					public void onClick(View view) {
						setShareTag(ShareTag.NONE);
					}
				});
		ViewUtils.setOnClick(getView(), R.id.wall_post_photo_post_button,
				new View.OnClickListener() {; @Override
					public void onClick(View view) {
						// Assumes a BrivorioActivity host; getConfirmAction is asked for its
						// Runnable on each click, as the dialog is built.
						BrivorioActivity activity = (BrivorioActivity) getActivity();
						activity.showChoice(
								R.string.post_photo_confirmation_title,
								R.string.post_photo_confirmation_message,
								activity.createButton(R.string.yes, getConfirmAction()),
								activity.createButton(R.string.cancel, new Runnable() {
									// Cancel only closes the dialog, so its action is empty.
									@Override public void run() {
									}
								}));
					}
				});

		// The stored tag is applied to the current views after the click listeners are in place.
		setShareTag(shareTag);
		super.onResume();
	}

	/**
	 * A non-empty name is saved and returned. The result is null when the field is empty or
	 * missing.
	 */
	public final String saveUserName() {
		// Uses getFieldText, so a whitespace-only name counts as non-empty and is saved too.
		String username = getFieldText(R.id.wall_post_photo_user_name);
		if(username != null && !username.isEmpty()) {
			WallApi.saveUsername(getAppContext(), username);
		}
		return username;
	}
}
