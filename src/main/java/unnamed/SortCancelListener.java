/*
 * Negative-button handler for the sort dialog that does nothing, so sortMode keeps its previous
 * value.
 */
package unnamed;

import android.content.DialogInterface;

final class SortCancelListener implements DialogInterface.OnClickListener {
    final WordListPickerFragment fragment;

    SortCancelListener(WordListPickerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
