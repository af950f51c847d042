/*
 * Static client for the wall server. Every URL starts with the mutable baseUrl, which
 * fetchServerHost may replace from a remotely fetched config, so calls made before that reply
 * arrives use the default host. Most writes go through sendRequest, which attaches a per-install
 * token created once and stored in default shared preferences. Replies reach caller listeners only
 * on success, because every error listener here discards the error. All requests are submitted
 * through HttpClientProvider.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.brivorio.activities.Brivorio_main;
import com.brivorio.fragment.WallShareFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallApi
{
	/**
	 * Public and non-final so fetchServerHost can swap hosts. It has no trailing slash, so every
	 * path appended to it begins with one.
	 */
	public static String baseUrl = "http://api.example";
	private static String wallToken;
	/**
	 * Set only after a non-empty config reply, which stops fetchServerHost from fetching again.
	 */
	private static boolean hostLoaded = false;

	public static String getWallToken(final Context context)
	{
		// Double-checked lazy load. The first caller reads "wallToken" from preferences, or
		// generates a random UUID and saves it, so the same token is reused across launches. Later
		// calls return the cached value without touching preferences.
		if(wallToken == null) synchronized(WallApi.class)
		{
			if(wallToken == null)
			{
				final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				String token = preferences.getString("wallToken", null);
				if(token == null)
				{
					token = UUID.randomUUID().toString();
					final SharedPreferences.Editor edit = preferences.edit();
					edit.putString("wallToken", token);
					edit.apply();
				}
				wallToken = token;
			}
		}
		return wallToken;
	}

	/**
	 * Reads the config URL from the "wall_config_url" preference, with a built-in default,
	 * downloads it as text and uses the whole body as the new base URL. An empty body or a network
	 * error leaves the host unchanged and hostLoaded false, so the next call tries again.
	 */
	public static void fetchServerHost(final Context context)
	{
		if(hostLoaded) return;
		final StringRequest request = new StringRequest(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("wall_config_url", "http://config.example/server.txt"),
				new Response.Listener() {

					@Override
					public final void onResponse(final Object response) {
						final String url = (String) response;
						if(url != null && !url.isEmpty()) {
							setBaseUrl(url);
							hostLoaded = true;
							new StringBuilder("Server url: ").append(baseUrl);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public final void onErrorResponse(final VolleyError error) {
					}
				});
		HttpClientProvider.getInstance().submit(request, context);
	}

	public static void acceptAnswer(final Context context,
									final int postId,
									final Integer commentId,
									final Response.Listener<JSONObject> onAccept)
	{
		JSONObject json = new JSONObject();
		try {
			json.put("postId", postId);
			// A null commentId is sent as JSON null rather than left out.
			json.put("commentId", commentId == null ? JSONObject.NULL : commentId);
		} catch (final JSONException e) {
			// If building the body fails, no request is sent and the listener is never called; the
			// other builders here follow the same rule.
			return;
		}
		sendRequest(context, baseUrl + "/accept_answer", json, onAccept);
	}


	/**
	 * Stored under "wall_username", which getSavedUsername reads back.
	 */
	public static void saveUsername(final Context context, final String username)
	{
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString("wall_username", username);
		editor.apply();
	}

	public static void postComment(final Context context, final String username, final String commentText, final int pictureId, final Response.Listener<JSONObject> listener) {
		// The picture id is inserted with %d; for example, 42 gives baseUrl +
		// "/picture/42/comments". userName is added only when non-empty and is otherwise left out
		// of the body.
		final String url = baseUrl + String.format("/picture/%d/comments", pictureId);
		final JSONObject json = new JSONObject();
		try {
			json.put("comment", commentText);
			if(username != null && !username.isEmpty()) {
				json.put("userName", username);
			}
		}
		catch (final JSONException e) {
			return;
		}
		sendRequest(context, url, json, listener);
	}

	/**
	 * Builds a fresh header map for each request and uses SilentErrorListener, so callers hear
	 * only about success; a failed request calls nothing.
	 */
	private static void sendTokenRequest(final Context context, final String url, final String wallToken,
			final JSONObject json,
			final Response.Listener<JSONObject> listener)
	{
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", wallToken);
		final TokenJsonRequest request = new TokenJsonRequest(url,
				json,
				listener, new SilentErrorListener(), headers);
		HttpClientProvider.getInstance().submit(request, context);
	}

	private static void sendRequest(final Context context, final String url,
			final JSONObject json,
			final Response.Listener<JSONObject> listener)
	{
		final String wallToken = WallApi.getWallToken(context);
		sendTokenRequest(context, url, wallToken, json, listener);
	}

	public static void editComment(final Context context,
			final String newText,
			final Comment comment,
			final Response.Listener<JSONObject> listener) {
		final JSONObject json = new JSONObject();
		try {
			json.put("comment", newText);
		}
		catch (final JSONException e) {
			return;
		}
		// comment.commentId is concatenated into the path as-is.
		sendRequest(context, baseUrl + "/comment/" + comment.commentId + "/edit", json, listener);
	}

	public static void editPicture(final Context context,
			final JSONObject json,
			final int pictureId,
			final Response.Listener<JSONObject> listener)
	{
		// The caller builds the entire body; only the path is set here.
		sendRequest(context, baseUrl + "/picture/" + Integer.toString(pictureId) + "/edit", json, listener);
	}

	/**
	 * Posts {"report": true} to the same reactions endpoint that likeItem uses, with the token
	 * passed in explicitly.
	 */
	public static void reportItem(final Context context,
			final PictureModel item,
			final Response.Listener<JSONObject> listener) {
		final String wallToken = getWallToken(context);
		try {
			JSONObject json = new JSONObject();
			json.put("report", true);
			sendTokenRequest(context,
					baseUrl + item.getPathPrefix() + item.getItemId() + "/reactions", wallToken, json,
					listener);
		} catch (JSONException e) {
		}
	}

    /**
     * GET with no body, parsed into a WallPicture. A parse failure or network error leaves the
     * listener uncalled.
     */
    public static void loadPicture(final Context context,
                                   final WallCallbacks.PictureListener listener, final int pictureId) {
        final String pathPrefix = "/picture/";
        final String actionPath = baseUrl + pathPrefix + pictureId;
        final String wallToken = getWallToken(context);
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, actionPath, null,
                new Response.Listener() {
                    @Override
                    public final void onResponse(final Object response) {
                        final JSONObject jsonObject = (JSONObject) response;
                        try {
                            final WallPicture wallPicture = new WallPicture(jsonObject);
                            listener.onPicture(wallPicture);
                        }
                        catch(final JSONException ignored) {
        				}
                    }
                }, new Response.ErrorListener() {

        				@Override
            public final void onErrorResponse(final VolleyError error) {
                		}
                }) {
            private final Map<String, String> headers = new HashMap<String, String>();

            @Override
            public final Map<String, String> getHeaders() {
                // The header map is filled on the first call and reused on later calls.
                if(!headers.containsKey("token")) headers.put("token", wallToken);
                return headers;
            }
        };
        HttpClientProvider.getInstance().submit(request, context);
    }

    public static void loadPictures(final Brivorio_main mainActivity, final WallCallbacks.ListListener listener, final int page)
	{
		try
		{
			// The language code comes from the main activity's data fragment. If that is
			// unavailable the load is skipped and the listener never hears back.
			final String currentLanguage = mainActivity.getDataFragment().getLookupSource().getLanguageCode();
			// For example, page 2 with language "de" gives baseUrl +
			// "/pictures?page=2&language=de"; the code is inserted without URL encoding.
			final String actionPath = baseUrl + "/pictures?page=" + page + String.format("&language=%s",
					currentLanguage);
			final String wallToken = getWallToken(mainActivity);
			final TokenJsonArrayRequest request = new TokenJsonArrayRequest(actionPath,
					new PictureListListener(
							listener, page),
					new IgnoreErrorListener(), wallToken);
			HttpClientProvider.getInstance().submit(request, mainActivity);
		}
		catch(final DataFragmentProvider.DataFragmentException doNotCare)
		{
		}
	}

	/**
	 * Body, headers and result handling all live in WallUploadRequest, which reports back to the
	 * share fragment.
	 */
	public static void uploadPhoto(final WallShareFragment shareFragment) {
		final WallUploadRequest request = new WallUploadRequest(baseUrl
																+ "/upload/",
																shareFragment);
		HttpClientProvider.getInstance().submit(request, shareFragment.getAppContext());
	}

	public static void setBaseUrl(final String url) {
		WallApi.baseUrl = url;
	}

	/**
	 * Returns null until saveUsername has stored a value.
	 */
	public static String getSavedUsername(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("wall_username", null);
	}
	
	/**
	 * Elements that fail to parse are skipped, so the list can be shorter than the array; for
	 * example, 10 entries with one invalid give 9 pictures. An empty array gives an empty list.
	 */
	static List<WallPicture> parsePictures(final JSONArray array) {
		final int length = array.length();
		final List<WallPicture> pictures = new ArrayList<WallPicture>(length);
		for(int i = 0; i < length; ++i) {
			try {
				pictures.add(new WallPicture(array.getJSONObject(i)));
			}
			catch (JSONException ignore) {
			}
		}
		return pictures;
	}

	public static void likeItem(final Context context, final PictureModel item, final Response.Listener<JSONObject> listener) {
		final JSONObject json = new JSONObject();
		try {
			// Sends the toggled state, so a liked item is unliked and the reverse. The model
			// itself changes only when the reply arrives in bindLikeButton.
			json.put("like", !item.liked);
			sendRequest(context, baseUrl + item.getPathPrefix() + item.getItemId() + "/reactions", json, listener);
		}
		catch (JSONException e) {
			return;
		}
	}

	public static void deleteItem(final Context context, final PictureModel item, final Response.Listener<JSONObject> listener) {
		// Posts an empty JSON object; only the path identifies the item.
		sendRequest(context, baseUrl + item.getPathPrefix() + item.getItemId() + "/delete", new JSONObject(), listener);
	}
}
