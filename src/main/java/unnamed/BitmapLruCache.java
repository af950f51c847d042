package unnamed;

import android.graphics.Bitmap;

public final class BitmapLruCache extends MemoryLruCache implements ResultCache.BitmapCache {

    public BitmapLruCache() {
        super((int) ((Runtime.getRuntime().maxMemory() / 1024) * 8));
    }

    @Override
    protected final int sizeOf(final Object value) {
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
