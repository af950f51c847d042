/*
 * Chinese LookupSource: it fixes the language codes and locale and creates the tokenizers and
 * fetcher for a fragment. It also names the dictionary sections, query strategy and database
 * version notices. Each analyser factory wraps a new WordDictionary built on the given fragment,
 * so analysers share no dictionary state. The language sections come from the DictionaryLanguage
 * registry.
 */
package unnamed;

import com.brivorio.hanyou.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class ChineseLanguageSupport implements LookupSource {
    @Override
    public String getIso3LanguageCode() {
        // Three-letter ISO 639 code. getLanguageCode returns the two-letter "zh", which is used in
        // download file names.
        return "zho"; //NON-NLS
    }

    @Override
    public List<? extends LanguageInfo> getSections() {
        // getInstance runs before the static getter and its result is not kept. getCurrentSection
        // and getAllSections follow the same order.
        DictionaryLanguage.getInstance();
        return DictionaryLanguage.getDefaultLanguages();
    }

    @Override
    public Locale getLocale() {
        return Locale.SIMPLIFIED_CHINESE;
    }

    @Override
    public Analyser createAnalyser(BaseFragment fragment) {
        // The primary analyser is a DictionaryTokenizer. The fallback and alternate analysers use
        // GreedyTokenizer over the same kind of dictionary.
        return new DictionaryTokenizer(new WordDictionary(fragment));
    }

    @Override
    public LanguageInfo getCurrentSection() {
        DictionaryLanguage.getInstance();
        // The current section is always the English one, whatever is chosen elsewhere.
        return DictionaryLanguage.getEnglish();
    }

    @Override
    public LookupSource.TokenFetcher createFetcher(BaseFragment fragment) {
        return new TextSegmenter(fragment);
    }

    @Override
    public Analyser createAltAnalyser(BaseFragment fragment) {
        // The alternate analyser is the same greedy tokenizer as the fallback.
        return createFallbackAnalyser(fragment);
    }

    @Override
    public CharacterText getCharacterText() {
        return new CharacterText();
    }

    @Override
    public DatabaseVersionInfo getNotice() {
        // Main dictionary notice: the cedict.db file with its version preference key and current
        // base version resource.
        return new DatabaseVersionInfo("cedict.db",
                                   R.string.cedict_version_preference,
                                   R.string.current_cedict_base_version);
    }

    @Override
    public Searchable getSearchable() {
        return new SearchProvider();
    }

    @Override
    public QueryStrategy getQueryStrategy() {
        // Returns the shared DictionaryLookup instance rather than a new strategy per call.
        return DictionaryLookup.getInstance();
    }

    @Override
    public boolean matches(String query, String word) {
        // A null query never matches. The reference check covers identical strings; otherwise
        // equals decides, so a null word is false.
        return query != null && (query == word || query.equals(word));
    }

    @Override
    public String getFlagEmoji() {
        return "\uD83C\uDDE8\uD83C\uDDF3"; //NON-NLS
    }

    @Override
    public List<? extends LanguageInfo> getAllSections() {
        DictionaryLanguage.getInstance();
        return DictionaryLanguage.getAllLanguages();
    }

    @Override
    public String getLanguageCode() {
        return "zh"; //NON-NLS
    }

    @Override
    public List<TextSpan> getNotices() {
        // Two notices, in order: the radical database and then the stroke database, each with its
        // version preference and current version resources.
        return Arrays.asList(new DatabaseVersionInfo("rad_cn.db",
                R.string.radicals_version_preference,
                R.string.current_radicals_version),
                new DatabaseVersionInfo("strokes_cn.db",
                        R.string.strokes_version_preference,
                        R.string.current_strokes_version));
    }

    @Override
    public Analyser createFallbackAnalyser(BaseFragment fragment) {
        return new GreedyTokenizer(new WordDictionary(fragment));
    }
}
