/*
 * Volley image callback bound to one NetworkImageView. It reads the view's default and error
 * resource ids through NetworkImageView's static getters, where 0 means none is set.
 */
package unnamed;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * Puts the loader's answer into a NetworkImageView: the bitmap, else the default image, or the
 * error image on failure.
 */
public final class NetworkImageListener implements ImageLoader.ImageListener {
    final NetworkImageView view;
    final boolean isInLayoutPass;

    public NetworkImageListener(NetworkImageView view, boolean isInLayoutPass) {
        this.view = view;
        this.isInLayoutPass = isInLayoutPass;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On error with no error image set, the view keeps whatever it already shows.
        if (NetworkImageView.getErrorImageResId(view) != 0) {
            view.setImageResource(NetworkImageView.getErrorImageResId(view));
        }
    }

    @Override
    public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
        // An answer given during a layout pass must not request another layout now: it is
        // posted and applied after the pass.
        if (isImmediate && isInLayoutPass) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    // The second call passes isImmediate as false, so it skips this branch and
                    // applies the image.
                    onResponse(response, false);
                }
            });
            return;
        }
        // A response without a bitmap, such as an immediate callback before loading finishes,
        // shows the default image if one is set and otherwise leaves the view unchanged.
        if (response.getBitmap() != null) {
            view.setImageBitmap(response.getBitmap());
        } else if (NetworkImageView.getDefaultImageResId(view) != 0) {
            view.setImageResource(NetworkImageView.getDefaultImageResId(view));
        }
    }
}
