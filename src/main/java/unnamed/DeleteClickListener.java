/*
 * Deletes the character just before the cursor in the fragment's search field when the view is
 * clicked.
 */
package unnamed;

import android.view.View;

final class DeleteClickListener implements View.OnClickListener {
    final SearchFragment fragment;

    DeleteClickListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.deleteCharacter();
    }
}
