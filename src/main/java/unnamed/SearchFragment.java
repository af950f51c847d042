/*
 * Runs a dictionary search screen: each edit of the text field launches a background task that
 * fills a result list section by section, and three inputs (handwriting, radicals, soft keyboard)
 * are chosen through a static mode shared with the click listeners. Listeners set mode, then call
 * a show method that hides the other inputs, opens the chosen one, refreshes the mode buttons and
 * reports panel height to the bar positioner. A layout listener and a 500 ms poll reposition the
 * bar in keyboard mode. The field reference is guarded by a lock and cleared on destroy.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.brivorio.activities.Brivorio_main;
import com.brivorio.dictionary.EntryViewGroup;
import com.brivorio.drawing.DrawInputView;
import com.brivorio.drawing.SuggestionView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

public final class SearchFragment extends ClosableFragment implements SuggestionListener {
    /**
     * Static, so all instances share it; listener classes write it directly before calling the
     * show methods. NONE means no choice yet and is replaced by defaultMode in onCreateView.
     */
    static int mode = Mode.NONE;
    /**
     * Mode adopted on view creation while mode is still NONE.
     */
    public static int defaultMode = Mode.KEYBOARD;

    /**
     * Set in onCreateView and cleared in onDestroy; null means there is no usable field, and the
     * methods that read text hold lock.
     */
    private EditText searchText;
    /**
     * Self-reposting poll started in onResume; setting it to null in onPause ends the loop,
     * because the runnable re-posts only while this field is non-null.
     */
    private Runnable pollRunnable;
    /**
     * Created in onCreateView before the layout listener is added, so layout callbacks find it
     * set.
     */
    private KeyboardPositionListener keyboardListener;
    /**
     * Most recent search; replaced on each search call after an unfinished one is cancelled.
     */
    private SearchTask searchTask;
    /**
     * Whether an input panel is open; saved under Input_open and read back on recreation.
     */
    private boolean inputOpen;

    /**
     * One adapter is reused by every search task, so each new task's results replace the list in
     * place.
     */
    private final ResultAdapter resultAdapter = new ResultAdapter(new LinkedList<ListItem>());
    private final Object lock = new Object();

    /**
     * Keeps list order, so index 0 stays the most recent query when written to preferences.
     */
    private static JSONArray toJsonArray(ArrayList<String> list) {
        final JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            jsonArray.put(list.get(i));
        }
        return jsonArray;
    }

    @Override
    protected int getPageType() {
        return BaseFragment.ModeId.SEARCH;
    }

    public void clearSearchText() {
        synchronized (lock) {
            if (searchText != null) {
                searchText.setText("");
            }
        }
    }

    private ViewGroup findViewGroup(int id) throws ViewNotFoundException {
        return (ViewGroup) ViewUtils.findViewOrThrow(getActivity(), id);
    }

    private static DrawInputView findDrawInputView(ViewGroup imeContainer) throws ViewNotFoundException {
        return (DrawInputView) ViewUtils.findViewOrThrow(imeContainer, R.id.input_view);
    }

    private static SuggestionView findSuggestionView(ViewGroup imeContainer) throws ViewNotFoundException {
        return (SuggestionView) ViewUtils.findViewOrThrow(imeContainer, R.id.input_method_suggestion_view);
    }

    /**
     * Zero-width spaces (U+200B) are removed, so text made only of them counts as empty and yields
     * the home list; throws when the field is gone.
     */
    private String getSearchText() throws SearchException {
        synchronized (lock) {
            if (searchText == null) {
                throw new SearchException();
            }
            return searchText.getText().toString().replaceAll("\u200b", "");
        }
    }

    /**
     * A missing bar or root view is ignored.
     */
    private void setKeyboardButtonsVisibility(int visibility) {
        try {
            ViewUtils.setVisibility(findViewGroup(R.id.dictionary_search_root), R.id.keyboardButtons, visibility);
        } catch (ViewNotFoundException e) {
        }
    }

    /**
     * Inserts at the selection start without replacing any selected text, then clears the drawing
     * canvas so the next character is drawn on a blank area.
     */
    @Override
    public void insertText(String text) {
        synchronized (lock) {
            if (searchText == null) {
                return;
            }
            final int index = searchText.getSelectionStart();
            searchText.getText().insert(index, text);
        }
        try {
            ViewGroup container = findViewGroup(R.id.ime_container);
            findDrawInputView(container).clear();
        } catch (ViewNotFoundException e) {
        }
    }

    /**
     * A null list shows an empty suggestion row; only each word's text is passed on and the scores
     * are dropped.
     */
    public void showSuggestions(List<ScoredWord> suggestions) {
        try {
            List<String> list = new LinkedList<>();
            if (suggestions != null) {
                for (ScoredWord word : suggestions) {
                    list.add(word.word);
                }
            }
            ViewGroup container = findViewGroup(R.id.ime_container);
            findSuggestionView(container).setText(list);
        } catch (ViewNotFoundException e) {
        }
    }

    /**
     * Runs on the UI thread, and mode is checked when it runs, not when it is posted. The visible
     * frame bottom is taken as the top of the soft keyboard; the bar shows when that lies more
     * than 10 px above the root bottom. Example: root 1800, frame bottom 1100 gives 1100 < 1790,
     * so VISIBLE; frame bottom 1795 gives GONE.
     */
    private void postLayoutUpdate(final View rootView) {
        final Activity a = getActivity();
        if (a == null) {
            return;
        }
        if (rootView == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mode == Mode.KEYBOARD) {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    keyboardListener.onKeyboardLowered(r.bottom);
                    setKeyboardButtonsVisibility(r.bottom < rootView.getHeight() - 10 ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Uses INVISIBLE, so the panel keeps its layout space, and requests a root layout so the
     * global layout listener fires. Returns whether the panel had been VISIBLE.
     */
    private boolean hideGroup(int id) throws ViewNotFoundException {
        ViewGroup container = findViewGroup(id);
        boolean isVisible = container.getVisibility() == View.VISIBLE;
        container.setVisibility(View.INVISIBLE);
        View rootView = container.getRootView();
        rootView.requestLayout();
        return isVisible;
    }

    /**
     * Focus goes to the field before the panel appears. The height is read in a posted runnable
     * because it is only measured after the next layout pass, and it is then passed to
     * onKeyboardRaised.
     */
    private void showGroup(final int id) throws ViewNotFoundException {
        final ViewGroup container = findViewGroup(id);
        if (searchText != null) {
            searchText.requestFocus();
        }
        container.setVisibility(View.VISIBLE);
        container.post(new Runnable() {
            @Override
            public void run() {
                keyboardListener.onKeyboardRaised(container.getHeight());
            }
        });
    }

    final class SearchException extends Exception {
        private SearchException() {
        }
    }

    /**
     * Locking on the task class serialises calls across instances. An unfinished earlier task is
     * cancelled before a new one starts with the current text; if the field is gone or the data
     * fragment is unavailable, the exception is swallowed and no new task runs.
     */
    void search() {
        synchronized (SearchTask.class) {
            if (searchTask != null) {
                if (searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                    searchTask.cancel(true);
                }
            }
            try {
                searchTask = new SearchTask(resultAdapter, getSearchText(), getDataFragment());
                searchTask.execute();
            } catch (SearchException | DataFragmentProvider.DataFragmentException e) {
            }
        }
    }

    /**
     * When the container is missing, the buttons are refreshed and false is returned, as if
     * nothing had been visible.
     */
    private boolean hideRadicalsContainer() {
        try {
            return hideGroup(R.id.radicals_container);
        } catch (ViewNotFoundException e) {
            updateModeButtons();
            return false;
        }
    }

    /**
     * Same contract as hideRadicalsContainer, for the handwriting panel.
     */
    public boolean hideImeContainer() {
        try {
            return hideGroup(R.id.ime_container);
        } catch (ViewNotFoundException e) {
            updateModeButtons();
            return false;
        }
    }

    /**
     * Callers set mode first. The other two inputs are closed before this panel opens, and the bar
     * is shown and inputOpen set even when the panel is missing.
     */
    final void showHandwritingInput() {
        hideKeyboard();
        hideRadicalsContainer();
        try {
            showGroup(R.id.ime_container);
        } catch (ViewNotFoundException e) {
        }
        updateModeButtons();
        setKeyboardButtonsVisibility(View.VISIBLE);
        inputOpen = true;
    }

    /**
     * Mirror of showHandwritingInput with the two panels swapped.
     */
    final void showRadicalsInput() {
        hideKeyboard();
        hideImeContainer();
        try {
            showGroup(R.id.radicals_container);
        } catch (ViewNotFoundException e) {
        }
        updateModeButtons();
        setKeyboardButtonsVisibility(View.VISIBLE);
        inputOpen = true;
    }

    /**
     * Hides the soft keyboard for the field's window, then refreshes the mode buttons even when
     * the field is null.
     */
    final void hideKeyboard() {
        if (searchText != null) {
            Context mContext = searchText.getContext();
            InputMethodManager imm = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
        updateModeButtons();
    }

    /**
     * Both panels are hidden before the soft keyboard is forced open, and a layout update is
     * posted to place the button bar above it. No keyboard request is made without a field.
     */
    final void showKeyboardInput() {
        hideImeContainer();
        hideRadicalsContainer();
        if (searchText != null) {
            Context mContext = searchText.getContext();
            InputMethodManager imm = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
            postLayoutUpdate(getView());
        }
        updateModeButtons();
        setKeyboardButtonsVisibility(View.VISIBLE);
        inputOpen = true;
    }

    /**
     * Each button is looked up separately, so a missing one does not stop the others; at most one
     * button, the one for the current mode, ends up selected.
     */
    private void updateModeButtons() {
        try {
            ViewUtils.findViewOrThrow(getActivity(), R.id.handwriting_button).setSelected(mode == Mode.HANDWRITING);
        } catch (ViewNotFoundException e) {
        }
        try {
            ViewUtils.findViewOrThrow(getActivity(), R.id.radicals_button).setSelected(mode == Mode.RADICALS);
        } catch (ViewNotFoundException e) {
        }
        try {
            ViewUtils.findViewOrThrow(getActivity(), R.id.keyboard_button).setSelected(mode == Mode.KEYBOARD);
        } catch (ViewNotFoundException e) {
        }
    }

    public boolean hideInputPanels() {
        // The non-short-circuit | hides both containers even when the first was visible; the
        // result is true if either was.
        boolean wasVisible = hideImeContainer() | hideRadicalsContainer();
        setKeyboardButtonsVisibility(View.GONE);
        inputOpen = false;
        return wasVisible;
    }

    /**
     * Removes the character before the cursor and does nothing at position 0. Example: "abcd" with
     * the cursor at 3 deletes range 2–3, leaving "abd".
     */
    public void deleteCharacter() {
        EditText e = searchText;
        if (e == null) {
            return;
        }
        final int index = e.getSelectionStart();
        if (index > 0) {
            e.getText().delete(index - 1, index);
        }
    }

    /**
     * Reopens the panel for the current mode; with NONE nothing opens, but inputOpen is still set
     * to true.
     */
    public void restoreMode() {
        if (mode == Mode.HANDWRITING) {
            showHandwritingInput();
        } else if (mode == Mode.KEYBOARD) {
            showKeyboardInput();
        } else if (mode == Mode.RADICALS) {
            showRadicalsInput();
        }
        inputOpen = true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Because mode is static, later instances keep the last choice, and only an unset mode
        // falls back to defaultMode.
        if (mode == Mode.NONE) {
            mode = defaultMode;
        }
        // Restores the flag written by onSaveInstanceState; a fresh start assumes input is closed.
        if (savedInstanceState != null) {
            inputOpen = savedInstanceState.getBoolean("Input_open", false);
        } else {
            inputOpen = false;
        }
        Activity activity = getActivity();

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        View v = inflater.inflate(R.layout.search_fragment_layout, container, false);
        addViewToData(v);

        try {
            ViewUtils.findViewOrThrow(v, R.id.dictionary_erase_button).setOnClickListener(new EraseClickListener(this));
        } catch (ViewNotFoundException e) {
        }
        EditText e = null;
        try {
            e = (EditText) ViewUtils.findViewOrThrow(v, R.id.dictionary_search_text);
        } catch (ViewNotFoundException e2) {
        }
        if (e != null) {
            // Assigned under lock to match the readers in getSearchText, insertText and
            // clearSearchText.
            synchronized (lock) {
                searchText = e;
            }
            e.addTextChangedListener(new SearchTextWatcher(this, e));
            e.setOnClickListener(new SearchTextClickListener(this));
            e.setOnFocusChangeListener(new SearchTextFocusListener(this));
            // Only when the main activity's static showKeyboard flag is set is the field made
            // focusable, with focus and the mode's panel requested on a later pass of the UI
            // queue.
            if (Brivorio_main.showKeyboard) {
                e.setFocusable(true);
                e.setFocusableInTouchMode(true);
                e.post(new FocusRequestRunnable(this, e));
            }
        }
        ViewUtils.setOnClick(v, R.id.handwriting_button, new HandwritingClickListener(this));
        ViewUtils.setOnClick(v, R.id.keyboard_button, new KeyboardClickListener(this));
        ViewUtils.setOnClick(v, R.id.radicals_button, new RadicalsClickListener(this));
        ViewUtils.setOnClick(v, R.id.keyboard_hide_button, new KeyboardHideClickListener(this));
        keyboardListener = new KeyboardPositionController(this, v);
        ViewTreeObserver viewTreeObserver = v.getViewTreeObserver();
        // Every layout pass may reflect the soft keyboard moving, so the bar's position and
        // visibility are refreshed each time.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                postLayoutUpdate(v);
            }
        });
        // The radicals panel contents come from the data fragment; if it is unavailable, the
        // container is missing or creation aborts, the radicals button is hidden instead.
        try {
            getDataFragment().createViews(this, inflater,
                    (ViewGroup) ViewUtils.findViewOrThrow(v, R.id.radicals_container));
        } catch (DataFragmentProvider.DataFragmentException | ViewNotFoundException | AbortException e3) {
            ViewUtils.setVisibility(v, R.id.radicals_button, View.GONE);
        }

        // The handwriting layout is inflated into ime_container. The drawing view and the
        // suggestion view both send characters back through insertText, and the suggestion view
        // can clear the drawing view. A missing suggestion view skips only its own wiring; a
        // missing drawing view also skips the eraser, undo and delete buttons.
        try {
            ViewGroup vg = (ViewGroup) ViewUtils.findViewOrThrow(v, R.id.ime_container);
            inflater.inflate(R.layout.input_layout, vg);
            DrawInputView inputView = findDrawInputView(vg);
            inputView.setCharactersListener(this);
            try {
                SuggestionView suggestionView = findSuggestionView(vg);
                suggestionView.setCharactersListener(this);
                suggestionView.setClearListener(inputView);
            } catch (ViewNotFoundException eCaught4) {
            }
            ViewUtils.setOnClick(vg, R.id.input_eraser, new EraserClickListener(this, inputView));
            ViewUtils.setOnClick(vg, R.id.input_undo, new UndoClickListener(this, inputView));
            ViewUtils.setOnClick(vg, R.id.input_delete, new DeleteClickListener(this));
        } catch (ViewNotFoundException eCaught2) {
        }

        // The placeholder is forced visible so that touching it closes the input panels.
        try {
            View dummy = ViewUtils.findViewOrThrow(v, R.id.ime_dummy);
            dummy.setVisibility(View.VISIBLE);
            dummy.setOnTouchListener(new ImeDummyTouchListener(this));
        } catch (ViewNotFoundException eCaught) {
        }

        ListView resultList = null;
        try {
            resultList = (ListView) ViewUtils.findViewOrThrow(v, R.id.search_fragment_listview);
        } catch (ViewNotFoundException eCaught) {
        }
        if (resultList != null) {
            resultList.setFooterDividersEnabled(false);
            resultList.setAdapter(resultAdapter);
        }

        return v;
    }

    @Override
    public void onDestroy() {
        // Nulled under lock so that later insertText calls return and getSearchText throws,
        // instead of touching a destroyed view.
        synchronized (lock) {
            searchText = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Detaches this fragment as the drawing view's character listener, then hides and empties
        // the container before the view is torn down.
        try {
            ViewGroup containerWrapper = findViewGroup(R.id.ime_container);
            DrawInputView inputView = findDrawInputView(containerWrapper);
            inputView.setCharactersListener(null);
            containerWrapper.setVisibility(View.INVISIBLE);
            containerWrapper.removeAllViews();
        } catch (ViewNotFoundException eCaught) {
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Clearing the field stops the layout poll started in onResume.
        pollRunnable = null;
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Results are rebuilt from the current text on every resume.
        if (searchText != null) {
            search();
        }
        final Handler handler = new Handler();
        // Runs once immediately, then every 500 ms on the handler of the thread that ran onResume
        // while pollRunnable is non-null, updating the bar only in keyboard mode.
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                if (mode == Mode.KEYBOARD) {
                    postLayoutUpdate(getView());
                }
                if (pollRunnable != null) {
                    handler.postDelayed(pollRunnable, 500);
                }
            }
        };
        pollRunnable.run();
        updateModeButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("Input_open", inputOpen);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Implemented by KeyboardPositionController; raised receives a panel height and lowered
     * receives the bottom of the visible display frame.
     */
    interface KeyboardPositionListener {
        void onKeyboardRaised(float y);

        void onKeyboardLowered(float y);
    }

    /**
     * Plain int constants rather than an enum; NONE marks an unset mode.
     */
    static final class Mode {
        public static final int HANDWRITING = 1;
        public static final int RADICALS = 2;
        public static final int KEYBOARD = 3;
        public static final int NONE = 4;
        private static final int[] modeValues = {HANDWRITING, RADICALS, KEYBOARD, NONE};

        /**
         * Returns a copy so callers cannot change the shared array.
         */
        public static int[] copyValues() {
            return modeValues.clone();
        }

        protected Mode() {
        }
    }

    /**
     * Publishes intermediate lists as sections finish; each list goes to the shared adapter on the
     * UI thread together with the query.
     */
    public static class SearchTask extends AsyncTask<Void, List<ListItem>, Void> {
        private final ResultAdapter adapter;
        private final String query;
        private final SectionedList results;

        /**
         * A null or empty query picks the home list; any other text builds a search list for it.
         */
        public SearchTask(ResultAdapter adapter, String query, BaseFragment fragment) {
            this(adapter, query, query != null && !query.isEmpty() ? new SectionedList.SearchList(fragment, adapter, query)
                    : new SectionedList.HomeList(fragment, adapter));
        }

        public SearchTask(ResultAdapter adapter, String query, SectionedList results) {
            super();
            this.adapter = adapter;
            this.query = query;
            this.results = results;
        }

        /**
         * Sections are refreshed in order, with cancellation checked before the first and after
         * each one. Intermediate results are published after every section except the last, whose
         * full list arrives through onPostExecute. Example: three sections publish after sections
         * 0 and 1, and section 2 is delivered on completion.
         */
        @Override
        protected Void doInBackground(Void[] params) {
            if (isCancelled()) {
                return null;
            }
            for (int i = 0; i < results.getCount(); i++) {
                results.refreshSection(i);
                if (i < results.getCount() - 1) {
                    publishProgress(results.getItems());
                }
                if (isCancelled()) {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Skipped when cancelled, so a superseded task does not overwrite newer results.
            if (!isCancelled()) {
                adapter.updateResults(results.getItems(), query);
                super.onPostExecute(aVoid);
            }
        }

        @Override
        protected void onProgressUpdate(List<ListItem>[] values) {
            // Only the first published list is used.
            if (values != null) {
                if (values.length > 0) {
                    adapter.updateResults(values[0], query);
                }
            }
            super.onProgressUpdate(values);
        }
    }

    final class ResultAdapter extends ListBaseAdapter {
        /**
         * Query passed to each row's bindView; it is updated together with the item list.
         */
        private String searchQuery;

        public ResultAdapter(List<ListItem> items) {
            super(items);
        }

        /**
         * A recycled view is reused only when it is an EntryViewGroup; otherwise the item builds a
         * new view. A row whose binding fails or is cancelled is kept but set to GONE.
         */
        private View bindEntryView(final ListItem item, View convertView, ViewGroup parent) {
            ViewGroup view;
            if (convertView != null) {
                if (convertView instanceof EntryViewGroup) {
                    view = (ViewGroup) convertView;
                } else {
                    view = item.createView(getActivity().getLayoutInflater(), parent);
                }
            } else {
                view = item.createView(getActivity().getLayoutInflater(), parent);
            }
            try {
                item.bindView(view, searchQuery, LayoutInflater.from(getActivity()),
                        getDataFragment());
                view.setVisibility(View.VISIBLE);
            } catch (DataFragmentProvider.DataFragmentException | ResultElement.ElementCancel e) {
                view.setVisibility(View.GONE);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text;
                    try {
                        text = getSearchText();
                    } catch (SearchException e) {
                        text = null;
                    }
                    Activity a = getActivity();
                    // Move the current query to the top of the stored search history
                    if (text != null && a != null) {
                        try {
                            SharedPreferences preferences = a.getPreferences(Activity.MODE_PRIVATE);
                            JSONArray jsonArray = new JSONArray(preferences.getString("Search_history", "[]"));

                            // The TreeSet drops repeats while the list keeps first-seen order,
                            // then the query is moved to the front. Example: stored [b, a, b] with
                            // query a gives [b, a], then [a, b].
                            TreeSet<String> set = new TreeSet<>();
                            ArrayList<String> list = new ArrayList<>(jsonArray.length());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String s = jsonArray.getString(i);
                                if (!set.contains(s)) {
                                    list.add(s);
                                    set.add(s);
                                }
                            }
                            list.remove(text);
                            list.add(0, text);
                            SharedPreferences.Editor editor = a.getPreferences(Activity.MODE_PRIVATE).edit();
                            editor.putString("Search_history", toJsonArray(list).toString());
                            editor.apply();
                        } catch (JSONException e) {
                        }
                    }

                    // Result elements open their content, and an abort there calls onFinished on
                    // the host activity.
                    item.onSelected();
                    if (item instanceof ResultElement) {
                        try {
                            showContent((ResultElement) item);
                        } catch (AbortException e) {
                            Brivorio_main host = (Brivorio_main) getActivity();
                            if (host != null) {
                                host.onFinished();
                            }
                        }
                    }
                    // Input is closed after every selection, even when opening content aborted.
                    hideKeyboard();
                    hideImeContainer();
                }
            });
            return view;
        }

        @Override
        protected View createItemView(Object item, View convertView, ViewGroup parent) {
            ListItem listItem = (ListItem) item;
            return bindEntryView(listItem, convertView, parent);
        }

        /**
         * Swaps in the new list by reference, stores the query and redraws.
         */
        public void updateResults(List<ListItem> results, String searchQuery) {
            this.items = results;
            this.searchQuery = searchQuery;
            notifyDataSetChanged();
        }

        @Override
        final public int getItemViewType(final int position) {
            ListItem item = (ListItem) items.get(position);
            return item.getViewType();
        }

        /**
         * Android requires getItemViewType to return values from 0 to this count minus one, so
         * ListItem view types must stay within 0..6.
         */
        @Override
        final public int getViewTypeCount() {
            return 7;
        }
    }
}
