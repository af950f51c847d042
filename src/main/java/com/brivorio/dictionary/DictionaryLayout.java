/*
 * A RelativeLayout whose horizontal position can be read and set as a fraction of its own width:
 * on a 400-pixel-wide layout, 0.5 places it at x = 200. While the width is zero, both directions
 * give 0 instead of dividing by zero.
 */
package com.brivorio.dictionary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class DictionaryLayout extends RelativeLayout {


    public DictionaryLayout(Context context) {
        super(context);
    }

    public DictionaryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DictionaryLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DictionaryLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public float getXFraction() {
        final float width = getWidth();
        return width > 0.f ? getX() / width : 0.f;
    }

    public void setXFraction(float fraction) {
        final float width = getWidth();
        setX(width > 0.f ? (fraction * width) : 0.f);
    }
}
