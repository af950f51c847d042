/*
 * Applies a rename typed into the word-list rename dialog. A name whose file already exists raises
 * InvalidNameException, as validateName may, and that reopens the dialog with the already-used
 * message. Otherwise the list is saved under the new name before the old entry and its export file
 * are removed. I/O or JSON failures show an error message, and the picker is refreshed after each
 * of these outcomes.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brivorio.activities.BrivorioActivity;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

final class RenameOkListener implements DialogInterface.OnClickListener {
    final WordListPickerFragment fragment;
    final BrivorioActivity activity;
    final String name;
    final EditText text;

    RenameOkListener(WordListPickerFragment fragment, BrivorioActivity activity, String name, EditText text) {
        this.fragment = fragment;
        this.activity = activity;
        this.name = name;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            WordListManager manager = WordListManager.getInstance();

            String newName = text.getText().toString();

            // The existence check runs before validateName, so a taken name is reported even when
            // it would also fail validation.
            File file = manager.getListFile(activity,
                    WordList.toFileName(newName));
            if (file.exists()) {
                throw manager.new InvalidNameException();
            }

            manager.validateName(newName);

            WordList list = manager.loadList(activity, name);
            // Taken before renaming so the old export file is still known afterwards.
            File oldExport = list.getExportFile(activity);
            list.rename(newName);

            // The new copy is saved before the old entry is removed; if saving fails, the
            // in-memory name is restored and the error is rethrown to the outer handler.
            try {
                manager.saveItem(list, activity);
            }
            catch (IOException | JSONException e) {
                list.rename(name);
                throw e;
            }
            manager.removeList(name, activity);
            oldExport.delete();
        } catch (IOException | JSONException e) {
            activity.showMessage(AppResources.Strings.rename_error, AppResources.Strings.rename_error_message);
        } catch (WordListManager.InvalidNameException e) {
            BrivorioActivity act = (BrivorioActivity) fragment.getActivity();

            if (act != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                final EditText input = new EditText(act);
                input.setText(name);
                input.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                builder.setView(input);

                builder.setTitle(act.getString(AppResources.Strings.rename_list));
                builder.setMessage(act.getString(AppResources.Strings.rename_list_already_message, name));
                // The retry dialog chains a fresh listener for the same old name, so the user can
                // try again.
                builder.setPositiveButton(act.getString(AppResources.Strings.ok),
                        new RenameOkListener(fragment, act, name, input));
                builder.setNegativeButton(act.getString(AppResources.Strings.cancel),
                        new RenameCancelListener(fragment));
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        fragment.refreshLists();
    }
}
