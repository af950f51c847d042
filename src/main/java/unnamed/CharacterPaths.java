/*
 * Looks up the stored stroke path data for a character in the path_database table, raising
 * BadKeyException when the query fails or finds no row.
 */
package unnamed;

import android.database.Cursor;

import android.database.sqlite.SQLiteDatabase;

public final class CharacterPaths
{
    private static final String[] columns={"unicode", "paths"};

    public static String getPaths(SQLiteDatabase database, String character) throws BadKeyException { return queryPaths(database, character); }

    private static String queryPaths(SQLiteDatabase database, String character) throws BadKeyException
    {
        Cursor cursor;

        // The key is the decimal code point of the first character, so "A" is searched as "65"; a
        // surrogate pair counts as one code point.
        try { cursor = DatabaseQueries.queryTable(database, "path_database", columns, "unicode IS ?", new String[]{Integer.toString(Character.codePointAt(character, 0))}, null); }
        catch(DatabaseQueries.QueryException ex) { throw new BadKeyException(); }
        try { if(cursor.moveToFirst()) return cursor.getString(cursor.getColumnIndexOrThrow("paths")); else throw new BadKeyException(); } finally { cursor.close(); }
    }
}
