/*
 * Provides shared access to the rad_cn.db radical table, giving RadicalDatabase its column set and
 * stroke-count ordering and answering direct stroke-count lookups for one character.
 */
package unnamed;

import android.database.Cursor;

import android.database.sqlite.SQLiteDatabase;

public class RadicalLookup extends RadicalDatabase
{
    private static RadicalLookup instance;
    @Override protected final String getOrderBy() { return strokeCountField; }
    @Override protected final String[] getColumns() { return columns; }
    @Override public final String getDatabaseName() { return "rad_cn.db"; }

    /**
     * Instance fields are initialized in declaration order, so strokeCountColumn must stay above
     * the two fields that read it.
     */
    private final String
            strokeCountColumn="stroke_count",
            strokeCountField=strokeCountColumn,
            columns[]={"kanji", "radicals", strokeCountField};

    private RadicalLookup() { }

    public static RadicalLookup getInstance()
    {
        if(instance==null) synchronized(RadicalLookup.class)
        {
            if(instance==null) instance=new RadicalLookup();
        }
        return instance;
    }

    public final int getStrokeCount(BaseFragment fragment, char character) throws BadKeyException
    {
        SQLiteDatabase database= fragment.getDatabase(getDatabaseName());

        Cursor result;

        try { result = DatabaseQueries.queryTable(database, "radical_information", columns, "kanji=?", new String[]{String.valueOf(character)}, null); }
        catch(DatabaseQueries.QueryException ex) { throw new BadKeyException(); }
        // Only the first matching row is read; a character with no row raises BadKeyException, and
        // the cursor is closed on both paths.
        try { if(result.moveToFirst()) return result.getInt(result.getColumnIndex("stroke_count")); else throw new BadKeyException(); } finally { result.close(); }
    }
}
