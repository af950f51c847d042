package unnamed;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivorio.dictionary.EntryViewGroup;
import com.brivorio.hanyou.R;

import java.util.ArrayList;
import java.util.List;

/**
 *         A result shown in a list. Its dictionary button calls back to the
 *         fragment to show the dictionary entry for this element.
 */

public abstract class ResultElement implements ListItem, Keyed {
    // cached text fields and key
    private List<String> cachedTextFields = null;
    private String cachedKey = null;

    /**
     * makes a spannable string with the matching search terms in bold
     */
    public static SpannableStringBuilder highlightMatches(String text, String query) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // Each combining mark becomes one space, so the length is unchanged before normalizeText
        // runs.
        String nonAccentedTitle = StringUtils.normalizeText(text.replaceAll("\\p{M}", " "));
        String[] splitWords = StringUtils.splitWords(query);
        for (String word : splitWords) {
            applyBoldSpans(ssb, nonAccentedTitle, word);
        }
        return ssb;
    }

    /**
     * bolds every occurrence of a search term that starts a word within the text
     *
     * @param ssb the builder receiving the spans
     * @param text the text searched
     * @param term the term to bold
     */
    private static void applyBoldSpans(SpannableStringBuilder ssb, String text, String term) {
        // An empty term would match at every position, so null and empty terms are skipped.
        if (term == null || term.isEmpty())
            return;
        // The search runs backwards, and each next search starts one before the last hit, so
        // overlapping matches are found too.
        int startIndex = text.lastIndexOf(term);
        while (startIndex >= 0) {
            // A hit is bolded only where it starts a word: at index 0 or after a non-letter. For
            // "cat" in "concat cat", only index 7 is bolded.
            if (startIndex == 0 || !Character.isLetter(text.charAt(startIndex-1))) {
                // Positions found in the normalized text are applied to the original builder, so
                // both must keep the same character positions.
                ssb.setSpan(new StyleSpan(Typeface.BOLD), startIndex, startIndex + term.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            startIndex = text.lastIndexOf(term, startIndex - 1);
        }
    }

    /**
     * Gets text fields, returning cached results if available
     */
    private List<String> getTextFields(BaseFragment fragment, boolean addExample) {
        // The fields are built once under this object's lock, and later calls get the same list
        // even if addExample differs.
        synchronized(this) {
            if (cachedTextFields == null) {
                int stringCount = 3;
                if (addExample)
                    stringCount = 4;
                cachedTextFields = new ArrayList<String>(stringCount);
                // The order is fixed: key, reading, meaning, then the optional example.
                // toDisplayString joins them in this order.
                cachedTextFields.add(getKey());
                cachedTextFields.add(getReading());
                cachedTextFields.add(getMeaning());
                if (addExample) {
                    try {
                        cachedTextFields.add(TatoebaRepository.formatExample(fragment, this));
                    } catch (BadKeyException | AbortException e) {
                        // A failed example lookup still adds an empty field, so the list keeps
                        // four entries.
                        cachedTextFields.add("");
                    }
                }
            }
            return cachedTextFields;
        }
    }

    // each subclass supplies its own view type
    @Override
    public abstract int getViewType();

    protected abstract View createView(ViewGroup parent) throws ViewNotFoundException;

    public abstract EntryViewGroup createEntryView(LayoutInflater inflater, ViewGroup dictionaryLayout);

    /**
     * create a string describing this item. Elements are separated by \037 and newlines are replaced by <br>.
     */
    public final String toDisplayString(BaseFragment fragment, boolean addExamples) {
        StringBuilder buffer = new StringBuilder();
        List<String> textFields = getTextFields(fragment, addExamples);
        for (String field : textFields) {
            if (buffer.length() > 0) {
                buffer.append('\037');
            }
            buffer.append(field);
        }
        // The replacement runs after joining, so newlines in every field become <br>.
        return buffer.toString().replace("\n", "<br>");
    }

    // must be implemented by each subclass
    public abstract StringBuilder buildDescription();

    /**
     * Selecting this item does nothing, and because the method is final, subclasses cannot change
     * that.
     */
    @Override
    public final void onSelected() {
    }

    public abstract void bindView(ViewGroup parent, LayoutInflater inflater, BaseFragment fragment);

    /**
     * If the view or the button cannot be found, the method returns without reporting it.
     */
    public final void setupDictionaryButton(ViewGroup parent, boolean showDefinition, final BaseFragment fragment) {
        View view;
        try {
            view = createView(parent);
        } catch (ViewNotFoundException e) {
            return;
        }
        if (showDefinition && canShowDictionaryButton()) {
            ViewUtils.setVisibility(view, R.id.to_dictionary_element_arrow_image,View.VISIBLE);
            View button = null;
            try {
                button = ViewUtils.findViewOrThrow(view, R.id.to_dictionary_element_button);
            } catch (ViewNotFoundException e) {
                return;
            }
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                    // An aborted detail display is ignored, so the click then has no further
                    // effect.
                    fragment.recordResult(ResultElement.this, true);
                }catch(AbortException e) {}
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the space of both controls in the layout.
            ViewUtils.setVisibility(view, R.id.to_dictionary_element_arrow_image,View.INVISIBLE);
            ViewUtils.setVisibility(view, R.id.to_dictionary_element_button, View.INVISIBLE);
        }
    }

    public abstract String[] getKeywords();

    public abstract ViewGroup createContainer(LayoutInflater layoutInflater, ViewGroup dictionaryLayout);

    /**
     * This method always throws and never returns a value.
     */
    public final int unsupportedIndex() throws ElementFailure {
        throw new ElementFailure();
    }

    protected abstract String computeKey();

    public abstract String getTitle();

    protected abstract String getMeaning();

    protected abstract String getReading();

    // equal when both identifiers are null or equal
    @Override
    public boolean equals(Object o) {
        // Equality uses getText; two elements whose keys are both null are equal.
        if (!(o instanceof ResultElement)) {
            return false;
        }
        String key = getText();
        String otherkey = ((ResultElement) o).getText();
        return key == null ? otherkey == null : (key.equals(otherkey));
    }

    public final String getKey() {
        // The key is computed on first use and then kept, so computeKey must give a stable value.
        if (cachedKey == null)
            cachedKey = computeKey();
        return cachedKey;
    }

    /**
     * Some entries support looking up entries in other dictionaries by keyword.
     */
    protected boolean canShowDictionaryButton() {
        // The button is shown by default; subclasses return false to hide it.
        return true;
    }

    public final class ElementFailure extends Exception {
    }

    public final class ElementCancel extends Exception {
    }

}
