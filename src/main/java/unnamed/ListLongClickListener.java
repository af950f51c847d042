/*
 * Long-press handler for one word-list row that offers delete and rename in a popup;
 * PopupMenuItemListener acts on the entry's name.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.PopupMenu;

final class ListLongClickListener implements View.OnLongClickListener {
    WordListPickerFragment.WordListEntry entry;
    WordListPickerFragment fragment;

    ListLongClickListener(WordListPickerFragment fragment, WordListPickerFragment.WordListEntry entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    public final boolean onLongClick(final View v) {
        Activity activity = fragment.getActivity();

        if (activity != null) {
            PopupMenu popup = new PopupMenu(activity, v);
            // Item id 0 means delete and id 1 means rename; PopupMenuItemListener dispatches on
            // exactly these ids.
            popup.getMenu().add(0, 0, 0, activity.getString(AppResources.Strings.delete));
            popup.getMenu().add(1, 1, 1, activity.getString(AppResources.Strings.rename));

            popup.setOnMenuItemClickListener(new PopupMenuItemListener(fragment, entry.name));

            popup.show();
        }
        // Returning true consumes the long press even when detached, so the row's tap handler
        // doesn't also fire.
        return true;
    }
}
