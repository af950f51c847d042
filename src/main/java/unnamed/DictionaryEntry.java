/*
 * Holds one word's simplified, traditional and pinyin forms and its senses, and renders them
 * either as a compact result row through bindView or as a full dictionary page through
 * bindDictionaryView, bindCharacters and bindClassifiers. Senses are appended after construction
 * with addSense, and every text view is built from that list: buildTranslations takes the first
 * gloss of each sense, joinSenses lists every gloss, and getClassifierText keeps the glosses that
 * mention "classifier". The constructor fixes which written form the row shows, based on the
 * search term. Per-character panels search each character through the caller's SearchProvider, and
 * tapping a panel passes that result to caller.recordResult.
 */
package unnamed;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivorio.dictionary.EntryViewGroup;
import com.brivorio.dictionary.KanjiWritingCell;
import com.brivorio.hanyou.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base class for dictionary entries containing character information, definitions, and metadata.
 * Extended by {@link SenseEntry} for entries built from a single character and translation.
 *
 */
public class DictionaryEntry extends ResultElement {
    /** Traditional Chinese characters. Nullable. */
    protected final String traditional;

    /** Simplified Chinese characters. Nullable. */
    protected final String simplified;

    /** Pinyin reading. */
    protected final String pinyin;

    /** Senses, each with its reading prefix and glosses. */
    protected final List<WordCandidates> senses = new ArrayList<>();

    /**
     * Read only by bindClassifiers here. Classifier does not override equals or hashCode, so this
     * set keeps every instance added, even two with the same text, and it iterates in hash order
     * rather than insertion order.
     */
    final Set<Classifier> classifiers = new HashSet<>();
    /**
     * Assigned outside the constructor. bindView and bindDictionaryView hide the Cantonese view
     * when this is null or empty.
     */
    String cantonese = null;
    /**
     * The source record; getText returns its text field.
     */
    final EntryRecord entry;

    /**
     * Set once in the constructor. bindView shows the simplified form when this is true and the
     * traditional form otherwise.
     */
    private boolean preferSimplified;
    /**
     * Null until getClassifierText first runs, then holds that call's result, which may be "".
     */
    private String classifierCache;

    /**
     * Constructs a dictionary entry from database row data.
     *
     * @param data Entry data with readings and definitions
     * @param searchTerm Search query (used to determine writing system preference), may be null
     */
    public DictionaryEntry(EntryRecord data, String searchTerm) {
        traditional = data.traditional;
        simplified = data.simplified;
        pinyin = data.pinyin;
        entry = data;
        // True when a simplified form exists and the search term is null, is contained in the
        // simplified form, or has no CJK characters. For example, the term "dog" gives true, while
        // a traditional-only character that does not appear in the simplified form gives false, so
        // the row shows the traditional form.
        preferSimplified = simplified != null &&
                (searchTerm == null || simplified.contains(searchTerm) || !CjkUtils.containsCjk(searchTerm));
    }

    /**
     * Joins each sense's reading prefix and its first gloss with ", ", skipping senses that have
     * no glosses. For example, senses ["dog", "hound"] and ["canine"], both with an empty reading,
     * give "dog, canine".
     */
    private Spannable buildTranslations() {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        for (WordCandidates sense : senses) {
            List<String> candidates = sense.candidates;
            if (candidates.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(sense.reading + candidates.get(0));
        }
        return sb;
    }

    /**
     * Writes the reading, then each gloss on its own line, numbered only when there are two or
     * more. With an empty reading, no newline is written before the first gloss, because the
     * builder is still empty. For example, "" and [dog, hound] give "1) dog\n2) hound".
     */
    private static StringBuilder formatSense(WordCandidates candidate) {
        StringBuilder result = new StringBuilder(candidate.reading);
        List<String> candidates = candidate.candidates;
        int currentNum = 1;
        for (String singleCandidate : candidates) {
            if (result.length() > 0) {
                result.append("\n");
            }
            if (candidates.size() > 1) {
                result.append(Integer.toString(currentNum++) + ") ");
            }
            result.append(singleCandidate);
        }
        return result;
    }

    /**
     * Splits on "/", trims each piece and drops empty pieces. For example, " dog / /hound" gives
     * [dog, hound], and "" gives an empty list.
     */
    private static List<String> splitGlosses(String string) {
        List<String> result = new ArrayList<>();
        for (String candidate : string.split("/")) {
            candidate = candidate.trim();
            if (!candidate.isEmpty()) {
                result.add(candidate);
            }
        }
        return result;
    }

    /**
     * Searches each UTF-16 unit of the string on its own with a limit of 2 and keeps only the
     * first hit. Characters with no hit are skipped, so the result can be shorter than the string.
     * Both null and "" give an empty list.
     */
    private static List<ResultElement> lookupCharacters(BaseFragment caller, String string) {
        if (string == null) {
            return Collections.emptyList();
        }
        List<ResultElement> result = new LinkedList<>();
        SearchProvider provider = (SearchProvider) caller.getLookupSource().getSearchable();
        for (int i = 0; i < string.length(); i++) {
            List<ResultElement> partialResult = provider.searchWithLimit(caller, string.substring(i, i + 1), 2);
            if (partialResult == null || partialResult.isEmpty()) {
                continue;
            }
            result.add(partialResult.get(0));
        }
        return result;
    }

    /**
     * Hides both the title and the group when there are no results. Otherwise it replaces the
     * group's children with one bound view per result, and tapping a view records that result. If
     * the group view cannot be found, the method returns and leaves the old children in place.
     */
    private void bindCharacterList(final BaseFragment caller, View view, LayoutInflater inflater, List<ResultElement> results,
                                   int titleId, int groupId) {
        if (results.isEmpty()) {
            ViewUtils.setVisibility(view, titleId, View.GONE);
            ViewUtils.setVisibility(view, groupId, View.GONE);
            return;
        }
        ViewGroup group;
        try {
            group = (ViewGroup) ViewUtils.findViewOrThrow(view, groupId);
        } catch (ViewNotFoundException e) {
            return;
        }
        group.removeAllViews();
        for (final ResultElement entry : results) {
            final ViewGroup child = entry.createView(inflater, group);
            try {
                // If binding is cancelled, the exception is ignored and the child is still added
                // below.
                entry.bindView(child, null, inflater, caller);
            } catch (ResultElement.ElementCancel e) {
            }

            group.addView(child);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        caller.recordResult(entry, true);
                    } catch (DataException e) {
                    }
                }
            });
        }
    }

    /**
     * The panel is shown only for exactly one character that differs from the simplified argument.
     * The stroke paths, the radical and the stroke count are each tried separately, so a failure
     * in one part hides only that part.
     */
    private static void bindCharacterInfo(BaseFragment caller, View view, String characters, String simplified, int titleId) {
        if (characters == null || characters.length() != 1 || characters.equals(simplified)) {
            view.setVisibility(View.GONE);
            return;
        }
        ViewUtils.setTextRes(view, R.id.title, titleId);
        boolean anyShown = false;

        try {
            View strokes = ViewUtils.findViewOrThrow(view, R.id.paths);
            // The inner catch hides the stroke panel and rethrows, and the outer catch swallows
            // the error. As a result, a missing database, path or view hides only the strokes and
            // leaves anyShown false for this part.
            try {
                SQLiteDatabase db = caller.getDatabase("strokes_cn.db");
                String path = CharacterPaths.getPaths(db, characters);

                strokes.setVisibility(View.VISIBLE);
                ((KanjiWritingCell) ViewUtils.findViewOrThrow(strokes, R.id.kanji_view_svg)).setPath(path);
                anyShown = true;
            } catch (DataException | BadKeyException | ViewNotFoundException e) {
                strokes.setVisibility(View.GONE);
                throw e;
            }
        } catch (DataException | BadKeyException | ViewNotFoundException e) {
        }
        try {
            ViewUtils.setTextFormatted(view, R.id.radicals, R.string.radicals,
                    RadicalLookup.getInstance().getRadical(caller, characters.charAt(0)));
            ViewUtils.setVisibility(view, R.id.radicals, View.VISIBLE);
            anyShown = true;
        } catch (DataException | BadKeyException e) {
            ViewUtils.setVisibility(view, R.id.radicals, View.GONE);
        }

        try {
            int count = RadicalLookup.getInstance().getStrokeCount(caller, characters.charAt(0));
            // A count of exactly 1 uses the singular string resource instead of the formatted
            // count.
            if (count == 1) {
                ViewUtils.setTextRes(view, R.id.stroke_number, R.string.one_stroke);
            } else {
                ViewUtils.setTextFormatted(view, R.id.stroke_number, R.string.stroke_number, Integer.toString(count));
            }
            ViewUtils.setVisibility(view, R.id.stroke_number, View.VISIBLE);
            anyShown = true;
        } catch (DataException | BadKeyException e) {
            ViewUtils.setVisibility(view, R.id.stroke_number, View.GONE);
        }

        // The panel stays visible only if at least one of the three parts bound successfully.
        if (anyShown) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Each sense is formatted by formatSense, and senses are separated by one newline. The result
     * is "" when there are no senses.
     */
    private String joinSenses() {
        StringBuilder result;
        if (senses == null || senses.isEmpty()) {
            return "";
        }
        result = new StringBuilder();
        String separator = "";
        for (WordCandidates candidate : senses) {
            result.append(separator);
            result.append(formatSense(candidate));
            separator = "\n";
        }
        return result.toString();
    }

    @Override
    public final int getViewType() {
        return 0;
    }

    @Override
    protected final View createView(ViewGroup root) throws ViewNotFoundException {
        return ViewUtils.findViewOrThrow(root, R.id.dictionary_entry_preview);
    }

    @Override
    public final ViewGroup createView(LayoutInflater inflater, ViewGroup parent) {
        ViewGroup group;
        group = (EntryViewGroup) inflater.inflate(R.layout.dictionary_entry_preview, parent, false);
        return group;
    }

    @Override
    public final EntryViewGroup createEntryView(LayoutInflater inflater, ViewGroup parent) {
        EntryViewGroup group;
        group = (EntryViewGroup) inflater.inflate(R.layout.entry_preview_ocr, parent, false);
        return group;
    }

    @Override
    public final String getText() {
        return entry.text;
    }

    @Override
    public final StringBuilder buildDescription() {
        // Null forms print as "null". For example, a word with no traditional form gives "null |
        // S\npinyin\n" followed by the senses.
        return new StringBuilder(String.format("%s | %s\n%s\n%s", traditional, simplified, pinyin, joinSenses()));
    }

    @Override
    public final void bindView(ViewGroup root, LayoutInflater inflater, BaseFragment caller) {
        bindView(root, null, inflater, caller);
    }

    @Override
    public final void bindView(ViewGroup root, String queryForms, LayoutInflater inflater, BaseFragment caller) {
        ViewUtils.setChildText(root, R.id.dictionary_entry_preview_cinogram, preferSimplified ? simplified : traditional);
        ViewUtils.setChildText(root, R.id.dictionary_entry_preview_alphabet, pinyin);

        Spannable translationsSpannable;

        // With query forms present, every gloss whose normalized text contains the normalized
        // query at a point not preceded by a word character is collected across all senses. If
        // none match, the method falls back to the first-gloss summary.
        if (queryForms != null && !queryForms.isEmpty()) {
            String acceptedMeanings = "";
            String separator = "";
            for (WordCandidates candidate : senses) {
                for (String translation : candidate.candidates) {
                    String normQueryForm = SegmentMatcher.normalize(queryForms);
                    String normTranslation = SegmentMatcher.normalize(translation);
                    // The lookbehind rejects matches inside a word but does not check the end. For
                    // example, "cat" matches "cat" and "the cat", does not match "bobcat", but
                    // does match "catalog".
                    if (Pattern.compile("(?<!\\w)" + Pattern.quote(normQueryForm)).matcher(normTranslation).find()) {
                        acceptedMeanings += separator + candidate.reading + translation;
                        separator = ", ";
                    }
                }
            }
            if (!acceptedMeanings.isEmpty()) {
                translationsSpannable = highlightMatches(acceptedMeanings, queryForms);
            } else{
                translationsSpannable = buildTranslations();
            }
        } else {
            translationsSpannable = buildTranslations();
        }

        // If the translation view is missing, the translation text is skipped, but the Cantonese
        // view below is still bound.
        try {
            TextView translationText =
                    (TextView) ViewUtils.getFirstChild(root, R.id.dictionary_entry_preview_translation);

            translationText.setText(translationsSpannable);
        } catch (ViewNotFoundException e) {
        }

        if (cantonese == null || cantonese.isEmpty()) {
            ViewUtils.setVisibility(root, R.id.dictionary_entry_preview_cantonese, View.GONE);
        } else {
            ViewUtils.setVisibility(root, R.id.dictionary_entry_preview_cantonese, View.VISIBLE);
            ViewUtils.setChildText(root, R.id.dictionary_entry_preview_cantonese, cantonese);
        }
    }

    /**
     * Adds a sense (definition) to this entry.
     *
     * @param reading Reading or context label prefixed to the sense
     * @param string Definition text, may contain multiple candidates separated by "/"
     * @param keepReading If {@code false}, the reading is not kept
     */
    public final void addSense(String reading, String string, boolean keepReading) {
        // The reading prefix is kept only when keepReading is true; otherwise the sense gets
        // "".
        senses.add(new WordCandidates(splitGlosses(string), keepReading ? reading : ""));
    }

    /**
     * Fills the full dictionary page. The traditional line is hidden when it is absent or equals
     * the simplified form.
     */
    public final void bindDictionaryView(BaseFragment caller, View dictionaryView) {
        ViewUtils.setText(dictionaryView, R.id.dictionary_view_simplified, simplified);
        if (traditional == null || traditional.equals(simplified)) {
            ViewUtils.setVisibility(dictionaryView, R.id.dictionary_view_traditional, View.GONE);
        } else {
            ViewUtils.setText(dictionaryView, R.id.dictionary_view_traditional,
                    traditional);
        }
        ViewUtils.setText(dictionaryView, R.id.dictionary_view_alphabet, pinyin);
        if (cantonese == null || cantonese.isEmpty()) {
            ViewUtils.setVisibility(dictionaryView, R.id.dictionary_view_cantonese, View.GONE);
        } else {
            ViewUtils.setVisibility(dictionaryView, R.id.dictionary_view_cantonese, View.VISIBLE);
            ViewUtils.setText(dictionaryView, R.id.dictionary_view_cantonese, cantonese);
        }
        ViewUtils.setText(dictionaryView, R.id.dictionary_view_translations, joinSenses());

        try {
            // Passing null as the comparison value means the simplified panel is never hidden for
            // equality; it is hidden only when the simplified form is not a single character.
            bindCharacterInfo(caller, ViewUtils.findViewOrThrow(dictionaryView, R.id.character_information_layout),
                    simplified, null, R.string.hanzi_information_title);
        } catch (ViewNotFoundException e) {
        }

        try {
            // The traditional panel appears only when the traditional form is one character that
            // differs from the simplified form.
            bindCharacterInfo(caller, ViewUtils.findViewOrThrow(dictionaryView, R.id.traditional_character_information_layout),
                    traditional, simplified, R.string.traditional_hanzi_information_title);
        } catch (ViewNotFoundException e) {
        }
    }

    /**
     * Per-character lists are built only when the simplified form has two or more characters.
     * Shorter forms pass "", so both sections are hidden.
     */
    public final void bindCharacters(final BaseFragment caller, View dictionaryView, LayoutInflater inflater) {
        List<ResultElement> simplifiedCharacters =
                lookupCharacters(caller, simplified != null && simplified.length() >= 2 ? simplified : "");
        bindCharacterList(caller, dictionaryView, inflater, simplifiedCharacters,
                R.id.dictionary_view_characters_simplified_title,
                R.id.dictionary_view_characters_simplified);
        String traditionalKeys;
        if (simplified == null || simplified.length() < 2) {
            traditionalKeys = "";
        } else if (simplified == null) {
            traditionalKeys = traditional;
        } else if (traditional == null) {
            traditionalKeys = "";
        } else {
            traditionalKeys = "";
            // Keeps only the traditional characters that do not appear anywhere in the simplified
            // form. For example, simplified "AB" and traditional "CB" give "C".
            for (int i = 0; i < traditional.length(); i++) {
                String key = traditional.substring(i, i + 1);
                if (!simplified.contains(key)) {
                    traditionalKeys += key;
                }
            }
        }
        List<ResultElement> traditionalCharacters = lookupCharacters(caller, traditionalKeys);
        bindCharacterList(caller, dictionaryView, inflater, traditionalCharacters,
                R.id.dictionary_view_characters_traditional_title,
                R.id.dictionary_view_characters_traditional);
    }

    /**
     * True when at least one gloss mentions "classifier". Classifier.findEntry uses this to pick
     * its matching entry from search results.
     */
    public final boolean hasClassifiers() {
        if (senses == null) {
            return false;
        }
        String classifierText = getClassifierText();
        return (classifierText != null && !classifierText.isEmpty());
    }

    @Override
    public final String[] getKeywords() {
        // Either element may be null.
        return new String[]{simplified, traditional};
    }

    @Override
    public final ViewGroup createContainer(LayoutInflater inflater, ViewGroup parent) {
        ViewGroup group;
        group = (ViewGroup) inflater.inflate(R.layout.dictionary_entry_preview, parent, false);
        return group;
    }

    /**
     * Returns the traditional form, which may be null, when the simplified form is missing or
     * empty. It returns "S | T" only when both forms are present and differ.
     */
    @Override
    public final String getTitle() {
        if (simplified == null || simplified.isEmpty()) {
            return traditional;
        } else if (traditional == null || traditional.isEmpty() || traditional.equals(simplified)) {
            return simplified;
        }
        return simplified + " | " + traditional;
    }

    /**
     * Hides the title and the list when there are no classifiers. Otherwise it rebuilds the list,
     * and tapping a classifier records the entry its findEntry returns.
     */
    public final void bindClassifiers(BaseFragment caller, View dictionaryView, LayoutInflater inflater) {
        if (classifiers == null || classifiers.isEmpty()) {
            ViewUtils.setVisibility(dictionaryView, R.id.dictionary_view_classifier_title, View.GONE);
            ViewUtils.setVisibility(dictionaryView, R.id.dictionary_view_classifiers, View.GONE);
            return;
        }

        ViewGroup group;
        try {
            group = (ViewGroup) ViewUtils.findViewOrThrow(dictionaryView, R.id.dictionary_view_classifiers);
        } catch (ViewNotFoundException e) {
            return;
        }
        group.removeAllViews();
        for (final Classifier classifier : classifiers) {
            // createView already calls findEntry, so the tap handler reuses the cached entry. A
            // null match is not cached, however, so a classifier with no match is searched again
            // on each tap.
            View result = classifier.createView(caller, group, inflater);
            result.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        caller.recordResult(classifier.findEntry(caller), true);
                    } catch (DataException e) {
                    }
                }
            });
            group.addView(result);
        }
    }

    public final boolean hasNoSenses() {
        return senses.isEmpty();
    }

    @Override
    protected final String computeKey() {
        // Gives "traditional\nsimplified", with missing forms written as "null".
        return String.format("%s\n%s", traditional, simplified);
    }

    @Override
    protected final String getReading() {
        return pinyin;
    }

    @Override
    protected final String getMeaning() {
        return joinSenses();
    }

    /**
     * Extracts the glosses that mention "classifier".
     * Cached after first call.
     *
     * @return Comma-separated classifier glosses, or empty string if none
     */
    public final String getClassifierText() {
        if (classifierCache != null) {
            return classifierCache;
        }

        // Starting at "" rather than null means even an empty result is cached. The first call
        // fixes the value, so senses added afterwards are not reflected.
        classifierCache = "";
        String separator = "";
        for (WordCandidates sense : senses) {
            for (String candidate : sense.candidates) {
                // The match is a case-insensitive substring test. The later contains check drops a
                // gloss that already appears inside the joined text, including one that is only
                // part of an earlier gloss.
                if (candidate == null || !candidate.toLowerCase().contains("classifier")) {
                    candidate = "";
                }
                if (!candidate.isEmpty() && !classifierCache.contains(candidate)) {
                    classifierCache += separator + candidate;
                    separator = ", ";
                }
            }
        }
        return classifierCache;
    }
}
