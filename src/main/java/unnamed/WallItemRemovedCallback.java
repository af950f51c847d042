/*
 * Volley listener that, on any response, removes its one picture from the wall adapter's items and
 * redraws the list; the response body is not read.
 */
package unnamed;

import com.android.volley.Response;

final class WallItemRemovedCallback implements Response.Listener {
    final WallFragment.WallPictureAdapter adapter;
    final WallPicture picture;

    WallItemRemovedCallback(
            WallFragment.WallPictureAdapter wallPictureAdapter, WallPicture picture) {
        this.adapter = wallPictureAdapter;
        this.picture = picture;
    }
    @Override
    public final void onResponse(Object response) {
        adapter.items.remove(picture);
        adapter.notifyDataSetChanged();
    }
}
