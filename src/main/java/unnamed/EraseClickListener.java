/*
 * On click, empties the search field and then reopens the input panel for the fragment's current
 * mode.
 */
package unnamed;

import android.view.View;

final class EraseClickListener implements View.OnClickListener {
    final SearchFragment fragment;

    EraseClickListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.clearSearchText();
        fragment.restoreMode();
    }
}
