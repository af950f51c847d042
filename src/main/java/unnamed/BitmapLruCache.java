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
        final Bitmap bitmap = (Bitmap) value;
        final int buffSize = bitmap.getRowBytes() * bitmap.getHeight();
        final int sizeOf = buffSize / 1024;
        return sizeOf;
    }

    @Override
    public final Bitmap getBitmap(final String candidateReadingKey) {
        final Bitmap o = (Bitmap) super.get(candidateReadingKey);
        return o;
    }

    @Override
    public final void putBitmap(final String s, final Bitmap bitmap) {
        super.put(s, bitmap);
    }
}
