/*
 * Positive-button handler for the sort dialog: it commits the mode held in the shared one-element
 * array and rebuilds the picker's rows in that order.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;

final class SortOkListener implements DialogInterface.OnClickListener {
    final WordListPickerFragment fragment;
    final int[] selection;

    SortOkListener(WordListPickerFragment fragment, int[] selection) {
        this.fragment = fragment;
        this.selection = selection;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.sortMode = selection[0];

        try {
            Activity activity = fragment.getHostActivity();
            LayoutInflater inflater = activity.getLayoutInflater();

            fragment.populateLists(fragment.getView(), inflater);
        } catch (ActivityFragment.NoActivityException e) {
            // Without a host activity the rows are left as they were, though sortMode already
            // holds the new mode.
            return;
        }
    }
}
