/*
 * Builds the flat row list of the search page from an ordered set of sections, each of which loads
 * its own rows lazily. getItems asks each section in turn to append a title row, its rows and,
 * when a full page came back, a show-more row. Selecting the show-more row widens the page and
 * starts a search task again. refresh loads a section only while it is pending, and setItems
 * decides that state. SearchList fills its sections from a typed query, while HomeList shows
 * untitled history and word-list sections that override refresh.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivorio.activities.BaseApplication;
import com.brivorio.activities.Brivorio_main;
import com.brivorio.hanyou.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

abstract class SectionedList {
    abstract class Section {
        /**
         * Number of rows a load asks for; show more raises it, and setItems(null) resets it to 30.
         */
        protected int pageSize = 30;
        protected final String title;

        /**
         * Starts true so the first refresh loads, and stays true after any load that returns
         * without calling setItems.
         */
        boolean loadPending = true;
        List<? extends ListItem> items;

        Section(String title) {
            this(title, 30);
        }

        /**
         * Sections built this way have an empty title, so the base refresh never loads them.
         */
        Section(int pageSize) {
            this("", pageSize);
        }

        Section(String title, int pageSize) {
            this.title = title;
            this.pageSize = pageSize;
        }

        protected abstract int getTitleRes();

        protected abstract void load();

        /**
         * Any non-null list, even an empty one, marks the section loaded; null returns it to
         * pending with the default page size.
         */
        protected final void setItems(List<? extends ListItem> items) {
            this.items = items;
            if (items == null) {
                this.pageSize = 30;
                this.loadPending = true;
            } else {
                this.loadPending = false;
            }
        }

        /**
         * A section loads only when it has a title and is still pending, so it is not queried
         * again until setItems(null) or show more makes it pending.
         */
        protected void refresh() {
            if (this.title == null
                    || this.title.isEmpty()) {
                return;
            }
            if (!this.loadPending) {
                return;
            }
            load();
        }

        final void addTo(final List<ListItem> items) {
            // A section that is unloaded or returned no rows adds nothing, not even its title.
            if (this.items == null || this.items.isEmpty()) {
                return;
            }
            items.add(new ListItem() {
                @Override
                public final int getViewType() {
                    // View type 2 is the section title row; type 3 below is the show-more row.
                    return 2;
                }

                @Override
                public final ViewGroup createView(final LayoutInflater inflater, final ViewGroup parent) {
                    return (ViewGroup)inflater.inflate(AppResources.Layouts.search_fragment_section_title, parent, false);
                }

                @Override
                public final void onSelected() {}

                @Override
                public final void bindView(final ViewGroup view, final String searchHint, final LayoutInflater viewInflater, final BaseFragment page) {
                    // The title text comes from getTitleRes; a missing title view is only logged.
                    try {
                        ((TextView)ViewUtils.findViewOrThrow(view, AppResources.Ids.section_title)).setText(getTitleRes());
                    } catch (ViewNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            items.addAll(this.items);
            // A full page suggests more results: with a page size of 30, 30 rows add the show-more
            // row and 29 do not.
            if (this.items.size() >= this.pageSize) {
                items.add(new ListItem() {
                    @Override
                    public final int getViewType() {
                        return 3;
                    }

                    @Override
                    public final ViewGroup createView(final LayoutInflater inflater, final ViewGroup parent) {
                        return (ViewGroup)inflater.inflate(AppResources.Layouts.search_fragment_show_more, parent, false);
                    }

                    @Override
                    public final void onSelected() {
                        if (Section.this.items != null) {
                            // Does nothing when the rows no longer fill a page.
                            if (Section.this.items.size() < Section.this.pageSize) {
                                return;
                            }
                            // Grows the page by 20 (30 to 50 on the first press), marks the
                            // section pending and starts a search task with the title and this
                            // list. The adapter must be the search fragment's result adapter, or
                            // the cast throws.
                            Section.this.pageSize += 20;
                            Section.this.loadPending = true;
                            new SearchFragment.SearchTask((SearchFragment.ResultAdapter)SectionedList.this.adapter, title, SectionedList.this).execute(new Void[0]);
                        }
                    }

                    @Override
                    public final void bindView(final ViewGroup view, final String searchHint, final LayoutInflater viewInflater, final BaseFragment page) {
                    }
                });
            }
        }
    }

    /**
     * Rows are shown in the order the sections are added here.
     */
    protected final List<Section> sections = new LinkedList<Section>();
    protected final BaseAdapter adapter;

    public SectionedList(final BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public final int getCount() {
        return this.sections.size();
    }

    /**
     * Builds a new list on each call from the sections' current rows.
     */
    public List<ListItem> getItems() {
        final List<ListItem> items = new LinkedList<ListItem>();
        for (final Section section : this.sections) {
            section.addTo(items);
        }
        return items;
    }

    /**
     * The index must lie within the sections, or LinkedList.get throws IndexOutOfBoundsException.
     */
    public final void refreshSection(final int index) {
        this.sections.get(index).refresh();
    }

    final static class SearchList extends SectionedList {
        /**
         * Creates a section list from a base criteria
         */
        public SearchList(final BaseFragment page, final BaseAdapter adapter, final String query) {
            super(adapter);
            // Fetched once and shared by the first three sections below.
            final Searchable searchable = page.getLookupSource().getSearchable();
            // Sections, in display order: exact matches, characters, suggestions with a page of
            // 10, results per analysed token, and example sentences with a page of 5.
            this.sections.add(new Section(query) {
                @Override
                protected final int getTitleRes() {
                    return AppResources.Strings.exact_results;
                }

                @Override
                protected final void load() {
                    this.setItems(searchable.searchWithLimit(page, this.title, this.pageSize));
                }
            });
            this.sections.add(new Section(query) {
                @Override
                protected final int getTitleRes() {
                    page.getLookupSource();
                    return R.string.hanzi;
                }

                @Override
                protected final void load() {
                    this.setItems(searchable.searchCharacters(page, this.title, this.pageSize));
                }
            });
            this.sections.add(new Section(query, 10) {
                @Override
                protected final int getTitleRes() {
                    return AppResources.Strings.suggestion_results;
                }

                @Override
                protected final void load() {
                    this.setItems(searchable.searchSuggestions(page, this.title, this.pageSize));
                }
            });
            this.sections.add(new Section(query) {
                @Override
                protected final int getTitleRes() {
                    return AppResources.Strings.tokenized_results;
                }

                @Override
                protected final void load() {
                    // Identities already shown by the other sections are collected (this one's
                    // previous page is loaded again); they must be mutually comparable for the
                    // TreeSet.
                    final Set<Object> used = new TreeSet<Object>();
                    // getItems includes this section's own rows, and the contains check keeps them
                    // out of the used set so a reload can list them again.
                    for (final ListItem item : SearchList.this.getItems()) {
                        if (item instanceof ResultElement && (this.items == null || !this.items.contains(item))) {
                            used.add(((ResultElement)item).getText());
                        }
                    }
                    try {
                        final List<ResultElement> items = new LinkedList<ResultElement>();
                        final Searchable searchable = page.getLookupSource().getSearchable();
                        // The lookup source's analyser splits the title into morphemes, and each
                        // morpheme is searched as a Token criterion.
                        final List<? extends MorphemeNode> tokenized = page.getLookupSource().createAnalyser(page).analyse(this.title);
                        for (final MorphemeNode morpheme : tokenized) {
                            for (final ResultElement result : searchable.searchByCriteria(page, new Token(morpheme))) {
                                //No item result must appear twice
                                if (used.contains(result.getText())) {
                                    continue;
                                }
                                items.add(result);
                                // Recording each kept text also drops repeats between morphemes,
                                // so a word found for two morphemes is kept only the first time.
                                used.add(result.getText());
                            }
                        }
                        this.setItems(items);
                    } catch (final DataException e) {
                        // Without setItems the rows stay as they were, and a first load stays
                        // pending.
                        e.printStackTrace();
                    }
                }
            });
            this.sections.add(new Section(query, 5) {
                @Override
                protected final int getTitleRes() {
                    return AppResources.Strings.example_results;
                }

                private String[] tokenize(final BaseFragment part) {
                    final Analyser tokenizer = part.getLookupSource().createFallbackAnalyser(part);
                    // Splits on any whitespace or on the ideographic space U+3000; runs of spaces
                    // give empty tokens, which the highlight loop skips.
                    final String[] tokens = this.title.split("[\\s\u3000]");
                    for (int i = 0; i < tokens.length; ++i) {
                        try {
                            // Each token is replaced by its search segmentation when the analyser
                            // accepts it.
                            tokens[i] = TatoebaRepository.segmentForSearch(tokens[i], tokenizer);
                        } catch (BadKeyException e) {
                            //the token stays as typed
                        }
                    }
                    return tokens;
                }

                @Override
                protected final void load() {
                    try {
                        final List<TatoebaPanel> items = TatoebaRepository.searchSentences(page, this.title, this.pageSize);
                        final String[] tokens = tokenize(page);
                        for (final TatoebaPanel result : items) {
                            // Sets the row's view type to 6, then rebuilds its highlight offsets
                            // from scratch.
                            result.viewType = 6;
                            result.highlightOffsets = new ArrayList<Integer>(tokens.length);
                            for (int i = 0; i < tokens.length; ++i) {
                                final String token = tokens[i];
                                if (token.isEmpty()) {
                                    continue;
                                }
                                int lastIndex = -1;
                                // Each search starts one past the last match, so every occurrence
                                // is found, overlapping ones included.
                                while ((lastIndex = result.originalText.indexOf(token, lastIndex + 1)) >= 0) {
                                    // Every token except the last must end at a boundary. A match
                                    // is dropped when it ends the text or is followed by a letter,
                                    // a digit or a CJK ideograph. The last token may match
                                    // anywhere.
                                    if (i != tokens.length - 1) {
                                        final int endIndex = lastIndex + token.length();
                                        if (endIndex >= result.originalText.length()) {
                                            continue;
                                        }
                                        final char nestedChar = result.originalText.charAt(endIndex);
                                        if (Character.isLetterOrDigit(nestedChar)) {
                                            continue;
                                        }
                                        final Character.UnicodeBlock block = Character.UnicodeBlock.of(nestedChar);
                                        if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                                                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                                                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B) {
                                            continue;
                                        }
                                    }
                                    // The offset is counted without zero-width spaces (U+200B).
                                    // For the text a, U+200B, b, space, c and the token c, the
                                    // match at 4 is stored as 3.
                                    String sourceText = result.originalText.substring(0, lastIndex);
                                    sourceText = sourceText.replaceAll("\u200B", "");
                                    result.highlightOffsets.add(sourceText.length());
                                }
                            }
                            // Highlights come from these offsets; highlightQuery is overwritten
                            // with the query.
                            TatoebaPanel.applyHighlights(result.wordList, result.highlightOffsets);
                            result.highlightQuery = this.title;
                        }
                        // The page of sentences is stored even when no token matched.
                        this.setItems(items);
                    } catch (final DataException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Creates a section list that displays a list inside the search page to
     * handle the search history and word lists
     *
     */
    static final class HomeList extends SectionedList {
        final ListItem header;

        public HomeList(final BaseFragment fragment, final BaseAdapter adapter) {
            super(adapter);

            // History section: up to 5 stored entry ids, each looked up as a result row.
            this.sections.add(new Section(5) {
                @Override
                protected final int getTitleRes() {
                    return AppResources.Strings.history;
                }

                @Override
                protected final void load() {
                    final Activity activity = fragment.getActivity();
                    // With no activity, or no history below, the method returns without calling
                    // setItems, so the section stays pending and the next refresh tries again.
                    if (activity == null) {
                        return;
                    }
                    // Any of the listed errors is ignored and skips setItems, which leaves the
                    // section pending.
                    try {
                        final JSONArray historyEntries = WordListManager.getInstance().getHistory((BaseApplication)activity.getApplication())
                                .getIds();
                        final Searchable searchable = fragment.getLookupSource().getSearchable();
                        if (historyEntries == null) {
                            return;
                        }
                        final List<ResultElement> items = new ArrayList<ResultElement>();
                        // Takes the first pageSize ids in stored order: 8 entries with a page of 5
                        // load the first 5.
                        for (int i = 0; i < historyEntries.length() && i < this.pageSize; ++i) {
                            items.add(searchable.lookup(historyEntries.getString(i), fragment));
                        }
                        this.setItems(items);
                    } catch (JSONException | DataException | EntryParseException | BadKeyException e) {
                    }
                }

                @Override
                protected final void refresh() {
                    //This section has no title, so only the loaded state is checked
                    if (this.loadPending) {
                        this.load();
                    }
                }
            });

            // Word-list section with a page of 10: one row for each stored list name.
            this.sections.add(new Section(10) {
                @Override
                protected final int getTitleRes() {
                    return AppResources.Strings.lists;
                }

                @Override
                protected final void load() {
                    final List<ListItem> items = new ArrayList<ListItem>();
                    // The activity must be a Brivorio_main; null passes the cast and is handled
                    // next.
                    final Brivorio_main activity = (Brivorio_main)fragment.getActivity();
                    if (activity == null) {
                        return;
                    }
                    try {
                        for (final String name : WordListManager.getInstance().getListNames(activity)) {
                            // View type 4 rows show the list name; selecting one opens that word
                            // list through the activity.
                            items.add(new ListItem() {
                                @Override
                                public final int getViewType() {
                                    return 4;
                                }

                                @Override
                                public final ViewGroup createView(final LayoutInflater inflater, final ViewGroup parent) {
                                    return (ViewGroup)inflater.inflate(AppResources.Layouts.word_list_preview, parent, false);
                                }

                                @Override
                                public final void onSelected() {
                                    activity.showWordlistFragment(name);
                                }

                                @Override
                                public final void bindView(final ViewGroup view, final String searchHint, final LayoutInflater viewInflater, final BaseFragment page) {
                                    ViewUtils.setText(view, AppResources.Ids.word_list_name, name);
                                    view.setBackgroundColor(activity.getResources().getColor(AppResources.Colors.background_color));
                                }
                            });
                        }
                    } catch (JSONException | IOException e) {
                    }

                    // Reached even when reading the names fails, with the rows built so far, so
                    // the section then counts as loaded.
                    this.setItems(items);
                }

                @Override
                protected final void refresh() {
                    //This section has no title, so only the loaded state is checked
                    if (this.loadPending) {
                        this.load();
                    }
                }
            });
            ((Brivorio_main)fragment.getActivity()).isFeatureUnlocked();
            this.header = null;
        }

        @Override
        public final List<ListItem> getItems() {
            final List<ListItem> items = new ArrayList<ListItem>();
            // The constructor sets header to null, so only the sections' rows are returned.
            if (this.header != null) {
                items.add(this.header);
            }
            items.addAll(super.getItems());
            return items;
        }
    }

}
