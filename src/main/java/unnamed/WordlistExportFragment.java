/*
 * Shows one saved word list as a scrolling list of dictionary entries and exports it in one of
 * three formats, either saved to the public Downloads folder or sent by email. onCreateView reads
 * the list by the name passed in the arguments, fills the list view through WordListAdapter and
 * wires the export button to a format chooser. The chooser calls exportWithConfirmation, which may
 * first ask whether to include examples, and every path then ends in exportWordlist. The format
 * number means the same in all these methods: 0 is the word list file, 1 the deck, 2 text. The
 * adapter resolves each row's entry lazily through one card factory held in a static field shared
 * by all instances.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.brivorio.activities.BaseApplication;
import com.brivorio.activities.BrivorioActivity;
import com.brivorio.activities.Brivorio_main;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class WordlistExportFragment extends MessageFragment {
    /**
     * Set by loadWordlist from the fragment arguments and stays null when there are none;
     * exportWithConfirmation and onCreateView check for null before using it.
     */
    protected SavedWordList wordList;

    /**
     * Long toast used both when external storage isn't mounted and when writing the export throws
     * IOException.
     */
    private static void showSaveError(Activity activity) {
        Toast.makeText(activity, AppResources.Strings.unable_to_save,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Opens an email with an empty recipient, a subject built from the app label and list name,
     * the given body and an optional attachment; the text share passes a null uri and the file
     * shares pass an empty body.
     */
    private void shareByEmail(BrivorioActivity activity, Uri uri, String body) {
        EmailSender.send(activity,
                "",
                getString(AppResources.Strings.share_list_email_subject,
                        activity.getAppLabel(), wordList.getName()),
                body,
                uri);
    }

    /**
     * Reports whether the dictionary database opens through the data fragment;
     * exportWithConfirmation offers the include-examples choice only when this returns true.
     * Either exception type turns into false instead of propagating.
     */
    private boolean loadDataFragment()
    {
        try
        {
            BaseFragment dict = getDataFragment();
            dict.getDatabase(TatoebaRepository.databaseFileName(dict));
            return true;
        }
        catch (AbortException | DataFragmentException e)
        {
            return false;
        }
    }

    /**
     * Built once from the first data fragment passed to getCardFactory, then shared by every
     * adapter of every instance of this fragment.
     */
    private static Searchable sharedCardFactory = null;

    /**
     * Double-checked lock: the outer test skips locking once the factory exists, and the inner
     * test inside the lock keeps two threads from both building it. Later calls return the cached
     * factory and ignore their dict argument.
     */
    private static Searchable getCardFactory(BaseFragment dict) {
        if (sharedCardFactory == null) {
            synchronized (WordlistExportFragment.class) {
                if (sharedCardFactory == null) {
                    sharedCardFactory = dict.getLookupSource().getSearchable();
                }
            }
        }
        return sharedCardFactory;
    }

    @Override
    public final int getPageType() {
        return BaseFragment.ModeId.NO_TYPE;
    }

    // Formats: 0 = word list file, 1 = Anki deck, 2 = text
    public final void exportWithConfirmation(final int format, final boolean save)
    {
        // A list that could not be loaded has nothing to export.
        if (wordList == null) return;
        // Only formats 1 and 2 use includeExamples in exportWordlist, so only they get the
        // question, and only when the database opens; format 0, or a failed load, exports at once
        // without examples.
        if ((format == 1 || format == 2)
                && loadDataFragment())
        {
            BrivorioActivity activity = (BrivorioActivity) getActivity();
            if (activity == null)
            {
                // With no activity there is nowhere to show the dialog, so the export runs
                // straight away without examples.
                exportWordlist(format, save, false);
                return;
            }

            final WordlistExportFragment owner = this;
            TutorialStep dlg = new TutorialStep(
                    AppResources.Strings.export_example_title,
                    AppResources.Strings.export_example_message);
            // Yes exports with examples and No without; the abort button's runnable does nothing,
            // so choosing it starts no export.
            dlg.primaryAction = activity.createButton(
                    AppResources.Strings.yes,
                    new Runnable() {
                        @Override public void run() {
                            owner.exportWordlist(format, save, true);
                        }
                    });
            dlg.dismissAction = activity.createButton(
                    AppResources.Strings.no,
                    new Runnable() {
                        @Override public void run() {
                            owner.exportWordlist(format, save, false);
                        }
                    });
            dlg.secondaryAction = activity.createButton(
                    AppResources.Strings.abort_export,
                    new Runnable() {
                        @Override public void run() { }
                    });

            // From here the export happens only inside one of the button runnables, never directly
            // in this method.
            activity.enqueueDialog(dlg);
        }
        else
        {
            exportWordlist(format, save, false);
        }
    }

    /**
     * With save it writes into Downloads and toasts the resulting path; without it, it builds the
     * content and hands it to shareByEmail.
     */
    public final void exportWordlist(int format, boolean save, boolean includeExamples) {
        BrivorioActivity activity = (BrivorioActivity) getActivity();

        if (save) {
            try
            {
                final PermissionHelper helper = PermissionHelper.getInstance();
                // The save runs only when requestPermissions returns true for request code 6; when
                // it returns false nothing is written in this call.
                if (helper.requestPermissions(
                        activity,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        6))
                {
                    // Checked after the permission, so a missing or read-only volume shows the
                    // save error instead of attempting a write.
                    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        showSaveError(activity);
                    } else {
                        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        String path;
                        // Format 1 goes through WordlistExporter, 2 through exportText, and 0 or
                        // any unknown number falls to exportJson, so every value yields a path for
                        // the toast.
                        switch (format)
                        {
                            case 1:
                                path = new WordlistExporter(activity, wordList).export(folder, activity, includeExamples);
                                break;
                            case 2:
                                path = wordList.exportText(folder, getDataFragment(), includeExamples);
                                break;
                            case 0:
                            default:
                                path = wordList.exportJson(folder);
                        }
                        final String message = "Saved in " + path;
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (IOException e) {
                WordlistExportFragment.showSaveError(activity);
            } catch (DataFragmentException e) {
                /// ignore
            }
        } else {
            // Text goes out as the email body with no attachment; the other formats are written to
            // a file and attached.
            if (format == 2)
            {
                try
                {
                    shareByEmail(activity, null, wordList.toText(getDataFragment(), includeExamples));
                }
                catch (DataFragmentException e)
                {
                    // Ignore
                }
            }
            else {
                try {
                    SavedWordList list = wordList;
                    BaseApplication app = (BaseApplication) activity.getApplication();
                    File file = null;
                    // Only 0 and 1 set file here; format 2 was handled in the branch above.
                    switch (format)
                    {
                        case 0:
                            file = list.exportFile(app);
                            break;
                        case 1:
                            WordlistExporter exporter = new WordlistExporter(app, list);
                            exporter.prepare(getDataFragment(), includeExamples);
                            // prepare runs before listName is read and before writeTo; any earlier
                            // deck file with the same name is deleted before writeTo writes the
                            // new one.
                            file = WordListManager.getInstance().getListFile(app, exporter.listName + ".apkg");
                            if (file.exists()) {
                                file.delete();
                            }
                            exporter.writeTo(app, file);
                            break;
                    }
                    // FileProvider turns the file into a content uri a mail app can read; the
                    // authority, the app container identifier plus .provider, has to match the
                    // provider declared in the manifest.
                    Uri uri = FileProvider.getUriForFile(app,
                            app.getAppContainer().getIdentifier() + ".provider", file);

                    shareByEmail(activity, uri, "");
                } catch (IOException | JSONException | DataFragmentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks the list up under the Wordlist name argument, defaulting to an empty name; without
     * arguments wordList keeps its previous value.
     */
    protected void loadWordlist() {
        Bundle args = getArguments();
        if (args != null) {
            String wordlistName = args.getString("Wordlist name", "");
            wordList = WordListManager.getInstance().getList(
                    (BaseApplication) this.getActivity().getApplication(),
                    wordlistName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                AppResources.Layouts.wordlist, container, false);

        // Runs before the click listener and the title and adapter code below, all of which read
        // wordList.
        loadWordlist();

        ViewUtils.setOnClick(rootView, AppResources.Ids.export_list_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final WordlistExportFragment owner = WordlistExportFragment.this;
                // One-element array so the anonymous listeners can change the chosen format, which
                // a plain local captured by them could not. It starts at 0, also the item checked
                // when the dialog opens.
                final int[] format = {0};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(AppResources.Strings.export_popup_title)
                        .setSingleChoiceItems(AppResources.ArrayIds.export_formats, format[0], new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                format[0] = which;
                            }
                        })
                        .setPositiveButton(AppResources.Strings.export_popup_send, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Send shares with save false and Save writes to Downloads with
                                // save true, both with the format last picked.
                                owner.exportWithConfirmation(format[0], false);
                            }
                        })
                        .setNeutralButton(AppResources.Strings.export_popup_save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                owner.exportWithConfirmation(format[0], true);
                            }
                        })
                        .setNegativeButton(AppResources.Strings.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.create().show();
            }
        });

        if (wordList != null) {
            ViewUtils.setText(rootView, AppResources.Ids.fragment_title, wordList.getName());
        }

        if (rootView != null) {
            ListView wordListView = null;

            try {
                // Without the list view the method returns early and the empty-list indicator
                // stays as the layout set it.
                wordListView = (ListView) ViewUtils.findViewOrThrow(rootView, AppResources.Ids.word_list_linearlayout);
            } catch (ViewNotFoundException e) {
                return rootView;
            }

            JSONArray words = wordList == null ? null : wordList.getIds();
            if (wordListView != null && words != null) {
                wordListView.setAdapter(new WordListAdapter(words));
            }
            // The empty message shows when the list is missing or has no ids and hides otherwise.
            ViewUtils.setVisibility(rootView, AppResources.Ids.empty_list, words == null || words.length() == 0 ? View.VISIBLE : View.GONE);
        }

        return rootView;
    }

    /**
     * Adapter over the list's JSON ids; entries are looked up on demand and kept in cards, one
     * slot per id.
     */
    final class WordListAdapter extends BaseAdapter {
        private final JSONArray words;
        private final ResultElement cards[];
        private BaseFragment dataFragment = null;

        public WordListAdapter(JSONArray words) {
            this.words = words;
            // cards has the same length as words so positions map one to one; a failed
            // getDataFragment here leaves dataFragment null, and getCard tries again later.
            this.cards = new ResultElement[words.length()];
            try {
                this.dataFragment = getDataFragment();
            } catch (DataFragmentException e) {
                // Ignore
            }
        }

        /**
         * Reuses convertView when it is a ViewGroup, otherwise creates the card's entry view, then
         * binds the card. A bind failure hides the row with GONE; success sets VISIBLE again
         * because a reused view may have been hidden by an earlier failure.
         */
        private View getItemView(final ResultElement card, View convertView, ViewGroup parent) {
            if (card == null) {
                // An unresolved row (view type 3) is an empty view that keeps its position.
                return convertView != null ? convertView : new View(parent.getContext());
            }

            final ViewGroup view;

            if (convertView != null && convertView instanceof ViewGroup) {
                view = (ViewGroup) convertView;
            } else {
                view = card.createEntryView(getActivity().getLayoutInflater(), parent);
            }

            try {
                card.bindView(view, null, LayoutInflater.from(getActivity()), getDataFragment());
                view.setVisibility(View.VISIBLE);
            } catch (DataFragmentException | ResultElement.ElementCancel e) {
                view.setVisibility(View.GONE);
            }
            // A new listener is set on each bind so a reused view opens the card it now shows. If
            // showContent aborts, onFinished is called on the main activity when it is present.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        showContent(card);
                    } catch (AbortException e) {
                        Brivorio_main main = (Brivorio_main) getActivity();
                        if (main != null) {
                            main.onFinished();
                        }
                    }
                }
            });

            return view;
        }

        /**
         * Returns null for out-of-range positions or when lookup fails. Only non-null results are
         * cached, so a failed row is looked up again on each call. Example: if the lookup for
         * position 5 throws, getItemViewType(5) gives 3 and getView gives a blank view, and the
         * next call retries.
         */
        private ResultElement getCard(int position) {
            if (position < 0) {
                return null;
            }

            if (position >= cards.length) {
                return null;
            }

            ResultElement card = cards[position];
            if (card == null) {
                if (dataFragment == null) {
                    try {
                        dataFragment = getDataFragment();
                    } catch (DataFragmentException e) {
                        return null;
                    }
                }
                try {
                    card = getCardFactory(dataFragment).lookup(words.getString(position), dataFragment);
                } catch (EntryParseException | AbortException | BadKeyException | JSONException e) {
                    e.printStackTrace();
                    card = null;
                }
                if (card != null) {
                    cards[position] = card;
                }
            }

            return card;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getCount() {
            return words == null ? 0 : words.length();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public Object getItem(int position) {
            return getCard(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, which hasStableIds declares stable.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 3 marks rows whose card can't be resolved, matching the blank view getItemView
            // returns for them.
            ResultElement card = getCard(position);

            if (card == null) {
                return 3;
            }

            return card.getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(getCard(position), convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            // ListView requires every getItemViewType value to be below this count; 3 is the value
            // used for unresolved rows, leaving 0 to 2 for card types.
            return 4;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return getCount() <= 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }
}
