/*
 * Declares an abstract image type whose subclasses supply a drawable, a double value and a URI.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeAd$Image {
    
    public abstract Drawable a_2();
    
    public abstract double a();
    
    public abstract Uri a_3();
}
