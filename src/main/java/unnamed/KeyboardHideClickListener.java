/*
 * On click, closes all input: the soft keyboard is hidden only when keyboard mode is active, then
 * both panels and the button bar are hidden.
 */
package unnamed;

import android.view.View;

final class KeyboardHideClickListener implements View.OnClickListener {
    final SearchFragment fragment;

    KeyboardHideClickListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.mode == SearchFragment.Mode.KEYBOARD) {
            fragment.hideKeyboard();
        }
        fragment.hideInputPanels();
    }
}
