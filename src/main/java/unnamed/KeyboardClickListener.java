/*
 * On click, sets the shared mode to keyboard first, since showing the keyboard and its later
 * layout updates check that mode.
 */
package unnamed;

import android.view.View;

final class KeyboardClickListener implements View.OnClickListener {
    final SearchFragment fragment;

    KeyboardClickListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.mode = SearchFragment.Mode.KEYBOARD;
        fragment.showKeyboardInput();
    }
}
