/*
 * Posted to the search field's queue, it gives the field focus and then reopens the input panel
 * matching the fragment's current mode.
 */
package unnamed;

import android.widget.EditText;

final class FocusRequestRunnable implements Runnable {
    final SearchFragment fragment;
    final EditText text;

    FocusRequestRunnable(SearchFragment fragment, EditText text) {
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public void run() {
        text.requestFocus();
        fragment.restoreMode();
    }
}
