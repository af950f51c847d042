/*
 * On click, sets the shared mode to handwriting before opening that panel, because the panel
 * methods read the mode to mark the selected button.
 */
package unnamed;

import android.view.View;

final class HandwritingClickListener implements View.OnClickListener {
    final SearchFragment fragment;

    HandwritingClickListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.mode = SearchFragment.Mode.HANDWRITING;
        fragment.showHandwritingInput();
    }
}
