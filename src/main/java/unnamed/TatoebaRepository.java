/*
 * Reads example sentences and their translations from a per-language SQLite database that is named
 * after the lookup source's language code. A search returns source-sentence ids. It first runs
 * full-text matches on the lookup language's sentences, exact and then prefix, and then runs
 * matches on the enabled translation languages, mapping those back to source sentences through
 * translations_to_source. Dictionary entries map to ids through the jmdict_to_tatoeba table, with
 * a text search on the entry's keywords as the fallback. loadSentence turns an id into a
 * TatoebaPanel by reading the sentence text, its parsing info and, for each enabled language, a
 * blob of ints naming translation rows.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.brivorio.activities.BrivorioActivity;
import com.brivorio.hanyou.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import lombok.SneakyThrows;

import android.database.sqlite.SQLiteDatabase;

public final class TatoebaRepository
{
    // ─── Column constants ───────────────────────────────────────────────────

    private static final String[] sourceSentenceColumns    = {"rowid", "parsing_info"};
    /**
     * docid and content are read from the translations_<code> full-text tables, both for the
     * lookup language and for each translation language.
     */
    private static final String[] translationColumns      = {"docid", "content"};
    /**
     * tatoeba_ids holds a blob of ints, which readIntBlob decodes.
     */
    private static final String[] jmdictLinkColumns       = {"jmdict_id", "tatoeba_ids"};
    /**
     * source_sentences is also an int blob; getSourceSentenceIds reads at most 10 ids from it per
     * translation.
     */
    private static final String[] translationToSourceColumns = {"rowid", "source_sentences"};

    // ─── Public query / search API ─────────────────────────────────────────

    /**
     * Search for example sentences matching a query.
     */
    @SneakyThrows
    public static List<TatoebaPanel> searchSentences(BaseFragment dataFragment, String query, int maxResults)
    {
        // A detached fragment aborts the whole search; @SneakyThrows lets checked exceptions leave
        // this method without a throws clause.
        Activity activity = dataFragment.getActivity();
        if (activity == null)
            throw new AbortException();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        List<LanguageInfo> enabledLanguages = new LinkedList<>();
        for (LanguageInfo lang : dataFragment.getSections())
        {
            // A language counts as enabled when the boolean preference keyed by its preferenceKey
            // string resource is true; a missing preference counts as disabled.
            if (sp.getBoolean(activity.getResources().getString(lang.preferenceKey), false))
                enabledLanguages.add(lang);
        }
        LanguageConfig langConfig = new LanguageConfig(enabledLanguages, sourceSentenceColumns);

        // Three-tier search: exact → prefix → translation (exact/prefix)
        List<Integer> resultIds = searchByQuery(dataFragment, query, maxResults, false);
        // Each tier asks only for what is still missing: with maxResults 10 and 4 exact hits, the
        // prefix tier gets a limit of 6.
        int remaining = maxResults - resultIds.size();
        if (remaining > 0)
        {
            resultIds.addAll(searchByQuery(dataFragment, query, remaining, true));
            remaining = maxResults - resultIds.size();
            if (remaining > 0)
            {
                // The translation tiers search only enabled languages; with none enabled they add
                // no ids.
                resultIds.addAll(searchTranslations(dataFragment, query, remaining, langConfig, false));
                remaining = maxResults - resultIds.size();
                if (remaining > 0)
                    resultIds.addAll(searchTranslations(dataFragment, query, remaining, langConfig, true));
            }
        }

        // Load full sentences from IDs
        List<TatoebaPanel> panels = new ArrayList<>(resultIds.size());
        for (int id : resultIds)
        {
            // Ids whose sentence cannot be loaded are dropped, so fewer panels than ids can come
            // back.
            try { panels.add(loadSentence(dataFragment, Integer.toString(id), langConfig)); }
            catch (BadKeyException ignored) {}
        }
        return panels;
    }

    /**
     * Find the first Tatoeba sentence ID linked to a dictionary result.
     */
    public static List<Integer> findTatoebaIds(BaseFragment dataFragment, ResultElement element)
    {
        // Capped at one id; when no link row exists, the keyword text search still runs inside
        // lookupTatoebaIds.
        return lookupTatoebaIds(dataFragment, element, 1);
    }

    /**
     * Find all Tatoeba sentences linked to a dictionary result (up to MAX_EXAMPLES).
     */
    public static List<Integer> findManyTatoebaIds(BaseFragment dataFragment, ResultElement element)
    {
        final int MAX_EXAMPLES = 200;
        return lookupTatoebaIds(dataFragment, element, MAX_EXAMPLES);
    }

    /**
     * Generate a plain-text example of a dictionary entry.
     */
    public static String formatExample(BaseFragment dataFragment, ResultElement element) throws BadKeyException
    {
        BrivorioActivity activity = (BrivorioActivity) dataFragment.getActivity();
        // Only the first linked id is used; a null activity or an empty id list ends in
        // BadKeyException.
        List<Integer> exampleIds = lookupTatoebaIds(dataFragment, element, 1);
        String exampleText = "";
        if (!exampleIds.isEmpty() && activity != null)
        {
            LanguageConfig langConfig = buildLanguageConfig(activity);
            TatoebaPanel panel = loadSentence(dataFragment, Integer.toString(exampleIds.get(0)), langConfig);
            List<LanguageInfo> languages = langConfig.languages;

            // The text starts with a newline, then the lookup language's flag and the sentence.
            // Each enabled language that has at least one translation adds a line with its flag
            // and first translation, in language order.
            exampleText = String.format("\n%s %s", dataFragment.getLookupSource().getFlagEmoji(), panel.plainText);
            for (LanguageInfo li : languages)
            {
                List<String> translations = panel.translationsByLanguage.get(li.shortName);
                if (translations == null || translations.size() <= 0)
                    continue;
                exampleText += String.format("\n%s %s", li.flagEmoji, translations.get(0));
            }
            return exampleText;
        }
        throw new BadKeyException();
    }

    /**
     * Build the version preference for the current Tatoeba database.
     */
    public static TextSpan buildVersionPreference(BaseFragment dataFragment)
    {
        String fileName = databaseFileName(dataFragment);
        dataFragment.getLookupSource();
        return new TextSpan(fileName, AppResources.Strings.tatoeba_version_preference,
                R.string.current_tatoeba_version);
    }

    // ─── Internal search methods ────────────────────────────────────────────

    /** Exact/prefix search by segmented query string in the current language's sentences. */
    private static List<Integer> searchByQuery(BaseFragment dataFragment, String query, int maxResults, boolean usePrefix)
    {
        List<Integer> foundSentences = new ArrayList<>();
        SQLiteDatabase tatoebaDb = dataFragment.getDatabase(databaseFileName(dataFragment));
        // The query text is cut into the analyser's segments before matching; see buildSearchQuery
        // for the exact and prefix forms.
        String matchSegmentedQuery = buildSearchQuery(dataFragment, query, usePrefix);
        try
        {
            // Rows with non-negative docids come first in ascending order, then negative ones:
            // docids 5, -2 and 3 come back as 3, 5, -2. The SQL limit caps the rows at maxResults.
            Cursor matchingSentences = DatabaseQueries.queryTableWithLimit(tatoebaDb,
                    "translations_" + dataFragment.getLookupSource().getLanguageCode(),
                    translationColumns, "content MATCH ?", new String[]{matchSegmentedQuery},
                    "CASE WHEN docid<0 THEN 1 ELSE 0 END, docid", Integer.toString(maxResults));
            foundSentences.addAll(readDocIds(matchingSentences, maxResults));
        }
        catch (DatabaseQueries.QueryException ignored) {}
        // A failed query leaves the list empty, so searchSentences simply moves on to the next
        // tier.
        return foundSentences;
    }

    /** Translation-level search across all active languages. */
    private static List<Integer> searchTranslations(BaseFragment dataFragment, String query, int maxResults,
                                                          LanguageConfig langConfig, boolean fuzzy)
    {
        ArrayList<Integer> foundSentences = new ArrayList<>();
        // A blank query returns no ids without touching the database.
        if (query.trim().isEmpty())
            return foundSentences;

        SQLiteDatabase tatoebaDb = dataFragment.getDatabase(databaseFileName(dataFragment));
        String matchQuery = query;

        if (fuzzy)
        {
            // Fuzzy mode turns the query into a prefix match that excludes its last word: "good
            // morn" splits into good and morn and becomes good morn* -morn.
            String[] queryTerms = query.split("[\\s\\p{Punct}]+");
            // A query made only of spaces and punctuation splits into no terms and is matched
            // unchanged.
            if (queryTerms.length > 0)
                matchQuery = query + "* -" + queryTerms[queryTerms.length - 1];
        }
        for (String lang : langConfig.languageCodes)
        {
            try
            {
                // Each language's limit is what remains of maxResults, so languages earlier in
                // languageCodes use up the quota first.
                Cursor matchingTranslations = DatabaseQueries.queryTableWithLimit(tatoebaDb,
                        "translations_" + lang,
                        translationColumns, "content MATCH ?", new String[]{matchQuery},
                        "CASE WHEN docid<0 THEN 1 ELSE 0 END, docid", Integer.toString(maxResults - foundSentences.size()));
                foundSentences.addAll(readDocIds(matchingTranslations, maxResults));
            }
            catch (DatabaseQueries.QueryException ignored) {}
        }
        // The collected ids are translation docids. Each maps to at most 10 source-sentence ids,
        // so the returned list can be longer than maxResults.
        return getAllSourceSentenceIds(foundSentences, tatoebaDb);
    }

    /** Dictionary-word lookup by jmdict_id, falling back to a search by the word's text. */
    @SneakyThrows
    private static List<Integer> lookupTatoebaIds(BaseFragment dataFragment, ResultElement element, int maxResults)
    {
        // A null element throws BadKeyException straight to the caller, without trying the text
        // fallback.
        if (element == null)
            throw new BadKeyException();
        try
        {
            return queryTatoebaIds(dataFragment, element, maxResults);
        }
        catch (BadKeyException ignored)
        {
            // Any BadKeyException from the link table, including a missing row or an empty id
            // blob, switches to matching the element's keywords in sentence text.
            return searchByWordText(dataFragment, element, maxResults);
        }
    }

    @SneakyThrows
    private static List<Integer> queryTatoebaIds(BaseFragment dataFragment, ResultElement element, int maxResults)
    {
        SQLiteDatabase tatoebaDb = dataFragment.getDatabase(databaseFileName(dataFragment));
        Cursor linkResults;
        try
        {
            // The element's text is the value matched against jmdict_id; a query failure becomes
            // BadKeyException so that lookupTatoebaIds falls back to text search.
            linkResults = DatabaseQueries.queryTable(tatoebaDb, "jmdict_to_tatoeba", jmdictLinkColumns, "jmdict_id IS ? ",
                    new String[]{element.getText()}, null);
        }
        catch (DatabaseQueries.QueryException ignored) { throw new BadKeyException(); }
        try
        {
            // A missing link row and an empty blob both throw BadKeyException; the finally block
            // closes the cursor on every path.
            if (!linkResults.moveToFirst())
                throw new BadKeyException();
            List<Integer> exampleIds = readIntBlob(linkResults, linkResults.getColumnIndexOrThrow("tatoeba_ids"), maxResults);
            if (exampleIds.size() == 0)
                throw new BadKeyException();
            return exampleIds;
        }
        finally
        {
            linkResults.close();
        }
    }

    @SneakyThrows
    private static List<Integer> searchByWordText(BaseFragment dataFragment, ResultElement element, int maxResults)
    {
        List<Integer> results = new ArrayList<>();
        String word;
        SQLiteDatabase tatoebaDb = dataFragment.getDatabase(databaseFileName(dataFragment));
        Analyser analyser = dataFragment.getLookupSource().createAnalyser(dataFragment);
        String[] queryFields = element.getKeywords();
        // Tries the element's first two keywords in turn; the second adds hits only while the
        // quota is not yet filled.
        for (int i = 0; i < 2; i++)
        {
            word = queryFields[i];
            int remaining = maxResults - results.size();
            if (remaining <= 0)
                return results;
            try
            {
                // Each keyword is segmented, with the last node cut to its first child, and
                // wrapped in double quotes for a phrase match. A null or empty keyword throws
                // BadKeyException and is skipped.
                String matchTerm = segmentForPrefixSearch(word, analyser);
                Cursor sentences = DatabaseQueries.queryTableWithLimit(tatoebaDb,
                        "translations_" + dataFragment.getLookupSource().getLanguageCode(), translationColumns,
                        "content MATCH ?", new String[]{"\"" + matchTerm + "\""},
                        "CASE WHEN docid<0 THEN 1 ELSE 0 END, docid", Integer.toString(maxResults));
                // The SQL limit is maxResults, but readDocIds keeps only the remaining count.
                results.addAll(readDocIds(sentences, remaining));
            }
            catch (DatabaseQueries.QueryException | BadKeyException ignored) {}
        }
        // When neither keyword finds anything, BadKeyException is thrown, the same outcome as the
        // link-table path.
        if (results.size() == 0)
            throw new BadKeyException();
        return results;
    }

    // ─── Sentence loading and parsing ───────────────────────────────────────

    /**
     * Fetch a full sentence with all translations.
     */
    public static TatoebaPanel loadSentence(BaseFragment dataFragment, String sourceId, LanguageConfig langConfig)
    {
        // Throws BadKeyException when the query fails, the source row is missing or a column is
        // absent.
        try
        {
            SQLiteDatabase tatoebaDb = dataFragment.getDatabase(databaseFileName(dataFragment));
            // sourceId serves both as the docid of the sentence text in the lookup language's
            // table and as the rowid in source_sentences; a missing text row throws
            // BadKeyException.
            String sentenceText = loadTranslation(tatoebaDb, dataFragment, sourceId);
            // Reads rowid, parsing_info and one blob column per enabled language, as
            // LanguageConfig lists them.
            Cursor dbSourceSentence = DatabaseQueries.queryTable(tatoebaDb,
                    "source_sentences", langConfig.columns, "rowid = ?", new String[]{sourceId}, null);
            // parseSentence takes the cursor over and closes it when it returns a panel and when
            // the row is empty.
            return parseSentence(dbSourceSentence, sentenceText, tatoebaDb, langConfig);
        }
        catch (NumberFormatException | DatabaseQueries.QueryException ignored) {}
        throw new BadKeyException();
    }

    /** Parse a source sentence cursor row into a TatoebaPanel. */
    private static TatoebaPanel parseSentence(Cursor dbSourceSentence, String sentenceText,
                                               SQLiteDatabase tatoebaDb, LanguageConfig langConfig)
    {
        // An empty or missing row closes the cursor and throws BadKeyException.
        if (dbSourceSentence == null || dbSourceSentence.getCount() == 0)
        {
            if (dbSourceSentence != null)
                dbSourceSentence.close();
            throw new BadKeyException();
        }
        // Only the first row is read; a rowid match yields at most one row.
        dbSourceSentence.moveToFirst();
        try
        {
            TatoebaPanel sentence = new TatoebaPanel(sentenceText, langConfig.languages);
            sentence.parsingInfo = dbSourceSentence.getString(dbSourceSentence.getColumnIndexOrThrow("parsing_info"));

            // Collect translations from all active language columns
            for (String lang: langConfig.languageCodes)
            {
                // Each enabled language code is a column of source_sentences holding a blob of
                // translation docids. A missing column throws here, and the whole sentence then
                // throws BadKeyException.
                int index = dbSourceSentence.getColumnIndexOrThrow(lang);
                // Reads up to 200 translation docids for this language; a null or unreadable blob
                // gives an empty list, and the language is then skipped.
                List<Integer> translationSourceIds = readIntBlob(dbSourceSentence, index, 200);
                if (translationSourceIds == null || translationSourceIds.size() <= 0)
                    continue;
                List<String> translations = new LinkedList<>();
                for (int translationId : translationSourceIds)
                {
                    String translation = findTranslation(tatoebaDb, lang, Integer.toString(translationId));
                    // Translations whose row is missing or whose content is empty are dropped.
                    if (translation != null && !translation.isEmpty())
                        translations.add(translation);
                }
                List<String> storedTranslations;
                // The existing-entry branch runs only when a code occurs more than once in
                // languageCodes; the later translations are then appended to the same list.
                if (!sentence.translationsByLanguage.containsKey(lang))
                {
                    storedTranslations = new LinkedList<>();
                    sentence.translationsByLanguage.put(lang, storedTranslations);
                }
                else
                {
                    storedTranslations = sentence.translationsByLanguage.get(lang);
                }
                storedTranslations.addAll(translations);
            }
            dbSourceSentence.close();
            return sentence;
        }
        catch (IllegalArgumentException ignored) {}
        throw new BadKeyException();
    }

    // ─── Database / analyzer helpers ────────────────────────────────────────

    /** Load the sentence by id in the current language and read its "content" */
    @SneakyThrows
    private static String loadTranslation(SQLiteDatabase tatoebaDb,
                                                       BaseFragment dataFragment, String id) throws DatabaseQueries.QueryException
    {
        // A missing row throws BadKeyException; the finally block closes the cursor either way.
        Cursor dbTranslation = DatabaseQueries.queryTable(tatoebaDb,
                "translations_" + dataFragment.getLookupSource().getLanguageCode(),
                translationColumns, "docid = ?", new String[]{id}, null);
        try
        {
            if (dbTranslation.moveToFirst())
            {
                int index = dbTranslation.getColumnIndexOrThrow("content");
                return dbTranslation.getString(index);
            }
            throw new BadKeyException();
        }
        finally
        {
            dbTranslation.close();
        }
    }

    /**
     * Uses the same preference check as searchSentences but takes its sections from the activity's
     * current data fragment. When that fragment is unavailable, the config has no languages and
     * only the base columns are read.
     */
    public static LanguageConfig buildLanguageConfig(BrivorioActivity activity)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        List<LanguageInfo> enabledLanguages = new LinkedList<>();
        try
        {
            for (LanguageInfo lang : activity.getDataFragment().getSections())
            {
                if (sp.getBoolean(activity.getResources().getString(lang.preferenceKey), false))
                    enabledLanguages.add(lang);
            }
        }
        catch (DataFragmentProvider.DataFragmentException ignored) {}
        return new LanguageConfig(enabledLanguages, sourceSentenceColumns);
    }

    public static String databaseFileName(BaseFragment dataFragment)
    {
        // Example: language code "ja" gives tatoeba_ja.db; each database this class opens through
        // a fragment uses this name.
        return String.format("tatoeba_%s.db", dataFragment.getLookupSource().getLanguageCode());
    }

    /**
     * Returns the first row's content, or null for a null or empty cursor, which it closes.
     */
    private static String readContent(Cursor dbTranslation)
    {
        String translation = null;
        if (dbTranslation == null || dbTranslation.getCount() == 0)
        {
            if (dbTranslation != null)
                dbTranslation.close();
            return null;
        }
        dbTranslation.moveToFirst();
        try
        {
            int index = dbTranslation.getColumnIndexOrThrow("content");
            translation = dbTranslation.getString(index);
            dbTranslation.close();
        }
        catch (IllegalArgumentException ignored) {}
        return translation;
    }

    private static String findTranslation(SQLiteDatabase tatoebaDb, String lang, String id)
    {
        String translation = null;
        try
        {
            Cursor dbTranslation = DatabaseQueries.queryTable(tatoebaDb,
                    "translations_" + lang, translationColumns, "docid = ?", new String[]{id}, null);
            // A failed query or a missing row both yield null, and parseSentence skips null.
            translation = readContent(dbTranslation);
        }
        catch (DatabaseQueries.QueryException ignored) {}
        return translation;
    }

    private static List<Integer> readDocIds(Cursor c, int maxResults)
    {
        // The cursor is closed before this method returns, so callers must not use it afterwards.
        if (c == null)
            return Collections.emptyList();

        List<Integer> docIds = new LinkedList<>();
        int docIndex = c.getColumnIndexOrThrow("docid");
        try
        {
            // Reads rows from the start until maxResults ids are taken or the rows run out: with
            // maxResults 2 and rows 7, 9, 4 the result is 7, 9. A maxResults of zero or less still
            // takes one row when any row exists.
            if (!c.moveToNext())
                return docIds;
            do
            {
                int id = c.getInt(docIndex);
                docIds.add(id);
                if (docIds.size() >= maxResults)
                    break;
                if (!c.moveToNext())
                    break;
            } while (true);
        }
        finally
        {
            c.close();
        }
        return docIds;
    }

    private static List<Integer> getAllSourceSentenceIds(ArrayList<Integer> tentativeSourceSentences, SQLiteDatabase tatoebaDb)
    {
        ArrayList<Integer> result = new ArrayList<>(tentativeSourceSentences.size());
        // Source ids are concatenated in the order of the translation docids, with no merging of
        // repeats.
        for (int docId : tentativeSourceSentences)
            result.addAll(getSourceSentenceIds(docId, tatoebaDb));
        return result;
    }

    private static List<Integer> getSourceSentenceIds(Integer rowId, SQLiteDatabase tatoebaDb)
    {
        // Maps a translation docid to the ids of its source sentences
        try
        {
            // The translation docid is looked up as a rowid of translations_to_source; any query
            // failure or missing row gives an empty list.
            Cursor c = DatabaseQueries.queryTable(tatoebaDb, "translations_to_source",
                    translationToSourceColumns, "rowid IS ?", new String[]{rowId.toString()}, null);
            if (c == null)
                return Collections.emptyList();
            try
            {
                if (c.moveToFirst())
                {
                    int index = c.getColumnIndexOrThrow("source_sentences");
                    return readIntBlob(c, index, 10);
                }
            }
            finally
            {
                c.close();
            }
        }
        catch (DatabaseQueries.QueryException ignored) {}
        return Collections.emptyList();
    }

    private static List<Integer> readIntBlob(Cursor queryResult, int colIndex, int max)
    {
        List<Integer> readTatoebaIds;
        try
        {
            // The blob is decoded as consecutive 4-byte big-endian ints, as
            // DataInputStream.readInt reads them, and leftover bytes short of 4 are ignored: 10
            // bytes with max 200 give 2 ints.
            byte[] blob = queryResult.getBlob(colIndex);
            ByteArrayInputStream is = new ByteArrayInputStream(blob);
            DataInputStream dis = new DataInputStream(is);
            int size = Math.min(max, blob.length / 4);
            readTatoebaIds = new ArrayList<>(size);
            for (int i = 0; i < size; i++)
                readTatoebaIds.add(i, dis.readInt());
            try
            {
                is.close();
            }
            catch (IOException ignored) {}
        }
        catch (Exception e)
        {
            // Any failure, including a null blob, yields an immutable empty list.
            readTatoebaIds = Collections.emptyList();
        }
        return readTatoebaIds;
    }

    private static String buildSearchQuery(BaseFragment dataFragment, String query, boolean prefix)
    {
        Analyser analyser = dataFragment.getLookupSource().createAnalyser(dataFragment);
        StringBuilder sb = new StringBuilder();
        // Splits on ASCII whitespace and on the ideographic space U+3000.
        String[] terms = query.split("[\\s　]+");
        for (int i = 0; i < terms.length; i++)
        {
            try
            {
                // Each term becomes a quoted phrase of its segmented form, and phrases are joined
                // by spaces, which full-text MATCH reads as AND. An empty term throws
                // BadKeyException and is left out.
                String term = segmentForSearch(terms[i], analyser);
                if (sb.length() > 0)
                    sb.append(" ");
                sb.append("\"");
                sb.append(term);
                String tail = "\"";
                // In prefix mode the last term gets a prefix star and excludes its final segment:
                // segments a and b joined by a zero-width space yield "a<zero-width space>b*" -b.
                if (i == terms.length - 1 && prefix)
                {
                    sb.append("*");
                    sb.append("\" -");
                    String[] tokens = term.split("\u200b");
                    tail = tokens[tokens.length - 1];
                }
                sb.append(tail);
            }
            catch (BadKeyException ignored) {}
        }
        return sb.toString();
    }

    /**
     * Joins, with zero-width spaces, the surface of the first child of each node the analyser
     * returns; a null or empty query throws BadKeyException.
     */
    public static String segmentForSearch(String query, Analyser analyser) throws BadKeyException
    {
        if (query == null || query.isEmpty())
            throw new BadKeyException();
        List<? extends MorphemeNode> segmentedWord = analyser.analyse(query);
        StringBuilder sb = new StringBuilder();
        ListIterator<? extends MorphemeNode> it = segmentedWord.listIterator();
        while (it.hasNext())
        {
            MorphemeNode t = it.next();
            if (sb.length() > 0)
                sb.append("\u200b");
            MorphemeNode mainSurf = t.getChildren()[0];
            sb.append(mainSurf.getSurface());
        }
        return sb.toString();
    }

    /**
     * Takes each node's own surface and uses the first child's surface only for the last node, so
     * the final word is cut to its first part.
     */
    private static String segmentForPrefixSearch(String query, Analyser analyser) throws BadKeyException
    {
        if (query == null || query.isEmpty())
            throw new BadKeyException();
        List<? extends MorphemeNode> segmentedWord = analyser.analyse(query);
        StringBuilder sb = new StringBuilder();
        ListIterator<? extends MorphemeNode> it = segmentedWord.listIterator();
        while (it.hasNext())
        {
            MorphemeNode t = it.next();
            if (sb.length() > 0)
                sb.append("\u200b");
            if (it.hasNext())
            {
                sb.append(t.getSurface());
            }
            else
            {
                MorphemeNode surf = t.getChildren()[0];
                sb.append(surf.getSurface());
            }
        }
        return sb.toString();
    }
}
