/*
 * Saves, loads and deletes bitmaps as PNG files named by a cache id inside the context's cache
 * directory. All three resolve the path through getImageFile, which turns a null context into
 * NullContextException, and each public method handles that its own way.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores bitmaps as PNG files in the app's cache directory.
 */
public final class ImageStorage {

    /**
     * Thrown only by getImageFile to tell callers the context was null; the private constructor
     * keeps it from being created anywhere else.
     */
    static final class NullContextException extends Exception {

        private NullContextException() {
        }

    }

    /**
     * Fails with FileNotFoundException both when the file is missing and when ctx is null.
     * BitmapFactory returns null rather than throwing when the bytes can't be decoded.
     */
    public static Bitmap readImage(Context ctx, String cacheId) throws FileNotFoundException {
        try {
            FileInputStream in = new FileInputStream(getImageFile(ctx, cacheId));
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        } catch (NullContextException e) {
            throw new FileNotFoundException("readImage called with null context");
        }
    }

    private static File getImageFile(Context ctx, String cacheId) throws NullContextException {
        if (ctx == null) {
            throw new NullContextException();
        }
        return new File(ctx.getCacheDir(), cacheId);
    }

    public static void writeImage(Context ctx, Bitmap bmp, String cacheId) {
        File theCache;
        try {
            theCache = getImageFile(ctx, cacheId);
        } catch (NullContextException e) {
            return;
        }
        try {
            ByteArrayOutputStream bitStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 0 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 0, bitStream);
            FileOutputStream fos = new FileOutputStream(theCache);
            fos.write(bitStream.toByteArray());
            fos.close();
        } catch (IOException e) {
            // Removes a partly written file so a later readImage doesn't decode a truncated PNG.
            theCache.delete();
        }
    }

    /**
     * A null context is ignored, so deleting never fails visibly.
     */
    public static void deleteImage(Context ctx, String cacheId) {
        try {
            File theCache = getImageFile(ctx, cacheId);
            theCache.delete();
        } catch (NullContextException e) {}
    }

}
