/*
 * Abstract base for wall items, holding the author, creation and update times as ISO strings, and
 * the like state. JSON and Bundle input both go through one private constructor, and writeToBundle
 * writes back the same keys the Bundle constructor reads. bindLikeButton and bindActions connect
 * views to WallApi requests and dialog listeners, and updateLikeViews redraws the like count and
 * state after a reply. Subclasses supply the item id, the URL path prefix, the content string
 * resource and the edit behaviour.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.brivorio.activities.Brivorio_main;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PictureModel
{
	private final String createdAt;
	/**
	 * likeCount and liked are public and mutable because the like reply overwrites them in place.
	 */
	public int likeCount;
	public boolean liked;
	private final String userName;
	private final int userId;
	protected String updatedAt;
	/**
	 * Decides which action controls bindActions shows: delete and edit for the user's own items,
	 * report for everyone else's.
	 */
	public final boolean fromUser;
	
	public static final class WallException extends Exception {}
	
	/**
	 * Restores a model from a bundle written by writeToBundle. Missing int keys read as 0 and
	 * missing booleans as false, so an absent userId becomes 0, not the -1 used for new items.
	 */
	PictureModel(final Bundle savedInstanceState)
	{
		this(savedInstanceState.getString("created"),
				savedInstanceState.getBoolean("liked"),
				savedInstanceState.getInt("likes"),
				savedInstanceState.getString("userName"),
				savedInstanceState.getInt("userId"),
				savedInstanceState.getBoolean("fromUser"),
				savedInstanceState.getString("updatedAt"));
	}
	
	/**
	 * Creates a new local item stamped with the current time, with no likes, user id -1, not
	 * marked as the user's own, and no update time.
	 */
	PictureModel(final String username)
	{
		this(IsoDates.formatIso(new Date()), false, 0, username, -1, false, null);
	}
	
	private PictureModel(final String created,
						 final boolean liked,
						 final int likes,
						 final String userName,
						 final int userId,
						 final boolean fromUser,
						 final String updatedAt)
	{
		this.createdAt = created;
		this.likeCount = likes;
		this.liked = liked;
		this.userName = userName;
		this.userId = userId;
		this.updatedAt = updatedAt;
		this.fromUser = fromUser;
	}
	
	/**
	 * Parses the server form. created, liked, likes, userName and userId are required and throw
	 * JSONException when absent; fromUser and updatedAt fall back to false and null.
	 */
	PictureModel(final JSONObject json) throws JSONException
	{
		this(json.getString("created"),
				json.getBoolean("liked"),
				json.getInt("likes"),
				json.getString("userName"),
				json.getInt("userId"),
				parseFromUser(json),
				parseUpdatedAt(json));
	}
	
	/**
	 * Encodes an optional reply followed by a list of models as a chain of bundles linked under
	 * "next". The outer bundle holds the reply, if any, and the first picture sits in its "next".
	 * For example, reply R with pictures A and B gives R -> A -> B -> null; with no reply, the
	 * outer bundle holds A directly.
	 */
	public static Bundle toBundleChain(final List<? extends PictureModel> pictures, final PictureModel reply)
	{
		final Bundle bundle = new Bundle();
		Bundle innerBundle = bundle;
		if(reply != null) {
			reply.writeToBundle(innerBundle);
			innerBundle = new Bundle();
			bundle.putBundle("next", innerBundle);
		}
		if(pictures != null) {
			// With a reply but an empty or null list, the reply's "next" stays an empty bundle
			// rather than null, so readers must accept an empty tail.
			if(pictures.isEmpty()) return bundle;
			final Iterator<? extends PictureModel> iterator = 
					pictures.listIterator();
			boolean hasNext = iterator.hasNext();
			while(hasNext) {
				iterator.next().writeToBundle(innerBundle);
				hasNext = iterator.hasNext();
				final Bundle nextBundle;
				if(hasNext) {
					nextBundle = new Bundle();
				}
				else {
					nextBundle = null;
				}
				// The last element stores null under "next", which marks the end of the chain.
				innerBundle.putBundle("next", nextBundle);
				innerBundle = nextBundle;
			}
		}
		return bundle;
	}
	
	/**
	 * Gets a user-facing string for date/time 
	 */
	public static String formatRelativeTime(final Date createdAt) {
		// A date later than now is replaced by a moment 10 ms in the past, so the label always
		// describes a past time.
		final CharSequence relativeTimeSpanString;
		if(createdAt.after(new Date())) {
			relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(System.currentTimeMillis() - 10);
		}
		else {
			relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(createdAt.getTime());
		}
		return (String) relativeTimeSpanString;
	}

	/**
	 * Returns null when updatedAt is absent or cannot be read as a string, so unedited items carry
	 * no update time.
	 */
	protected static String parseUpdatedAt(final JSONObject json)
	{
		try
		{
			return json.getString("updatedAt");
		}
		catch(final JSONException doNotCare)
		{
			return null;
		}
	}
	
	/**
	 * Both null input and IsoDates failures become a ParseException at offset 0, giving callers a
	 * single exception type.
	 */
	protected static Date parseDate(final String createdAt) throws ParseException
	{
		if(createdAt == null) throw new ParseException("Cannot parse null String", 0);
		try
		{
			return IsoDates.parseIso(createdAt);
		}
		catch (final IsoDates.DateParseException e)
		{
			String.format("Wrong date format for \"%s\"", createdAt);
			throw new ParseException("Cannot parse", 0);
		}
	}
	
	private static boolean parseFromUser(final JSONObject json)
	{
		
		try
		{
			return json.getBoolean("fromUser");
		}
		catch(final JSONException doNotCare)
		{
			return false;
		}
	}

	/**
	 * Server id of the item; it is used in request paths and is the only basis of equals.
	 */
	protected abstract int getItemId();

	public final Bundle toBundle()
	{
		final Bundle bundle = new Bundle();
		writeToBundle(bundle);
		return bundle;
	}

	/**
	 * Appended directly between baseUrl and the item id, so it carries its own slashes; for
	 * example, a prefix of "/picture/" and id 7 give baseUrl + "/picture/7/reactions".
	 */
	protected abstract String getPathPrefix();

	/**
	 * Passed through to onEdit; the subclass's onEdit decides when onModelChanged fires.
	 */
	public static interface Callback {
		public void onModelChanged();
	}

	/**
	 * Bind the like button. The model will be updated with new values and
	 * updateLikeViews will be called
	 * 
	 * @param group group which contains the like button
	 */
	public final void bindLikeButton(final Activity activity, final ViewGroup group) {
		// Each tap sends the opposite of the current liked flag. The reply's "total" and "like"
		// fields overwrite the model independently, so a reply missing one keeps the old value for
		// it, and the views are redrawn either way.
		final View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public final void onClick(final View view) {
				WallApi.likeItem(activity,
						PictureModel.this,
						new Response.Listener() {

							@Override
							public final void onResponse(final Object response) {
								final JSONObject json = (JSONObject) response;
								try {
									likeCount = json.getInt("total");
								}
								catch (final JSONException doNotCareButSerious) {
								}
								try {
									liked = json.getBoolean("like");
								}
								catch (final JSONException doNotCareButSerious) {
								}
								updateLikeViews(group);
							}
						});
			}
		};
		// Only the icon gets the listener; the count view is redrawn but is not clickable.
		ViewUtils.setOnClick(group, AppResources.Ids.wall_like_icon, listener);
	}

	/**
	 * These keys must match the ones the Bundle constructor reads; overrides should call this so
	 * they stay present.
	 */
	protected void writeToBundle(final Bundle bundle) {
		bundle.putString("created", createdAt);
		bundle.putString("userName", userName);
		bundle.putInt("userId", userId);
		bundle.putInt("likes", likeCount);
		bundle.putBoolean("liked", liked);
		bundle.putBoolean("fromUser", fromUser);
		bundle.putString("updatedAt", updatedAt);
	}

	/**
	 * Sets counter displaying like count, sets selection state of like button
	 */
	public final void updateLikeViews(final ViewGroup group) {
		ViewUtils.setText(group, AppResources.Ids.wall_like_number, Integer.toString(likeCount));
		ViewUtils.setSelected(group, AppResources.Ids.wall_like_icon, liked);
	}

	public final void bindActions(final Brivorio_main brivorio_main,
			final View view,
			final Response.Listener<JSONObject> onAction,
			final Callback callback) {
		// Both branches set visibility explicitly, so a view reused for a different item does not
		// keep the previous item's controls.
		if(fromUser) {
			ViewUtils.setVisibility(view, AppResources.Ids.wall_from_user, View.VISIBLE);
			ViewUtils.setVisibility(view, AppResources.Ids.wall_list_right_panel_report, View.GONE);
			ViewUtils.setOnClick(view, AppResources.Ids.wall_list_right_panel_delete, new WallDeleteClickListener(this,
					brivorio_main,
					onAction));
			ViewUtils.setOnClick(view, AppResources.Ids.wall_list_right_panel_edit, new EditClickListener(this,
					brivorio_main,
					callback));
		} else {
			ViewUtils.setVisibility(view, AppResources.Ids.wall_from_user, View.GONE);
			ViewUtils.setVisibility(view, AppResources.Ids.wall_list_right_panel_report, View.VISIBLE);
			ViewUtils.setOnClick(view, AppResources.Ids.wall_list_right_panel_report, new ReportClickListener(this,
					brivorio_main,
					onAction));
		}
	}

	protected abstract void onEdit(final Brivorio_main brivorio_main, final Callback callback);

	protected abstract int getContentResId();

	/**
	 * Unlike getCreatedAtText, a missing or malformed update time throws ParseException to the
	 * caller instead of returning an empty string.
	 */
	public final String getUpdatedAtText() throws ParseException {
		final Date updatedDate;
		updatedDate = parseDate(updatedAt);
		return formatRelativeTime(updatedDate);
	}

	/**
	 * Builds the header, e.g. 2 hours ago
	 */
	public final String getCreatedAtText() {
		final Date createdAt;
		try {
			// A null or malformed creation time falls to the catch and gives an empty header.
			createdAt = parseDate(this.createdAt);
			return formatRelativeTime(createdAt);
		}
		catch (final ParseException e) {
			return "";
		}
	}

	public final String getDisplayName() {
		// Null, empty or whitespace-only names are shown as "Guest".
		if(userName == null || userName.trim().isEmpty()) {
			return "Guest";
		}
		else {
			return userName;
		}
	}

	/**
	 * Two models are equal when both are PictureModel and share an item id, even when they are
	 * different subclasses.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PictureModel)) return false;
		else return ((PictureModel) o).getItemId() == this.getItemId();
	}
}
