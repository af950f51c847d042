/*
 * Draws one child drawable fading into another. draw runs a small state machine: state 1 records
 * the start time, state 2 raises the second child's alpha with elapsed time over d and keeps
 * invalidating, and state 0 draws the settled result. Bounds, color filter and mutation go to both
 * children, and their callbacks are forwarded with this drawable as the source.
 */
package com.google.android.gms.internal.base;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import unnamed.DrawableState;

public final class zae extends Drawable implements Drawable.Callback {
    private Drawable a_4;
    private Drawable b_3;
    private boolean b_4 = false;
    private int d;
    // 0: idle, 1: fade requested, 2: fading
    private int a_5 = 0;
    private long a;
    private int b;
    /**
     * Overall alpha set through setAlpha; e_3 is the second child's current alpha and b the value
     * it reaches at the end.
     */
    private int c_2 = 255;
    private int e_3 = 0;
    /**
     * When true the first child fades out as the second fades in; when false it stays fully drawn
     * underneath.
     */
    private boolean a_6 = true;
    private DrawableState a_7;
    private boolean c;
    private boolean d_2;
    private boolean e;
    private int f;

    public zae(DrawableState state) {
        a_7 = new DrawableState(state);
    }

    /**
     * Checks once, then caches in d_2, whether both children have a constant state;
     * getConstantState and mutate depend on it.
     */
    private boolean a() {
        if (!c) {
            d_2 = a_4.getConstantState() != null && b_3.getConstantState() != null;
            c = true;
        }
        return d_2;
    }

    public final void draw(Canvas canvas) {
        boolean done = true;
        switch (this.a_5) {
            case 1: {
                a = SystemClock.uptimeMillis();
                done = false;
                this.a_5 = 2;
                break;
            }
            case 2: {
                if (a >= 0) {
                    // With d 200 and b 255, 100 ms after the start the progress is 0.5 and e_3
                    // becomes 127; from 200 ms on it stays 255 and the state returns to 0.
                    float normalized = (float) (SystemClock.uptimeMillis() - a) / d;
                    done = normalized >= 1;
                    if (done) {
                        this.a_5 = 0;
                    }
                    float f = Math.min(normalized, 1f);
                    e_3 = (int) (0f + b * f);
                }
                break;
            }
        }
        int alpha = e_3;
        boolean cross = a_6;
        Drawable first = this.a_4;
        Drawable second = this.b_3;
        // Once settled, the first child is drawn only when it is not cross-faded or the second is
        // invisible, and the second only at full overall alpha.
        if (done) {
            if (!cross || alpha == 0) {
                first.draw(canvas);
            }
            if (alpha == c_2) {
                second.setAlpha(c_2);
                second.draw(canvas);
            }
        } else {
            if (cross) {
                first.setAlpha(c_2 - alpha);
            }
            first.draw(canvas);
            if (cross) {
                first.setAlpha(c_2);
            }
            if (alpha > 0) {
                second.setAlpha(alpha);
                second.draw(canvas);
                second.setAlpha(c_2);
            }
            invalidateSelf();
        }
    }

    public final int getChangingConfigurations() {
        return super.getChangingConfigurations()
                | a_7.changingConfigurations
                | a_7.childrenChangingConfigurations;
    }

    public final ConstantState getConstantState() {
        if (!a()) {
            return null;
        }
        // Refreshes the saved changing configurations before handing the shared state out; returns
        // null when a child cannot be shared.
        this.a_7.changingConfigurations = getChangingConfigurations();
        return this.a_7;
    }

    public final int getIntrinsicHeight() {
        return Math.max(a_4.getIntrinsicHeight(), b_3.getIntrinsicHeight());
    }

    public final int getIntrinsicWidth() {
        return Math.max(a_4.getIntrinsicWidth(), b_3.getIntrinsicWidth());
    }

    public final int getOpacity() {
        if (!e) {
            f = Drawable.resolveOpacity(a_4.getOpacity(), b_3.getOpacity());
            e = true;
        }
        return f;
    }

    public final void invalidateDrawable(Drawable who) {
        Callback callback = getCallback();
        if (callback != null) {
            callback.invalidateDrawable(this);
        }
    }

    public final Drawable mutate() {
        // Mutates both children only once; without constant states on both children it throws
        // instead.
        if (!b_4 && super.mutate() == this) {
            if (!a()) {
                throw new IllegalStateException("One or more children of this LayerDrawable does not have constant state; this drawable cannot be mutated.");
            }
            a_4.mutate();
            b_3.mutate();
            b_4 = true;
        }
        return this;
    }

    protected final void onBoundsChange(Rect bounds) {
        a_4.setBounds(bounds);
        b_3.setBounds(bounds);
    }

    public final void scheduleDrawable(Drawable who, Runnable what, long when) {
        Callback callback = getCallback();
        if (callback != null) {
            callback.scheduleDrawable(this, what, when);
        }
    }

    public final void setAlpha(int alpha) {
        // If the fade settled at full alpha, the second child follows the new value: with both at
        // 255, setAlpha(128) sets both to 128.
        if (this.e_3 == c_2) {
            e_3 = alpha;
        }
        c_2 = alpha;
        invalidateSelf();
    }

    public final void setColorFilter(ColorFilter cf) {
        a_4.setColorFilter(cf);
        b_3.setColorFilter(cf);
    }

    public final void unscheduleDrawable(Drawable who, Runnable what) {
        Callback callback = getCallback();
        if (callback != null) {
            callback.unscheduleDrawable(this, what);
        }
    }
}
