/*
 * Touching the placeholder view closes input: the soft keyboard is hidden only in keyboard mode,
 * then both panels and the button bar are hidden, and returning false leaves the touch unconsumed.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

final class ImeDummyTouchListener implements View.OnTouchListener {
    final SearchFragment fragment;

    ImeDummyTouchListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (fragment.mode == SearchFragment.Mode.KEYBOARD) {
            fragment.hideKeyboard();
        }
        fragment.hideInputPanels();
        return false;
    }
}
