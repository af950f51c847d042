/*
 * A BoundedCache from Object keys to Drawables, created with the argument 10.
 */
package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import unnamed.BoundedCache;

public final class zak extends BoundedCache<Object, Drawable> {
    public zak() {
        super(10);
    }
}
