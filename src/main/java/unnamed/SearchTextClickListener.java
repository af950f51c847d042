/*
 * Tapping the search field reopens the input panel named by the fragment's current mode, or none
 * when the mode is unset.
 */
package unnamed;

import android.view.View;

final class SearchTextClickListener implements View.OnClickListener {
    final SearchFragment fragment;

    SearchTextClickListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.restoreMode();
    }
}
