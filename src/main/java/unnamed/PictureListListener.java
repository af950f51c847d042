/*
 * Volley listener for one page of wall pictures. It parses the JSON array into pictures, skipping
 * entries that fail to parse, and hands them to the list listener together with the page number
 * the listener was created with.
 */
package unnamed;

import com.android.volley.Response;

import java.util.List;

import org.json.JSONArray;

final class PictureListListener implements Response.Listener {
    final WallCallbacks.ListListener listener;
	final int page;

	PictureListListener(final WallCallbacks.ListListener listener, final int page) {
		this.listener = listener;
		this.page = page;
	}

	@Override
	public final void onResponse(final Object response) {
		final JSONArray array = (JSONArray) response;
		final List<WallPicture> pictures = WallApi.parsePictures(array);
		final boolean needAdditionalRequest;
		final int size = pictures.size();
		// Any non-empty page reports that another page may be requested; an empty page reports
		// that paging is finished.
		needAdditionalRequest = size > 0;
		listener.onPictures(pictures, needAdditionalRequest, page);
	}
}
