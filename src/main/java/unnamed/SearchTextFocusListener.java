/*
 * When the search field gains focus, reopens the input panel for the current mode; losing focus
 * does nothing.
 */
package unnamed;

import android.view.View;

final class SearchTextFocusListener implements View.OnFocusChangeListener {
    final SearchFragment fragment;

    SearchTextFocusListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            fragment.restoreMode();
        }
    }
}
