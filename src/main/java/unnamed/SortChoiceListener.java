package unnamed;

import android.content.DialogInterface;

/**
 * Remembers the sort mode picked in the dialog until it is confirmed.
 */
final class SortChoiceListener implements DialogInterface.OnClickListener {
    final WordListPickerFragment fragment;
    final int[] selection;

    SortChoiceListener(WordListPickerFragment fragment, int[] selection) {
        this.fragment = fragment;
        this.selection = selection;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Stores the tapped index as the pending sort mode. The indexes equal the flag values, and
        // any other index keeps the previous pick.
        switch (which) {
            case 0: selection[0] = 0; break; // oldest first
            case 1: selection[0] = 1; break; // newest first
            case 2: selection[0] = 2; break; // a-z
            case 3: selection[0] = 3; break; // z-a
            default: break;
        }
    }
}
