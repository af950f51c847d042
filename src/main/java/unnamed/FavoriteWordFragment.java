/*
 * Base fragment that ties a favorite button to the user's word lists for the word given by
 * getWordSource. onResume shows or hides the button according to isFavoriteEnabled, then binds it.
 * A click opens a popup of list names plus a final row for creating a list. Picking a list adds
 * the word, or, when the word is already there, offers to remove it. The button's selected state
 * tracks whether any list contains the word.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.brivorio.activities.BaseApplication;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public abstract class FavoriteWordFragment extends MessageFragment {
    public abstract ResultElement getWordSource();

    public String getWord() {
        return getWordSource().getText();
    }

    /**
     * A null button is ignored, so callers can pass a lookup result directly.
     */
    protected final void bindFavoriteButton(final View button) {
        if (button == null)
            return;
        // The initial selected state is true when any list already holds the word.
        boolean selected = WordListManager.getInstance().containsWord((BaseApplication)getActivity().getApplication(), getWord());
        button.setSelected(selected);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup and its data are built anew on each click, so list names and shading
                // reflect the current files.
                ListPopupWindow popup = new ListPopupWindow(getActivity());
                List<String> listNames;
                try {
                    // If the names cannot be read, the click does nothing and no popup appears.
                    listNames = WordListManager.getInstance().getListNames(getActivity());
                } catch (IOException | JSONException e) {
                    return;
                }
                final BaseApplication application = (BaseApplication)getActivity().getApplication();
                // Holds the lists that already contain the word; the adapter uses it to shade
                // those rows.
                final List<String> containingLists = WordListManager.getInstance().filterListsContaining(application, listNames, getWord());
                popup.setAnchorView(button);
                popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions past the names belong to the extra "add list" row. When the
                        // new list is saved, the button is found by id and marked selected.
                        if (position >= listNames.size()) {
                            WordListManager.getInstance().showNewListDialog(getActivity(), getWordSource(), new Runnable() {
                                @Override
                                public void run() {
                                    View v = getActivity().findViewById(R.id.favorite_button);
                                    if (v != null)
                                        v.setSelected(true);
                                }
                            });
                        } else {
                            String name = listNames.get(position);
                            final WordList wordList = WordListManager.getInstance().getList(application, name);
                            // A list whose file can't be read takes no word.
                            if (wordList == null) return;
                            try {
                                // addWord throws WordAlreadyListedError when the word is already
                                // in this list, which leads to the removal prompt.
                                wordList.addWord(getActivity(), getWordSource());
                                // Re-checks all lists rather than setting true, so the state
                                // matches the files.
                                button.setSelected(WordListManager.getInstance().containsWord((BaseApplication) getActivity().getApplication(), getWord()));
                            } catch (SavedWordList.WordAlreadyListedError e) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.wordlist_word_delete_title);
                                builder.setMessage(getResources().getString(R.string.wordlist_word_delete_message, wordList.getName()));
                                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        wordList.removeWord(getActivity(), getWordSource());
                                        button.setSelected(WordListManager.getInstance().containsWord((BaseApplication) getActivity().getApplication(), getWord()));
                                    }
                                });
                                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                builder.show();
                            }
                        }
                        // Closed after a pick, whether a word was added or a dialog was opened.
                        popup.dismiss();
                    }
                });
                popup.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        // The last line adds a new list.
                        return listNames ==null?1:(listNames.size() + 1);
                    }

                    @Override
                    public Object getItem(int position) {
                        // The "add list" row has no item and returns null.
                        return listNames != null && listNames.size() > position ? listNames.get(position) : null;
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (position >= getCount())
                            return null;
                        TextView view;
                        // A recycled row is reused only if it is a TextView, since that is what
                        // the layout inflates to.
                        if (convertView != null && convertView instanceof TextView) {
                            view = (TextView) convertView;
                        } else {
                            view = (TextView) getActivity().getLayoutInflater().inflate(R.layout.popup_wordlist_item, parent, false);
                        }

                        // The "add list" row is measured unconstrained, and its width becomes the
                        // popup's content width.
                        if (position == getCount() - 1) {
                            view.setText(R.string.add_word_list);
                            view.setSelected(false);
                            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            popup.setContentWidth(view.getMeasuredWidth());
                        } else {
                            String name = listNames.get(position);
                            view.setText(name);
                            // Lists that already contain the word get a light gray background; the
                            // others get the normal background.
                            view.setBackgroundColor(getResources().getColor(containingLists != null && containingLists.contains(name) ? R.color.light_gray : R.color.background_color));
                        }

                        return view;
                    }
                });
                popup.setModal(true);
                popup.show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The button is looked up in the activity's views, not in the fragment's own view.
        View button = getActivity().findViewById(R.id.favorite_button);
        if (button == null)
            return;
        if (isFavoriteEnabled()) {
            button.setVisibility(View.VISIBLE);
            bindFavoriteButton(button);
        } else
            button.setVisibility(View.INVISIBLE);
    }

    public abstract boolean isFavoriteEnabled();
}
