/*
 * Answers word lookups against the word_information table of cedict.db, matching on either the
 * simplified or the traditional column. lookup returns a segment carrying the first match's
 * pinyin, and isPrefix reports whether any longer stored word starts with the given text.
 */
package unnamed;

import android.database.Cursor;

import android.database.sqlite.SQLiteDatabase;

public final class WordDictionary extends Dictionary
{
    private final String
        rangeWhere=String.format("(%s > ? AND %s < ?) OR (%s > ? AND %s < ?)", "simplified", "simplified", "traditional", "traditional"),
        matchWhere=String.format("%s IS ? OR %s IS ?", "simplified", "traditional");
    private final String[] columns;
    private final SQLiteDatabase database;

    public WordDictionary(BaseFragment fragment)
    {
        database=fragment.getDatabase("cedict.db");
        columns=new String[]{"simplified", "traditional", "pinyin"};
    }

    @Override public final Segment lookup(String key, int start) throws LookupException { return querySimplified(key, start); }
    @Override public final boolean isPrefix(String text) { return queryLocal(text); }

    private Segment querySimplified(String key, int start) throws LookupException
    {
        Cursor result;
        // Matches exactly on either script and is limited to one row; no row raises
        // LookupException.
        try { result = DatabaseQueries.queryTableWithLimit(database, "word_information", columns, matchWhere, new String[]{key, key}, null, Integer.toString(1)); }
        catch(DatabaseQueries.QueryException ex) { throw new LookupException(); }

        try { if(result.moveToFirst()) return new Segment(key, result.getString(result.getColumnIndexOrThrow("pinyin")), start); else throw new LookupException(); } finally { result.close(); }
    }

    private boolean queryLocal(String key)
    {
        // Bumps the last character to form an exclusive upper bound, so "ab" becomes "ac"; rows
        // strictly between the two are longer words that begin with "ab", since "ab" itself is not
        // greater than "ab". An empty key makes charAt(-1) throw.
        String rangeKey=key.substring(0, key.length()-1)+(char)(key.charAt(key.length()-1)+1);

        Cursor result;
        try { result = DatabaseQueries.queryTableWithLimit(database, "word_information", columns, rangeWhere, new String[]{key, rangeKey, key, rangeKey}, null, Integer.toString(1)); }
        catch(DatabaseQueries.QueryException ex) { ex.printStackTrace(); return false; }
        try { return result.moveToFirst(); } finally { result.close(); }
    }
}
