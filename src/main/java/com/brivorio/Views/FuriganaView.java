/*
 * A text view with no behavior of its own beyond AppCompatTextView: each of its three constructors
 * hands its arguments unchanged to the matching superclass constructor.
 */
package com.brivorio.Views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class FuriganaView extends AppCompatTextView {

    public FuriganaView(Context context) {
        super(context);
    }

    public FuriganaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FuriganaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
