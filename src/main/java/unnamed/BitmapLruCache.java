/*
 * Volley image cache that keeps bitmaps keyed by URL in an Android LruCache measured in kilobytes,
 * evicting the least recently used bitmaps once their total passes one eighth of the process's
 * maximum heap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public final class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache() {
        super((int) ((Runtime.getRuntime().maxMemory() / 1024) / 8));
    }

    @Override
    protected final int sizeOf(final String key, final Bitmap value) {
        // The size is the pixel buffer's row bytes times its height, in whole kilobytes, matching
        // the kilobyte limit; for example, a 100x100 ARGB_8888 bitmap has 400 row bytes and counts
        // 40000/1024 = 39.
        final int buffSize = value.getRowBytes() * value.getHeight();
        return buffSize / 1024;
    }

    @Override
    public final Bitmap getBitmap(final String url) {
        return super.get(url);
    }

    @Override
    public final void putBitmap(final String url, final Bitmap bitmap) {
        super.put(url, bitmap);
    }
}
