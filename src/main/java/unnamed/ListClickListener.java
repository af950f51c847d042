/*
 * Tap handler for one word-list row: it asks the Brivorio_main host to open the list named by the
 * entry captured at construction.
 */
package unnamed;

import android.view.View;

import com.brivorio.activities.Brivorio_main;

final class ListClickListener implements View.OnClickListener {
    WordListPickerFragment.WordListEntry entry;
    WordListPickerFragment fragment;

    ListClickListener(WordListPickerFragment fragment, WordListPickerFragment.WordListEntry entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public final void onClick(View v) {
        // Assumes the fragment is still attached to a Brivorio_main.
        Brivorio_main act = (Brivorio_main) fragment.getActivity();

        act.showWordlistFragment(entry.name);
    }
}
