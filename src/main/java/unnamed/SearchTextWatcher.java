/*
 * Starts a new search after every edit of the search field. The search is posted to the field's
 * message queue instead of running inside afterTextChanged, so it runs after the edit completes,
 * and each search cancels any unfinished earlier one.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class SearchTextWatcher implements TextWatcher {
    final SearchFragment fragment;
    final EditText text;

    SearchTextWatcher(SearchFragment fragment, EditText text) {
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        Runnable r = new SearchTextRunnable(this);
        text.post(r);
    }
}
