/*
 * Screen listing the user's saved word lists and a history entry, with buttons to add a list and
 * to pick the sort order. populateLists rebuilds the rows from WordListManager's index, sorted in
 * a TreeSet whose order follows the sortMode bits. Tapping a row opens it, and a long press offers
 * delete or rename through the listener classes, which call back into refreshLists. On first
 * creation the screen also imports a word list from the launching intent's data URI and offers to
 * rename it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivorio.activities.BaseApplication;
import com.brivorio.activities.Brivorio_main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WordListPickerFragment extends MessageFragment implements Runnable {
    private final String tag = "WordListPickerFragment";

    /**
     * One row of the picker read from an index entry; its ordering depends on the enclosing
     * fragment's sortMode at compare time.
     */
    final class WordListEntry implements Comparable {
        int size;
        String name;
        Date created;

        /**
         * A missing key or bad value throws, and loadWordLists then skips that entry.
         */
        WordListEntry(JSONObject json) throws JSONException, ParseException {
            name = json.getString("Name");
            created = WordList.readDate(json, "Created");
            size = json.getInt("Size");
        }

        @Override
        public final String toString() {
            // The label is the name with its size in brackets, e.g. "Verbs (12)".
            return formatListLabel(name, size);
        }

        @Override
        public final int compareTo(Object another) {
            WordListEntry a = this;
            WordListEntry b = (WordListEntry) another;

            // Bit 0x01 reverses the order by swapping the operands, and bit 0x02 sorts by name
            // instead of creation date. So mode 0 is oldest first, 1 newest first, 2 by name and 3
            // by name reversed. For example, with mode 3, Apple against Zoo becomes
            // "Zoo".compareTo("Apple") > 0, so Apple sorts after Zoo.
            if ((sortMode & reverseFlag) > 0) {
                // swap sides
                WordListEntry x = a;
                a = b;
                b = x;
            }

            // The TreeSet treats a zero result as a duplicate, so two lists with the same name
            // under name sorting, or the same creation date under date sorting, show as one row.
            if ((sortMode & nameSortFlag) > 0) {
                return a.name.compareTo(b.name);
            } else {
                return a.created.compareTo(b.created);
            }
        }
    }

    /**
     * Holds the sort bits below, where 0 means ascending by creation date; besides this
     * initialiser, only SortOkListener assigns it, from the dialog's chosen index.
     */
    int sortMode = 0x00;
    final int reverseFlag = 0x01;
    final int nameSortFlag = 0x02;

    public WordListPickerFragment() {
    }

    /**
     * Returns the provider's display name for a content URI, or null when the query yields no
     * cursor or no row; once obtained, the cursor is always closed.
     */
    public static String getDisplayName(Context context, Uri uri) {
        String[] projection = { OpenableColumns.DISPLAY_NAME };

        Cursor cursor = context.getContentResolver().query(
                uri, projection, null, null, null);
        if (cursor == null) return null;
        String name = null;
        try {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return name;
    }

    private Set<WordListEntry> loadWordLists() {
        JSONArray arr = null;
        try {
            WordListManager manager = WordListManager.getInstance();
            JSONObject json = manager.loadIndex(getActivity());
            arr = WordListManager.getListsArray(json);
        } catch (IOException | JSONException e) {
            return Collections.emptySet();
        }

        TreeSet<WordListEntry> set = new TreeSet<>();
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject json = (JSONObject) arr.get(i);
                WordListEntry entry = new WordListEntry(json);
                set.add(entry);
            } catch (ParseException | JSONException e) {
                continue;
            }
        }
        return set;
    }

    private static void addListItem(LayoutInflater inflater,
                                    ViewGroup layout, String listName,
                                    View.OnClickListener clickAction,
                                    View.OnLongClickListener longClickAction) {
        // Inflated against the layout only for its layout params and attached by addView, so the
        // row is added exactly once.
        View button = inflater.inflate(AppResources.Layouts.word_list_preview,
                layout, false);

        ViewUtils.setText(button, AppResources.Ids.word_list_name, listName);

        layout.addView(button);

        button.setOnClickListener(clickAction);
        // The history row passes no long-press handler, so it gets no delete or rename menu.
        if (longClickAction != null) button.setOnLongClickListener(longClickAction);
    }

    void populateLists(View v, LayoutInflater inflater) {
        // A null view, as getView() gives before onCreateView returns, means there is nothing to
        // fill.
        if (v == null) return;

        ViewGroup linearLayout;
        try {
            linearLayout = (ViewGroup)ViewUtils.findViewOrThrow(
                    v, AppResources.Ids.word_list_picker_linearlayout);
        } catch (ViewNotFoundException e) {
            return;
        }
        linearLayout.removeAllViews();

        Set<WordListEntry> lists = loadWordLists();
        int listCount = 0;
        if (lists != null) {
            for (WordListEntry entry : lists) {
                addListItem(inflater, linearLayout, entry.toString(),
                        new ListClickListener(this, entry),
                        new ListLongClickListener(this, entry));
            }
            listCount = lists.size();
        }

        // The row container is hidden when there are no lists, including when the index couldn't
        // be read.
        if (listCount == 0) {
            linearLayout.setVisibility(View.GONE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
        }
    }

    private static String formatListLabel(String name, int size) {
        return String.format("%s (%d)", name, size);
    }

    final void refreshLists() {
        ViewGroup layout = null;
        try {
            // Searched from the activity's window rather than getView(); populateLists then looks
            // inside it for the row container, and if either is missing nothing changes.
            layout = (ViewGroup) ViewUtils.findViewOrThrow(
                    getActivity(), AppResources.Ids.word_list_selection_root);
        } catch (ViewNotFoundException e) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        populateLists(layout, inflater);
    }


    @Override
    public final int getPageType() {
        return BaseFragment.ModeId.word_lists;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup)inflater.inflate(
                AppResources.Layouts.wordlists_selection,
                container,
                false
        );

        // The new-list dialog gets a Runnable that refreshes the rows, for the manager to run.
        ViewUtils.setOnClick(root, AppResources.Ids.word_list_picker_add_list, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                WordListManager manager = WordListManager.getInstance();
                manager.showNewListDialog((Brivorio_main) getActivity(),
                        null, new Runnable() {
                            @Override
                            public final void run() {
                                refreshLists();

                            }
                        });
            }
        });
        try {
            // The sort button is wired only after this container is found and the history loads;
            // if either fails, both are skipped and the error is just logged.
            ViewGroup summarySection = (ViewGroup) ViewUtils.findViewOrThrow(
                    root, AppResources.Ids.history_list_container);

            WordListManager manager = WordListManager.getInstance();
            HistoryList history
                    = manager.getHistory((BaseApplication) getActivity().getApplication());

            ViewUtils.setOnClick(root, AppResources.Ids.sort_lists, new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // A one-element array shared by the choice and OK listeners: choices only
                    // update it, and sortMode changes only when OK is pressed. It starts at the
                    // current mode so that option is pre-checked.
                    final int[] selection = new int[1];
                    selection[0] = sortMode;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(AppResources.Strings.sort_popup_title)
                            .setSingleChoiceItems(AppResources.ArrayIds.sort_lists,
                                    selection[0], new SortChoiceListener(WordListPickerFragment.this, selection))
                            .setPositiveButton(AppResources.Strings.ok, new SortOkListener(WordListPickerFragment.this, selection))
                            .setNegativeButton(AppResources.Strings.cancel, new SortCancelListener(WordListPickerFragment.this));

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
            // add as normal entry
            View.OnClickListener historyListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Brivorio_main act = (Brivorio_main) getActivity();
                    act.showHistoryFragment();
                }
            };
            // The history shows as an ordinary row labelled with its name and size, and tapping it
            // opens the history screen.
            addListItem(inflater, summarySection,
                    formatListLabel(history.getName(), history.size()), historyListener, null);
        } catch (ViewNotFoundException | JSONException e) {
            e.printStackTrace();
        }

        // The fresh root isn't attached yet, so rows are filled from it directly instead of
        // through refreshLists.
        populateLists(root, inflater);

        if (savedInstanceState == null) {
            Activity act = getActivity();
            act.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // if we're started with an external word list
                    Uri uri = getActivity().getIntent().getData();
                    if (uri != null) {

                        WordList wl = null;
                        WordListManager manager = WordListManager.getInstance();
                        // The file is read while holding the manager's lock, serialising with
                        // other code that synchronises on it.
                        synchronized (manager) {
                            BufferedReader reader = null;
                            try {
                                InputStream in = getActivity().getContentResolver()
                                        .openInputStream(uri);
                                reader = new BufferedReader(new InputStreamReader(in));

                                JSONObject json = manager.readJson(reader);
                                // A list without a name gets an empty one, which later selects the
                                // empty-title import message.
                                if (!json.has("Name"))
                                    json.put("Name", "");
                                // The creation date is set to now, overwriting any date in the
                                // file.
                                WordList.putDate(json, new Date(), "Created");
                                wl = new WordList(json);

                            } catch (JSONException | IOException ex) {
                                ((Brivorio_main) getActivity())
                                        .showMessage(AppResources.Strings.wrong_file_title,
                                                AppResources.Strings.wrong_file_message);
                            }
                            finally {
                                if (reader != null) {
                                    try { reader.close(); } catch (IOException e) { }
                                }
                            }
                        }
                        // A failed read leaves wl null, so no rename dialog follows the error
                        // message.
                        if (wl != null) {
                            manager = WordListManager.getInstance();
                            // Characters the manager considers invalid are removed before the name
                            // is offered for renaming.
                            String strippedName = manager.stripInvalidChars(wl.getName());
                            wl.rename(strippedName);

                            manager = WordListManager.getInstance();
                            int msgId;
                            String displayName = wl.getName();
                            // For example, a file with no "Name" arrives here with an empty name
                            // and gets the empty-title message.
                            if (displayName != null && !displayName.isEmpty()) {
                                msgId = AppResources.Strings.import_list_message;
                            } else {
                                msgId = AppResources.Strings.import_list_message_empty_title;
                            }

                            // This fragment is passed along as well; as a Runnable, its run()
                            // refreshes the rows.
                            manager.showRenameDialog(
                                    getActivity(),
                                    WordListPickerFragment.this,
                                    wl,
                                    AppResources.Strings.import_list_title,
                                    msgId);
                        }
                    }
                    // The intent is replaced with an empty one whether or not a URI was found, so
                    // its data isn't imported again later.
                    getActivity().setIntent(new Intent());
                }
            });
        }

        return root;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Rows are rebuilt on each resume, after the parent's page-type, highlight and hint work.
        refreshLists();
    }

    @Override
    public final void run() {
        refreshLists();
    }
}
