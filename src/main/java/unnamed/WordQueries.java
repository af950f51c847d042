/*
 * Runs SQLite lookups against the word_information table of a Chinese dictionary database. The
 * search methods first gather row ids by exact or "longer than" match on headwords or normalized
 * pinyin, capped at a count and de-duplicated. loadEntries then fetches each row into an
 * EntryRecord. The combined searches fill the list with exact matches first and longer matches
 * after. lookupDetails gathers translations and classifiers from every section's own database,
 * plus a Cantonese reading, into one DictionaryEntry.
 */
package unnamed;

import android.database.Cursor;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import android.database.sqlite.SQLiteDatabase;

public final class WordQueries {
    /**
     * Full row columns read when an entry or its details are loaded.
     */
    private static final String[] WORD_COLUMNS = new String[]{"rowid", //NON-NLS
            "traditional", //NON-NLS
            "simplified", //NON-NLS
            "pinyin", //NON-NLS
            "translation", //NON-NLS
            "classifier"}; //NON-NLS
    private static final String[] CANTONESE_COLUMNS = new String[]{"rowid", //NON-NLS
            "traditional", //NON-NLS
            "simplified", //NON-NLS
            "pinyin", //NON-NLS
            "pinyin_cantonese"}; //NON-NLS
    /**
     * The headword and pinyin column sets are only used to select rowid. queryRowIds reads no
     * other column.
     */
    private static final String[] HEADWORD_COLUMNS = new String[]{"rowid", //NON-NLS
            "traditional", //NON-NLS
            "simplified"}; //NON-NLS
    private static final String[] PINYIN_SEARCH_COLUMNS = new String[]{"rowid", //NON-NLS
            "pinyin_search", //NON-NLS
            "pinyin_search_raw"}; //NON-NLS

    /**
     * For count 10 with 3 exact matches, at most 7 longer matches are appended. When exact matches
     * fill the count, no prefix query runs.
     */
    public static List<EntryRecord> searchWords(SQLiteDatabase database,
                                                String prefix,
                                                int count) {
        List<EntryRecord> exactWords = searchExact(database, prefix, count);

        int remaining = count - exactWords.size();
        if (remaining > 0) {
            // "_%" matches headwords at least one character longer than the prefix.
            List<Integer> nonExactIds = queryHeadwordPrefixIds(database, prefix, remaining);

            exactWords.addAll(loadEntries(database, nonExactIds, remaining));
        }
        return exactWords;
    }

    public static List<EntryRecord> loadEntries(SQLiteDatabase database,
                                                List<Integer> ids,
                                                int count) {
        List<EntryRecord> entries = new LinkedList<EntryRecord>();

        int added = 0;
        // Ids are loaded in the order given, with one query per id.
        for (int id : ids) {
            try {
                Cursor cursor = DatabaseQueries.queryTable(database,
                        "word_information", //NON-NLS
                        WORD_COLUMNS,
                        "rowid = ?", //NON-NLS
                        new String[] {Integer.toString(id)},
                        null);
                if (cursor != null && cursor.getCount() != 0) {
                    cursor.moveToFirst();

                    String traditional = cursor.getString(cursor.getColumnIndex("traditional")); //NON-NLS
                    String simplified = cursor.getString(cursor.getColumnIndex("simplified")); //NON-NLS
                    String pinyin = cursor.getString(cursor.getColumnIndex("pinyin")); //NON-NLS

                    cursor.close();

                    entries.add(new EntryRecord(simplified, traditional, pinyin));
                    // The check follows the add, so a count of zero or less still admits one
                    // entry.
                    if (++added >= count) {
                        break;
                    }
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // A missing row is skipped in the catch below, as is a failing query, so the
                    // result can be shorter than the ids list.
                    throw new EntryParseException();
                }
            } catch (EntryParseException | DatabaseQueries.QueryException ignored) {}
        }
        return entries;
    }

    private static List<Integer> queryRowIds(SQLiteDatabase database,
                                             String[] headwordColumns,
                                             String selection,
                                             String[] selectionArgs,
                                             int count) {
        Cursor cursor;
        try {
            // The LIMIT applies to raw rows before duplicates are removed, so fewer than count ids
            // may come back.
            cursor = DatabaseQueries.queryTableWithLimit(database,
                    "word_information", //NON-NLS
                    headwordColumns,
                    selection,
                    selectionArgs,
                    null,
                    Integer.toString(count));
        } catch (DatabaseQueries.QueryException differentIssue) {
            // A failed query yields an empty, unmodifiable list. A query that runs but finds
            // nothing yields an empty LinkedList.
            return Collections.emptyList();
        }

        List<Integer> ids = new LinkedList<>();
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return ids;
        }

        cursor.moveToFirst();
        // Each rowid is kept once, in the order it first appears in the cursor.
        TreeSet<Integer> visited = new TreeSet<>();
        int columnIndex = cursor.getColumnIndexOrThrow("rowid"); //NON-NLS
        while (!cursor.isAfterLast()) {
            int rowId = cursor.getInt(columnIndex);
            if (!visited.contains(rowId)) {
                visited.add(rowId);
                ids.add(rowId);
            }

            cursor.moveToNext();
        }

        cursor.close();

        return ids;
    }

    /**
     * No matching row throws EntryParseException. The cursor is closed on every path after the query.
     */
    public static EntryRecord getWordById(SQLiteDatabase database, int id)
            throws DatabaseQueries.QueryException, EntryParseException {
        // "rowid IS ?" compares the row id with the id passed as a string argument.
        Cursor cursor = DatabaseQueries.queryTable(database,
                                              "word_information",
                                              //NON-NLS
                                              WORD_COLUMNS,
                                              "rowid IS ?", //NON-NLS
                                              new String[]{Integer.toString(id)},
                                              null);
        try {
            if (!cursor.moveToFirst()) {
                throw new EntryParseException();
            }

            String simplified = cursor.getString(cursor.getColumnIndexOrThrow("simplified")); //NON-NLS
            String traditional = cursor.getString(cursor.getColumnIndexOrThrow("traditional")); //NON-NLS
            String pinyin = cursor.getString(cursor.getColumnIndexOrThrow("pinyin")); //NON-NLS

            return new EntryRecord(simplified, traditional, pinyin);
        } finally {
            cursor.close();
        }
    }

    /**
     * The entry's traditional, simplified and pinyin come from the record. Each section's database
     * adds a sense when a row matches either headword form and the pinyin.
     */
    public static DictionaryEntry lookupDetails(List<LanguageInfo> sections,
                                                BaseFragment fragment,
                                                EntryRecord record,
                                                String searchTerm)
        throws DatabaseQueries.QueryException, EntryParseException {
        DictionaryEntry lookupInfo = new DictionaryEntry(record, searchTerm);

        for (LanguageInfo language : sections) {
            try {
                // An AbortException from opening the database skips only this section. A
                // QueryException from the query is not caught, so it ends the whole lookup.
                SQLiteDatabase database = fragment.getDatabase(language.getDatabaseName());

                // True whenever more than one section is searched. addSense receives it along with
                // the section's flag emoji.
                boolean multiLanguaged = sections.size() > 1;

                Cursor cursor = DatabaseQueries.queryTable(database,
                        "word_information", //NON-NLS
                        WORD_COLUMNS,
                        "(traditional IS ? OR simplified IS ? ) AND pinyin IS ?",
                        new String[]{
                                lookupInfo.traditional, lookupInfo.simplified, lookupInfo.pinyin
                        },
                        null);
                // No matching row throws, and the catch below skips this section, so it adds
                // nothing.
                if (cursor == null || cursor.getCount() == 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    throw new EntryParseException();
                }

                cursor.moveToFirst();

                String translation = cursor.getString(cursor.getColumnIndex("translation")); //NON-NLS
                lookupInfo.addSense(language.flagEmoji, translation, multiLanguaged);

                String classifierText = cursor.getString(cursor.getColumnIndex("classifier")); //NON-NLS
                // All classifiers parsed from the row are appended. Several sections can each add
                // their own.
                lookupInfo.classifiers.addAll(Classifier.parseAll(classifierText));

                cursor.close();
            } catch (AbortException | EntryParseException ignored) {}
        }

        DictionaryLanguage.getInstance();
        DictionaryLanguage cantoneseLanguage = DictionaryLanguage.getCantonese();
        // Only when the Cantonese language is among the sections: its database is queried again
        // for the Cantonese reading. Without a matching row, cantonese is left unchanged.
        if (sections.contains(cantoneseLanguage)) {
            try {
                SQLiteDatabase database = fragment.getDatabase(cantoneseLanguage.getDatabaseName());

                Cursor cursor = DatabaseQueries.queryTable(database,
                                                      "word_information",
                                                      //NON-NLS
                                                      CANTONESE_COLUMNS,
                                                      "(traditional IS ? OR simplified IS ? ) AND "
                                                      + "pinyin IS ?",
                                                      new String[]{
                                                              lookupInfo.traditional,
                                                              lookupInfo.simplified,
                                                              lookupInfo.pinyin
                                                      },
                                                      null);
                try {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndexOrThrow("pinyin_cantonese");
                        String cantonese = //NON-NLS
                                cursor.getString(columnIndex);

                        lookupInfo.cantonese = cantonese;
                    }
                } finally {
                    cursor.close();
                }
            } catch (AbortException ignored) {}
        }

        // The lookup fails as a whole only when no section added a sense.
        if (lookupInfo.hasNoSenses()) {
            throw new EntryParseException();
        }

        return lookupInfo;
    }

    /**
     * Despite the parameter name, both headword columns must equal the input exactly.
     */
    public static List<EntryRecord> searchExact(SQLiteDatabase database,
                                                String prefix,
                                                int count) {
        List<Integer> ids = queryRowIds(database,
                HEADWORD_COLUMNS,
                //NON-NLS
                "traditional = ? OR simplified = ?",
                //NON-NLS
                new String[] {prefix, prefix},
                count);

        return loadEntries(database, ids, count);
    }

    public static List<EntryRecord> searchPrefix(SQLiteDatabase database,
                                                 String prefix,
                                                 int count) {
        List<Integer> nonExactIds = queryHeadwordPrefixIds(database, prefix, count);

        return loadEntries(database, nonExactIds, count);
    }

    /**
     * For a normalized term t, rows whose pinyin_search or pinyin_search_raw equals t come first.
     * Rows whose value starts with t and is longer fill the rest of the count.
     */
    public static List<EntryRecord> searchPinyinPrefix(SQLiteDatabase database,
                                                       String normalized,
                                                       int count) {
        List<Integer> exact = queryPinyinIds(database, normalized, count);

        List<EntryRecord> entries = loadEntries(database, exact, count);

        int remaining = count - entries.size();
        if (remaining > 0) {
            List<Integer> nonExactIds = queryRowIds(database,
                                                               PINYIN_SEARCH_COLUMNS,
                                                               //NON-NLS
                                                               "pinyin_search LIKE ? OR "
                                                               + "pinyin_search_raw LIKE ? ",
                                                               new String[]{
                                                                       normalized + "_%",
                                                                       normalized + "_%"
                                                               }, //NON-NLS
                                                               remaining);

            entries.addAll(loadEntries(database, nonExactIds, remaining));
        }

        return entries;
    }

    public static List<EntryRecord> searchPinyinExact(SQLiteDatabase database,
                                                      String normalized,
                                                      int count) {
        List<Integer> ids = queryPinyinIds(database, normalized, count);

        return loadEntries(database, ids, count);
    }

    private static List<Integer> queryHeadwordPrefixIds(SQLiteDatabase database,
                                                           String prefix,
                                                           int count) {
        return queryRowIds(database,
                HEADWORD_COLUMNS,
                //NON-NLS
                "traditional LIKE ? OR simplified LIKE ? ",
                //NON-NLS
                new String[]{prefix + "_%", prefix + "_%"},
                count);
    }

    /**
     * IS comparison against either pinyin column, with the same normalized value bound to both.
     */
    private static List<Integer> queryPinyinIds(SQLiteDatabase database,
                                                String normalized,
                                                int count) {
        return queryRowIds(database,
                PINYIN_SEARCH_COLUMNS,
                //NON-NLS
                "pinyin_search IS ? OR pinyin_search_raw IS ? ",
                //NON-NLS
                new String[] {normalized, normalized},
                count);
    }
}
