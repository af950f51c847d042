/*
 * Runs dictionary searches against one SQLite database per selected language. Queries with CJK
 * characters use the word lookups in WordQueries; other queries are normalized, matched with FTS
 * MATCH against translations, and combined with a pinyin lookup. Each search method gathers
 * EntryRecords from every language into a UniqueKeyList, and buildEntries then turns each record
 * into a full entry through WordQueries.lookupDetails. A DataException for one language skips only
 * that language. searchPaged grows the resultLimit field by 30 for each next page and close resets
 * it, so paging state belongs to this instance.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import android.database.sqlite.SQLiteDatabase;

/**
 * Search backend for Chinese dictionary lookups.
 * Handles both CJK and non-CJK queries; non-CJK queries are matched against translations
 * with FTS (Full-Text Search).
 * <p>
 * Note: This class is not thread-safe. {@link #resultLimit} is mutable state.
 * Only use from a single thread.
 *
 */
public final class SearchProvider extends TranslationFtsQuery implements Searchable {
    /**
     * Starts at 20. Each searchPaged call with nextPage adds 30 (20, 50, 80 and so on), and
     * close resets it. getCount reports the current value.
     */
    private int resultLimit = 20;

    /**
     * Keeps the order of the candidate list. Records whose detail lookup throws are dropped, so
     * the result can be shorter than the input.
     */
    private static List<ResultElement> buildEntries(UniqueKeyList<EntryRecord> candidateWords, List<LanguageInfo> selectedLanguages, BaseFragment caller, String query) {
        List<ResultElement> result = new ArrayList<>(candidateWords.size());
        for (EntryRecord word : (List<EntryRecord>) candidateWords) {
            ResultElement entry;
            try {
                entry = WordQueries.lookupDetails(selectedLanguages, caller, word, query);
                result.add(entry);
            } catch (EntryParseException | DatabaseQueries.QueryException e) {
            }
        }
        return result;
    }

    /**
     * Three tab-separated fields (traditional, simplified, pinyin) build a record directly. Any
     * other string must be an integer row id in "cedict.db", such as "123", or EntryParseException is
     * thrown.
     */
    private static DictionaryEntry parseEntry(String string, BaseFragment caller) throws EntryParseException {
        EntryRecord record;

        String[] fields = string.split("\t");

        // A line with any other number of tab-separated fields falls through to the row-id branch,
        // where parseInt fails and EntryParseException is thrown.
        if (fields.length == 3) {
            record = new EntryRecord(fields[0], fields[1], fields[2]);
        } else {
            try {
                record = WordQueries.getWordById(caller.getDatabase("cedict.db"), Integer.parseInt(string));
            } catch (NumberFormatException | DatabaseQueries.QueryException e) {
                throw new EntryParseException();
            }
        }

        List<LanguageInfo> selectedLanguages;

        DictionaryEntry entry;
        try {
            // Failing to get the selected languages or to load details also becomes
            // EntryParseException. Details are loaded with a null query.
            selectedLanguages = caller.getSelectedLanguages();
            entry = WordQueries.lookupDetails(selectedLanguages, caller, record, null);
        } catch (DatabaseQueries.QueryException | ActivityFragment.NoActivityException e) {
            throw new EntryParseException();
        }
        return entry;
    }

    @Override
    public int getCount() {
        // Reports the paging limit, not the number of results found.
        return resultLimit;
    }

    /**
     * The resultLimit parameter shadows the field, so this method neither reads nor changes the
     * paging state. The query must not be null, and an empty query gives an empty list.
     */
    @Override
    public List<ResultElement> searchWithLimit(BaseFragment caller, String query, int resultLimit) {
        if (query.length() <= 0) {
            return new ArrayList<>();
        }
        UniqueKeyList<EntryRecord> result = new UniqueKeyList<>();
        List<LanguageInfo> selectedLanguages;
        try {
            selectedLanguages = caller.getSelectedLanguages();
        } catch (ActivityFragment.NoActivityException e) {
            // With no activity, the language list is empty, so the result is empty.
            selectedLanguages = new LinkedList<>();
        }
        for (LanguageInfo language : selectedLanguages) {
            List<EntryRecord> matchingWords = null;
            try {
                SQLiteDatabase database = caller.getDatabase(language.getDatabaseName());
                if (CjkUtils.containsCjk(query)) {
                    matchingWords = WordQueries.searchExact(database, query, resultLimit);
                } else {
                    String normalized = SegmentMatcher.normalize(query);
                    // Normalized queries shorter than two characters skip the FTS step, but the
                    // pinyin lookup below still runs.
                    if (normalized != null && normalized.length() >= 2) {
                        String ftsQuery = "translation MATCH ?";
                        List<Integer> rowids = super.queryIds(database, ftsQuery, new String[]{normalized}).ids;
                        // Truncates the FTS row ids to the limit before the entries are loaded.
                        if (resultLimit <= rowids.size()) {
                            rowids = rowids.subList(0, resultLimit);
                        }
                        matchingWords = WordQueries.loadEntries(database, rowids, resultLimit);
                    } else {
                        matchingWords = new ArrayList<>();
                    }
                    // Pinyin matches are appended after the translation matches, and the limit is
                    // not applied again to the combined list.
                    List<EntryRecord> pinyinMatches = WordQueries.searchPinyinExact(database, normalized, resultLimit);
                    matchingWords.addAll(pinyinMatches);
                }
                result.addAll(matchingWords);
            } catch (DataException e) {
                continue;
            }
        }

        return buildEntries(result, selectedLanguages, caller, query);
    }

    @Override
    public List<ResultElement> searchPaged(BaseFragment caller, String query, boolean nextPage) {
        if (query.length() <= 0) {
            return new ArrayList<>();
        }
        if (nextPage) {
            resultLimit += 30;
        }
        UniqueKeyList<EntryRecord> result = new UniqueKeyList<>();
        // Starts empty so that, if getSelectedLanguages throws, buildEntries receives an empty
        // language list and the result is empty.
        List<LanguageInfo> selectedLanguages = new LinkedList<>();
        try {
            selectedLanguages = caller.getSelectedLanguages();
            for (LanguageInfo language : selectedLanguages) {
                List<EntryRecord> matchingWords = null;
                try {
                    SQLiteDatabase database = caller.getDatabase(language.getDatabaseName());
                    if (CjkUtils.containsCjk(query)) {
                        matchingWords = WordQueries.searchWords(database, query, resultLimit);
                    } else {
                        final List<EntryRecord> matches = new UniqueKeyList<>();
                        String normalized = SegmentMatcher.normalize(query);
                        if (normalized != null && normalized.length() >= 2) {
                            String ftsQuery = "translation MATCH ?";
                            // The trailing "*" makes a prefix match. For example, "do" becomes
                            // "do*", which matches "dog" and "door".
                            List<Integer> rowids = super.queryIds(database, ftsQuery, new String[]{normalized + "*"}).ids;
                            if (resultLimit <= rowids.size()) {
                                rowids = rowids.subList(0, resultLimit);
                            }
                            matches.addAll(WordQueries.loadEntries(database, rowids, resultLimit));
                        }
                        List<EntryRecord> pinyinMatches = null;
                        // The pinyin prefix lookup runs only when the translation matches have not
                        // filled the limit. That includes a single-character query, where the FTS
                        // step is skipped.
                        if (resultLimit > matches.size()) {
                            pinyinMatches = WordQueries.searchPinyinPrefix(database, normalized, resultLimit);
                            matches.addAll(pinyinMatches);
                        }
                        matchingWords = matches;
                    }
                    result.addAll(matchingWords);
                } catch (DataException e) {
                    continue;
                }
            }
        } catch (ActivityFragment.NoActivityException e) {
        }
        return buildEntries(result, selectedLanguages, caller, query);
    }

    @Override
    public List<ResultElement> searchWithRanges(BaseFragment caller, String query, int[] matchRange, int minMatchLength) {
        List<ResultElement> result;
        if (query == null || query.length() == 0) {
            return new LinkedList<>();
        }
        result = new UniqueKeyList<>();
        int currentMatchLength = query.length();
        for (; minMatchLength <= currentMatchLength; currentMatchLength--) {
            String subquery = query.substring(0, currentMatchLength);
            List<ResultElement> subResult = this.searchWithLimit(caller, subquery, 50);
            if (!subResult.isEmpty()) {
                result.addAll(subResult);
                if (matchRange[0] == 0) {
                    matchRange[0] = currentMatchLength;
                }
            }
        }
        return result;
    }

    @Override
    public List<ResultElement> searchByCriteria(BaseFragment caller, Token token) {
        ResultElement elem;
        try {
            elem = WordQueries.lookupDetails(caller.getSelectedLanguages(), caller, new EntryRecord(token.surface, token.surface, token.reading), null);
        } catch (EntryParseException | DatabaseQueries.QueryException | ActivityFragment.NoActivityException e) {
            return Collections.emptyList();
        }
        return Arrays.asList(elem);
    }

    @Override
    public ResultElement lookup(String query, BaseFragment caller) throws EntryParseException {
        return SearchProvider.parseEntry(query, caller);
    }

    @Override
    public void close() {
        // Restores the initial paging limit of 20.
        resultLimit = 20;
    }

    /**
     * Looks up each CJK character of the query on its own, until the limit is reached.
     *
     */
    @Override
    public List<ResultElement> searchCharacters(BaseFragment caller, String query, final int limit) {
        List<ResultElement> result;
        // Queries of one character or fewer give an empty list. Each CJK character is searched
        // with the remaining budget, so with a limit of 5, a first character returning 3 leaves 2
        // for the next. Non-CJK characters are skipped.
        if (query.length() <= 1) {
            return new ArrayList<>();
        }
        result = new ArrayList<>();
        for (char character : query.toCharArray()) {
            if (CjkUtils.isCjkIdeograph(character)) {
                result.addAll(searchWithLimit(caller, Character.toString(character), limit - result.size()));
            }
            if (result.size() >= limit) {
                break;
            }
        }
        return result;
    }

    /**
     * Uses the suffix lookup for CJK queries; otherwise matches translations that start with the
     * query but do not contain its last word as a separate term.
     *
     */
    @Override
    public List<ResultElement> searchSuggestions(BaseFragment caller, String query, int maximumResults) {
        // An empty query gives an empty list. With no activity, the language list is empty, so
        // there are no suggestions.
        if (query.length() <= 0) {
            return new ArrayList<>();
        }
        UniqueKeyList<EntryRecord> result = new UniqueKeyList<>();
        List<LanguageInfo> selectedLanguages;
        try {
            selectedLanguages = caller.getSelectedLanguages();
        } catch (ActivityFragment.NoActivityException e) {
            selectedLanguages = new LinkedList<>();
        }
        for (LanguageInfo language : selectedLanguages) {
            List<EntryRecord> matchingWords = null;
            try {
                SQLiteDatabase database = caller.getDatabase(language.getDatabaseName());
                if (CjkUtils.containsCjk(query)) {
                    // CJK queries go straight to the prefix lookup with the maximum as its limit.
                    matchingWords = WordQueries.searchPrefix(database, query, maximumResults);
                } else {
                    String normalized = SegmentMatcher.normalize(query);
                    // Normalized non-CJK queries shorter than two characters give no suggestions;
                    // unlike the other searches, there is no pinyin fallback here.
                    if (normalized != null && normalized.length() >= 2) {

                        // lastPart is the last word, without the space before it.
                        final int lastSpace = normalized.lastIndexOf(' ');
                        final String lastPart = lastSpace < 0 ? normalized : normalized.substring(lastSpace + 1);
                        String ftsQuery = "translation MATCH ?";
                        // "big dog" builds "big dog* -dog", and "dog" builds "dog* -dog".
                        List<Integer> rowids = super.queryIds(database, ftsQuery, new String[]{normalized + "* -" + lastPart}).ids;
                        // Truncates the FTS row ids to the maximum before the entries are loaded.
                        if (maximumResults <= rowids.size()) {
                            rowids = rowids.subList(0, maximumResults);
                        }
                        matchingWords = WordQueries.loadEntries(database, rowids, maximumResults);
                    } else {
                        matchingWords = new ArrayList<>();
                    }
                }
                result.addAll(matchingWords);
            } catch (DataException e) {
                continue;
            }
        }

        // Suggestions from all languages are converted with the original, unnormalized query.
        return buildEntries(result, selectedLanguages, caller, query);
    }
}
