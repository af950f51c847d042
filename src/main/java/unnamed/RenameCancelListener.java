/*
 * Negative-button handler for the rename dialog that does nothing, so cancelling just closes the
 * dialog and the list keeps its name.
 */
package unnamed;

import android.content.DialogInterface;

final class RenameCancelListener implements DialogInterface.OnClickListener {
    final WordListPickerFragment fragment;

    RenameCancelListener(WordListPickerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
