/*
 * Places the keyboard button bar of the search view by setting its Y coordinate from the
 * fragment's callbacks. Raised calls come from showGroup with a panel height; lowered calls come
 * from the layout update with the visible frame bottom. Both compute a target Y for setKeyboardY,
 * and a missing bar is ignored.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

final class KeyboardPositionController implements SearchFragment.KeyboardPositionListener {
    final SearchFragment fragment;
    final View view;
    float keyboardY;

    KeyboardPositionController(SearchFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
        this.keyboardY = -1;
    }

    /**
     * Caches the last Y applied and skips repeats; starting at -1 means any first position other
     * than -1 is applied.
     */
    private synchronized void setKeyboardY(float y) throws ViewNotFoundException {
        if (y == keyboardY) {
            return;
        }
        View v = ViewUtils.findViewOrThrow(view, R.id.keyboardButtons);
        v.setY(y);
        keyboardY = y;
    }

    @Override
    public void onKeyboardRaised(float height) {
        try {
            View buttonBar = ViewUtils.findViewOrThrow(view, R.id.keyboardButtons);
            // The bar sits just above a panel of the given height, shifted down by the gap between
            // the display bottom and the view's visible bottom. Example: view 1800, panel 600, bar
            // 100 gives 1100; display bottom 1920 and visible bottom 1800 add 120, so Y is 1220.
            float newY = view.getHeight() - height - buttonBar.getHeight();
            final float navBarHeight;
            Activity a = fragment.getActivity();
            if (a != null) {
                Rect windowRect = new Rect();
                view.getGlobalVisibleRect(windowRect);
                Rect outRect = new Rect();
                Display d = ((WindowManager) a.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                d.getRectSize(outRect);
                navBarHeight = outRect.bottom - windowRect.bottom;
            } else {
                navBarHeight = 0;
            }
            newY += navBarHeight;
            setKeyboardY(newY);
        } catch (ViewNotFoundException e) {
        }
    }

    @Override
    public void onKeyboardLowered(float height) {
        try {
            View buttonBar = ViewUtils.findViewOrThrow(view, R.id.keyboardButtons);
            // A frame bottom inside the view puts the bar just above it (1100 with a 100 bar gives
            // 1000); otherwise the bar rests at the view's bottom edge.
            if (height < view.getHeight()) {
                setKeyboardY(height - buttonBar.getHeight());
            } else {
                buttonBar = ViewUtils.findViewOrThrow(view, R.id.keyboardButtons);
                setKeyboardY(view.getHeight() - buttonBar.getHeight());
            }
        } catch (ViewNotFoundException e) {
        }
    }
}
