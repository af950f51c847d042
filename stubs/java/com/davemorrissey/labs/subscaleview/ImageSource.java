package com.davemorrissey.labs.subscaleview;

import android.graphics.Bitmap;

/**
 * Replacement for the subsampling-scale-image-view library's image source (not served on Maven
 * Central): holds the bitmap a SubsamplingScaleImageView shows.
 */
public final class ImageSource {
    final Bitmap bitmap;

    private ImageSource(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Only bitmaps here; the library also takes URIs.
     */
    public static ImageSource bitmap(Bitmap bitmap) {
        if (bitmap == null) throw new NullPointerException("Bitmap must not be null");
        return new ImageSource(bitmap);
    }
}
