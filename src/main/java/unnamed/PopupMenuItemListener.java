/*
 * Carries out the delete or rename chosen from a word list's popup menu. Delete removes the list's
 * export file and its entry in WordListManager, then refreshes the picker. Rename opens a dialog
 * prefilled with the current name and leaves the work to RenameOkListener or RenameCancelListener.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.brivorio.activities.BaseApplication;
import com.brivorio.activities.BrivorioActivity;

import java.io.File;

import org.json.JSONException;

final class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final WordListPickerFragment fragment;
    final String name;

    PopupMenuItemListener(WordListPickerFragment fragment, String name) {
        this.fragment = fragment;
        this.name = name;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == 0) {
            WordListManager manager = WordListManager.getInstance();
            Activity act = fragment.getActivity();
            // When the manager can't return the list, no export file is deleted, but the removal
            // below still runs.
            WordList wl = manager.getList(BaseApplication.getInstance(), name);
            if (wl != null) {
                File f = wl.getExportFile(act);
                if (f.exists()) {
                    f.delete();
                }
            }

            try {
                // A JSON failure here is only logged; the picker is refreshed either way.
                manager.removeList(name, act);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fragment.refreshLists();
        } else if (item.getItemId() == 1) {
            BrivorioActivity act = (BrivorioActivity) fragment.getActivity();

            // A detached fragment gets no dialog, yet the click still counts as handled.
            if (act != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                final EditText input = new EditText(act);
                input.setText(name);
                input.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                builder.setView(input);

                builder.setTitle(act.getString(AppResources.Strings.rename_list));
                builder.setMessage(act.getString(AppResources.Strings.rename_list_message, name));
                // OK builds a RenameOkListener with the old name and this input field, which it
                // reads only when pressed.
                builder.setPositiveButton(act.getString(AppResources.Strings.ok),
                        new RenameOkListener(fragment, act, name, input));
                builder.setNegativeButton(act.getString(AppResources.Strings.cancel),
                        new RenameCancelListener(fragment));
                AlertDialog dialog = builder.create();
                dialog.show();
            }

        } else {
            // Unknown ids report the click as not handled.
            return false;
        }
        return true;
    }
}
