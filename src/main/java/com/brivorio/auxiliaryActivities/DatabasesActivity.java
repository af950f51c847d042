package com.brivorio.auxiliaryActivities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import com.brivorio.activities.Brivorio_main;

import java.io.File;
import java.util.List;

import android.database.sqlite.SQLiteDatabase;

import unnamed.AppResources.Ids;
import unnamed.AppResources.Layouts;
import unnamed.AppResources.Strings;
import unnamed.BaseFragment;
import unnamed.DataFragmentProvider.DataFragmentException;
import unnamed.DictionaryDownloader;
import unnamed.DownloadItem;
import unnamed.LanguageDownload;
import unnamed.LanguageInfo;
import unnamed.ResourceStrings;
import unnamed.TutorialStep;
import unnamed.ViewNotFoundException;
import unnamed.ViewUtils;

/**
 * An Activity that allows the user to download / delete dictionary databases
 */
public class DatabasesActivity extends AuxiliaryActivityNonFloating {

    /**
     * The dialog queued when a download fails; its button shows the download prompt again.
     */
    public final class DownloadError extends TutorialStep {
        public DownloadError(DownloadItem item) {
            super(Strings.download_error_title, Strings.download_error_message);
            dismissAction = createButton(Strings.download_ok, new ShowDownloadPromptRunnable(DatabasesActivity.this, item));
        }
    }

    /**
     * Utility function to get the path of a file in the cache directory
     */
    public static String getCachePath(Context context, String fileName) {
        // Only builds the path; the file is neither created nor checked for existence.
        return new File(context.getCacheDir(), fileName).getAbsolutePath();
    }

    /**
     * Deletes the files associated with a DownloadItem
     */
    public static void deleteFiles(File directory, DownloadItem item) {
        // Files that are already missing are skipped, so this can run again after a partial
        // delete. An empty fileNames list deletes nothing, and the result of delete() is ignored.
        for (String fileName: item.fileNames) {
            File file = new File(directory, fileName);
            new StringBuilder("Delete file ").append(file);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Set a view to be visible or not
     */
    private void setViewVisibility(String tag, int visibility) {
        View frame = findViewById(Ids.databases_frame);
        // Views are found only by the tags set in bindDatabaseViews. A tag with no matching view
        // is ignored without error.
        View target = frame.findViewWithTag(tag);
        if (target != null)
            target.setVisibility(visibility);
    }

    /**
     * Set an onClick listener on a view
     */
    private void setClickListener(String tag, View.OnClickListener listener) {
        View frame = findViewById(Ids.databases_frame);
        View target = frame.findViewWithTag(tag);
        if (target != null)
            target.setOnClickListener(listener);
    }

    /**
     * Closes the open databases of the given files
     */
    private static void closeDatabases(List<String> fileNames) {
        BaseFragment frag;
        try {
            // If the data fragment is unavailable, nothing is closed and the files stay open.
            frag = Brivorio_main.requireDataFragment();
        }
        catch (DataFragmentException e) { return;}
        for (String fileName: fileNames) {
            // Removing before closing keeps the map from handing out a database that has been
            // closed.
            SQLiteDatabase database = frag.databases.remove( fileName );
            if (database != null) database.close();
        }
    }

    /**
     * Tags one item's views with the tags of its ResourceStrings: download, progress, cancel,
     * delete and description. Every later lookup goes through these tags, so
     * this must run before refreshDatabase. Each tag must also be unique within the frame, because
     * findViewWithTag returns the first match.
     */
    private static void bindDatabaseViews(ResourceStrings database, View root) {
        // Tag the item's views so they can be found later
        ViewUtils.setTag( root, Ids.database_dl, database.downloadTag);
        ViewUtils.setTag( root, Ids.database_cancel, database.cancelTag);
        ViewUtils.setTag( root, Ids.database_delete, database.deleteTag);
        ViewUtils.setTag(root, Ids.database_progress, database.progressTag);
        ViewUtils.setTag(root, Ids.database_description, database.descriptionTag);
        ViewUtils.setText(root, Ids.database_description, database.databaseName);
    }

    /**
     * Get the location of the databases
     */
    private static File getDatabaseDir(Context context) {
        // The file name only locates the directory; the file itself need not exist.
        return context.getDatabasePath("test.db").getParentFile().getAbsoluteFile();
    }

    /**
     * Refresh the view based on the current database status (delete / downloading / hidden)
     */
    private void refreshDatabase(final DownloadItem item) {
        // This is the database directory, and getProgress receives it as its third argument.
        File databaseDir = getDatabaseDir(getApplicationContext());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final Context appContext = getApplicationContext();
        // Worked example: with two files where only one exists, allExist ends false and anyExist
        // true. With an empty fileNames list, allExist stays true and anyExist false.
        boolean allExist = true, anyExist = false;
        for (String fileName: item.fileNames) {
            File f = appContext.getDatabasePath(fileName);
            boolean b = f != null && f.exists();
            allExist = allExist && b;
            anyExist = anyExist || b;
        }
        // A partial set counts as not downloaded, so the leftovers are removed.
        if (!allExist && anyExist) {
            // If a file has been erased, delete the others for consistency
            deleteFiles(getDatabaseDir(appContext), item);
        }

        boolean isSelected = true;
        // A complete set whose preference is false or absent is deleted and shown as not
        // downloaded.
        if (allExist && !sp.getBoolean(item.preferenceKey, false)) {
            // Files without their preference set are not kept
            isSelected = false;
            deleteFiles(getDatabaseDir(appContext), item);
        }
        if (!allExist) {
            isSelected = false;
        }


        // Check download status
        int progress = -1;
        try {
            // If getProgress throws, progress stays -1 and the item is handled as not downloading.
            progress = DictionaryDownloader.getProgress(getApplicationContext(), new File(item.localPath), databaseDir, item);
        }
        catch (DictionaryDownloader.DownloadException e) {

        }
        // A download in progress (progress >= 0) takes precedence over everything else. Otherwise
        // an unselected item gets the prompt, and a selected one is shown as downloaded.
        if (progress < 0 && !isSelected) {
            // Show download prompt
            showDownloadPrompt(item);
            return;
        }
        else if (progress >= 0) {
            // Download in progress
            setupCancelButton(item);
            // Cancel is shown while the download button is hidden. INVISIBLE keeps the row's
            // layout space.
            setViewVisibility(item.database.cancelTag, View.VISIBLE);
            setViewVisibility(item.database.downloadTag, View.INVISIBLE);
            View frame = findViewById(Ids.databases_frame);
            View target = frame.findViewWithTag(item.database.progressTag);

            if (target != null) {
                target.setVisibility(View.VISIBLE);
                ((ProgressBar) target).setProgress(progress);
            }
        }
        else {
            // Database is downloaded
            configureDatabaseItem(item);
        }

    }

    /**
     * Returns whether no dictionary checkbox is checked
     */
    final boolean isNoneChecked() {
        // Returns true only when no language checkbox is checked.
        View contentView = findViewById(Ids.databases_frame);
        try {
            List<? extends LanguageInfo> langs = getDataFragment().getSections();
            for (LanguageInfo languageInfo : langs) {
                View v = contentView.findViewWithTag(getString(Strings.checkbox_tag, languageInfo.shortName));
                boolean checked = v instanceof CheckBox && ((CheckBox) v).isChecked();
                if (checked)
                    return false;
            }
        }
        catch (DataFragmentException e) {
           // If the languages are unavailable this returns false, so unchecking a box is not
           // blocked.
           return false;
        }
        return true;
    }

    /**
     * Show the prompt asking the user if he wants to download a database
     */
    final void showDownloadPrompt(final DownloadItem item) {
        // Set download button to be visible, others to be invisible
        setViewVisibility(item.database.downloadTag, View.VISIBLE);
        // INVISIBLE rather than GONE, so the row keeps its size while switching states.
        setViewVisibility(item.database.progressTag, View.INVISIBLE);
        setViewVisibility(item.database.cancelTag, View.INVISIBLE);
        setViewVisibility(item.database.deleteTag, View.INVISIBLE);
        setViewVisibility(item.database.checkboxTag, View.INVISIBLE);

        // This replaces any earlier listener, so the prompt can be shown again after a cancel
        // without stacking handlers.
        setClickListener(item.database.downloadTag, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First, ask a confirmation from the user
                final View buttonView = v; // For closure
                AlertDialog.Builder builder = new AlertDialog.Builder(DatabasesActivity.this);
                builder
                        .setMessage(item.database.downloadMessage)
                        .setTitle(item.database.downloadTitle);
                builder.setPositiveButton(Strings.download_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User wants to download it, so let's start downloading
                        try {
                            DictionaryDownloader.startDownload(getApplicationContext(), item, new File(item.localPath), getDatabaseDir(getApplicationContext()));
                            // The views change only after startDownload returns without throwing.
                            // On failure the prompt stays as it is and an error is shown.
                            buttonView.setVisibility(View.INVISIBLE);
                            setViewVisibility(item.database.progressTag, View.VISIBLE);
                            setViewVisibility(item.database.cancelTag, View.VISIBLE);
                            setupCancelButton(item);
                        }
                        catch (DictionaryDownloader.DownloadException e) {
                            showMessage(Strings.download_error_title, Strings.download_error_message);
                        }
                    }
                });
                builder.setNegativeButton(Strings.download_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing to do
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Sets the cancel button up while a database is downloading
     */
    private void setupCancelButton(final DownloadItem item) {
        setClickListener(item.database.cancelTag, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // cancelDownloads receives only the context. The prompt is shown again whether
                    // or not cancelling threw.
                    DictionaryDownloader.cancelDownloads(getApplicationContext());
                }
                catch (DictionaryDownloader.DownloadException e) {
                    // Exception means we cannot interrupt the download. Not much to do here.
                }
                showDownloadPrompt(item); // Show the user that the download was cancelled
            }
        });
    }

    @Override
    protected final View getContentView() {
        return findViewById(Ids.databases_frame);
    }

    /**
     * Updates the view to show the features corresponding to an already downloaded database.
     * @param item
     */
    public final void configureDatabaseItem(DownloadItem item) {
        ResourceStrings database = item.database;
        // GONE removes the download controls from the layout entirely once the database is
        // present.
        setViewVisibility(database.downloadTag, View.GONE);
        setViewVisibility(database.progressTag, View.GONE);
        setViewVisibility(database.cancelTag, View.GONE);
        setViewVisibility(database.deleteTag, View.VISIBLE);
        setViewVisibility(database.checkboxTag, View.VISIBLE);
        View contentView = findViewById(Ids.databases_frame);
        View deleteButton = contentView.findViewWithTag(item.database.deleteTag);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ask the user for confirmation
                    AlertDialog.Builder builder = new AlertDialog.Builder(DatabasesActivity.this);
                    builder.setMessage(item.database.deleteMessage)
                            .setTitle(item.database.deleteTitle);
                    builder.setPositiveButton(Strings.database_delete_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // User wants to delete
                            closeDatabases(item.fileNames);
                            deleteFiles(getDatabaseDir(getApplicationContext()), item);
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = sp.edit();
                            // The preference is cleared as well; otherwise a later refresh would
                            // treat a re-downloaded set as selected.
                            editor.putBoolean(item.preferenceKey, false);
                            editor.apply();
                            // The files are now gone, so this refresh shows the download prompt.
                            refreshDatabase(item);
                        }
                    });
                    builder.setNegativeButton(Strings.database_delete_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing to do
                        }
                    });
                    builder.create().show();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Layouts.databases_layout);
        View v = findViewById(Ids.databases_frame);

        // If the data fragment is unavailable, the English checkbox stays untagged and onPause and
        // onResume do not find it.
        try {
            // Tag the English database checkbox so it can be found by language
            ViewUtils.setTag(v, Ids.english_database_icon, getString(Strings.checkbox_tag, getDataFragment().getLookupSource().getCurrentSection().shortName));
        }
        catch (DataFragmentException e) {
        }
        ViewUtils.setText(v, Ids.language_flag_english, "\uD83C\uDDEC\uD83C\uDDE7");

        // preferencesLock is held while refreshDatabase reads preferences and may delete files for
        // every item.
        synchronized (DictionaryDownloader.preferencesLock) {
            // Fill the translation and auxiliary database lists
            try {
                // Each list has its own try, so a failure in the translation list does not skip
                // the auxiliary list. It does abandon the rest of that one list.
                ViewGroup list = (ViewGroup) ViewUtils.findViewOrThrow(v, Ids.databases_tranlsation_list);
                for (LanguageInfo languageInfo : getDataFragment().getLookupSource().getSections()) {
                    DownloadItem downloadItem = new LanguageDownload(this, languageInfo);
                    // Make a new item and insert it into the layout
                    View item = getLayoutInflater().inflate(Layouts.database_translation_element, list, false);
                    if (item != null) {
                        bindDatabaseViews(downloadItem.database, item);
                        // The checkbox carries the item's checkboxTag. It is therefore hidden by
                        // showDownloadPrompt and shown by configureDatabaseItem.
                        ViewUtils.setTag( item, Ids.language_checkbox, downloadItem.database.checkboxTag);
                        ViewUtils.setText( item, Ids.language_flag, languageInfo.flagEmoji);
                    }
                    list.addView(item);
                    refreshDatabase(downloadItem);
                }
            } catch (ViewNotFoundException | DataFragmentException e) {}

            try {
                ViewGroup list = (ViewGroup) ViewUtils.findViewOrThrow(v, Ids.databases_auxiliary_list);
                for (DownloadItem item: getDataFragment().getDownloadItems()) {
                    View view = getLayoutInflater().inflate(Layouts.database_auxiliary_element, list, false);
                    bindDatabaseViews(item.database, view);
                    list.addView(view);
                    refreshDatabase(item);
                }
            } catch (ViewNotFoundException | DataFragmentException e) { }
        }
    }

    @Override
    protected void onPause() {
        // Save checkboxes to the preference file
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();

        View baseView = findViewById(Ids.databases_frame);
        try {
            // The checkbox is found by checkbox_tag with the language's shortName. Its state is
            // saved under the language's name string, and onResume reads the same key.
            for (LanguageInfo languageInfo : getDataFragment().getSections()) {
                View v = baseView.findViewWithTag(getString(Strings.checkbox_tag, languageInfo.shortName));
                if (v instanceof CheckBox) {
                    CheckBox check = (CheckBox) v;
                    boolean checked = check.isChecked();
                    editor.putBoolean(getResources().getString(languageInfo.preferenceKey), checked);
                }
            }
        }
        catch (DataFragmentException e) { }
        // Saved before super.onPause() so the values are written even if the activity is not
        // resumed.
        editor.apply();

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Load the state of the checkboxes
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        View baseView = findViewById(Ids.databases_frame);
        try {
            for (LanguageInfo languageInfo : getDataFragment().getSections()) {
                View v = baseView.findViewWithTag(getString(Strings.checkbox_tag, languageInfo.shortName));
                // A language with no saved value starts unchecked.
                boolean checked = sp.getBoolean(getResources().getString(languageInfo.preferenceKey), false);
                if (v != null && v instanceof CheckBox) {
                    final CheckBox check = (CheckBox) v;
                    check.setChecked(checked);
                    // The listener is attached after setChecked, so restoring the saved state does
                    // not trigger the guard.
                    check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean newState) {
                            // Re-checking calls this listener again with newState true, which does
                            // nothing, so there is no loop.
                            if (!newState && isNoneChecked()) {
                                // Make sure there is at least one checked
                                showMessage(Strings.no_checkbox_popup_title, Strings.no_checkbox_popup_message);
                                check.setChecked(true);
                            }
                        }
                    });
                }
            }
        }
        catch (DataFragmentException e) {}
        super.onResume();
    }
}
