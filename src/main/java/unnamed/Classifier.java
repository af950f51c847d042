package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivorio.hanyou.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a classifier (measure word) in Mandarin Chinese, parsed from a string of the form
 * {@code traditional|simplified[pinyin]} or {@code simplified[pinyin]}.
 * <p>The matching dictionary entry is looked up lazily by {@link #findEntry(BaseFragment)}
 * and cached.</p>
 */
public final class Classifier {
    /** Traditional form of the classifier, or {@code null} if none was given. */
    private String traditional;

    /** Simplified character(s) for the classifier. */
    String simplified;

    /** Pinyin representation of the classifier pronunciation. */
    private String pinyin;

    /** Lazily-resolved dictionary entry matching this classifier. */
    private DictionaryEntry matchedEntry;


    /**
     * Exception thrown when classifier string parsing fails.
     */
    static final class MalformedClassifierException extends Exception {
    }

    /**
     * Parses a single classifier string in the format {@code traditional|simplified[pinyin]} or
     * {@code simplified[pinyin]}.
     *
     * @param string The classifier string to parse
     * @throws MalformedClassifierException if the string is malformed
     */
    private Classifier(String string) throws MalformedClassifierException {
        // The split takes a regex, so the bar is escaped. Zero or one bar is accepted and two or
        // more throw; for example "T|S[ge4]" gives traditional "T" and string "S[ge4]".
        String[] parts = string.split("\\|");
        if (parts.length == 2) {
            traditional = parts[0];
            string = parts[1];
        } else if (parts.length != 1) {
            throw new MalformedClassifierException();
        }
        // Exactly one "[" is required. Java's split drops trailing empty strings, so "S[" yields
        // one part and is rejected as malformed.
        parts = string.split("\\[");
        if (parts.length != 2) {
            throw new MalformedClassifierException();
        }
        simplified = parts[0];
        // Every "]" is removed, not only the closing one, so "S[ge4]" gives pinyin "ge4".
        pinyin = parts[1].replace("]", "");
        // Null means "not yet looked up". findEntry searches again for as long as this stays null.
        matchedEntry = null;
    }

    /**
     * Parses a comma-separated list of classifiers.
     * Malformed entries are silently skipped.
     *
     * @param stringList Comma-separated classifier string, or {@code null}
     * @return List of successfully parsed classifiers; empty if input is {@code null} or empty
     */
    public static List<Classifier> parseAll(String stringList) {
        if (stringList == null || stringList.isEmpty()) {
            return Collections.emptyList();
        }
        List<Classifier> classifiers;
        // Items are not trimmed, so " S[ge4]" keeps its leading space in the parsed form.
        String[] split = stringList.split(",");
        classifiers = new ArrayList<>(split.length);
        for (String item : split) {
            try {
                // A malformed item is dropped and does not abort the list. The result can be
                // shorter than the split, or empty.
                classifiers.add(new Classifier(item));
            } catch (MalformedClassifierException e) {
            }
        }
        return classifiers;
    }

    /**
     * Creates a view for this classifier with simplified, traditional (if different),
     * pinyin, and matched translation.
     *
     */
    public View createView(BaseFragment caller, ViewGroup parent, LayoutInflater inflater) {
        View group = inflater.inflate(R.layout.classifier_preview, parent, false);

        ViewUtils.setChildText(group, R.id.classifier_simplified, simplified);
        // The traditional form is hidden when it is absent or identical to the simplified form.
        if (traditional == null || traditional.equals(simplified)) {
            ViewUtils.setVisibility(group, R.id.classifier_traditional, View.GONE);
        } else {
            ViewUtils.setChildText(group, R.id.classifier_traditional, traditional);
        }

        ViewUtils.setChildText(group, R.id.classifier_pinyin, pinyin);
        DictionaryEntry matching = findEntry(caller);
        // With no matching entry, the translation view keeps whatever the layout inflated.
        if (matching != null) {
            String classifierText = matching.getClassifierText();
            if (classifierText == null) {
                ViewUtils.setVisibility(group, R.id.classifier_translation, View.GONE);
            } else {
                ViewUtils.setChildText(group, R.id.classifier_translation, classifierText);
            }
        }

        return group;
    }

    /**
     * Finds a dictionary entry matching this classifier.
     * Search results are cached.
     *
     * @return The matching entry, or {@code null} if no match found
     */
    public DictionaryEntry findEntry(BaseFragment caller) {
        // Only a found entry is cached. A miss stays null, so each later call searches again.
        if (matchedEntry == null) {
            SearchProvider provider;
            provider = (SearchProvider) caller.getLookupSource().getSearchable();
            List<ResultElement> matchedWords =
                    provider.searchWithLimit(caller, simplified, 100);
            DictionaryEntry matched = null;

            for (ResultElement result : matchedWords) {
                if (!(result instanceof DictionaryEntry)) {
                    continue;
                }
                DictionaryEntry candidate = (DictionaryEntry) result;
                if (candidate.hasClassifiers()) {
                    matched = candidate;
                    break;
                }
            }
            matchedEntry = matched;
        }
        return matchedEntry;
    }

}
