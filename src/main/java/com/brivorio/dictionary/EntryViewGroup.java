/*
 * A FrameLayout that watches the touch events headed for its children through a GestureDetector
 * without taking them. It turns a single tap anywhere inside it into a click on itself, so its own
 * click listener fires even when a child is under the finger.
 */
package com.brivorio.dictionary;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class EntryViewGroup extends FrameLayout implements GestureDetector.OnGestureListener {
    private GestureDetector gestureDetector;

    public EntryViewGroup(Context context) {
        super(context);
        initGestureDetector(context);
    }

    public EntryViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector(context);
    }

    public EntryViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestureDetector(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EntryViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initGestureDetector(context);
    }

    private void initGestureDetector(Context context) {
        gestureDetector = new GestureDetector(context, this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the whole event stream with the children; the detector only
        // observes it.
        gestureDetector.onTouchEvent(ev);
        return false;
    }


    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Called by the detector when a tap ends; the click goes to this group whichever child the
        // finger touched.
        performClick();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings are left alone; onInterceptTouchEvent does not read this return value.
        return false;
    }
}
