/*
 * Reads saved word lists from an existing wordLists.db SQLite file: list names with their dates
 * from list_names, and entry ids for each list from lists. openDatabase supplies the handle that
 * the query methods take, and it never creates the file. Each query closes its cursor and turns
 * query errors into an empty result or a ListNotFoundException.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class WordListDatabase
{
    private static WordListDatabase instance;

    /**
     * Table list_names holds a name and a date; table lists holds one row per entry with its list
     * name, entry id and date.
     */
    private final String
        databaseName="wordLists.db",
        listTable="list_names",
        nameColumn="name",
        dateColumn="date",
        nameAndDateColumns[]={nameColumn, dateColumn},
        listsTable="lists",
        listNameColumn="list_name",
        jmdictIdColumn="JMdict_id",
        listDateColumn="date",
        listColumns[]={listNameColumn, jmdictIdColumn, listDateColumn},
        logTag="WordListHelper",
        selectPrefix="SELECT * FROM ",
        orderBy=" ORDER BY ";

    /**
     * Lists are ordered by their date value; a failed query, a null cursor or no rows all give an
     * empty list.
     */
    public static ArrayList<String> getWordListNames(SQLiteDatabase database) {
        Cursor result;
        try { result = database.rawQuery("SELECT * FROM list_names ORDER BY date", null); } catch(SQLiteException ex) { return new ArrayList<>(); }
        if(result == null || result.getCount() == 0) {
            if(result != null) result.close();
            return new ArrayList<>();
        }

        ArrayList<String> names = new ArrayList<>(result.getCount());
        // The cursor is known to be non-empty here, so moveToFirst lands on a row and the loop
        // runs until it is past the last one.
        result.moveToFirst();
        int nameColumnIndex = result.getColumnIndexOrThrow("name");

        while(!result.isAfterLast()) {
            new StringBuilder("getWordListNames ").append(result.getString(nameColumnIndex));
            names.add(result.getString(nameColumnIndex)
            );
            result.moveToNext();
        }
        result.close();
        return names;
    }

    private WordListDatabase() {
    }
    public static WordListDatabase getInstance() {
        if(instance == null) {
            synchronized (WordListDatabase.class) {
                if(instance == null) instance = new WordListDatabase();
            }
        }
        return instance;
    }

    public final ArrayList<String> getWords(SQLiteDatabase database, String listName) {
        Cursor result;
        // Entries are filtered by exact list name and ordered by the date column; errors, a null
        // cursor or no rows give an empty list.
        try { result = database.query(listsTable, listColumns, listNameColumn+" = ?", new String[]{listName}, null, null, listDateColumn); } catch(SQLiteException ex) { return new ArrayList<>(); }
        if(result == null || result.getCount() == 0) {
            if(result != null) result.close();
            return new ArrayList<>();
        }

        ArrayList<String> ids = new ArrayList<>(result.getCount());
        result.moveToFirst();
        int jmdict_idIndex = result.getColumnIndexOrThrow(jmdictIdColumn);

        while(!result.isAfterLast()) {
            new StringBuilder("getWordListNames ").append(result.getString(jmdict_idIndex));
            ids.add(result.getString(jmdict_idIndex)
            );
            result.moveToNext();
        }
        result.close();
        return ids;
    }

    public final SQLiteDatabase openDatabase(Context context) throws DatabaseMissingException {
        String databasePath = context.getDatabasePath(databaseName).getAbsolutePath();
        // A missing file is reported as DatabaseMissingException before any open is attempted; an
        // existing file is opened read-write.
        if(!new File(databasePath).exists()) throw new DatabaseMissingException();
        return SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    public final WordListSummary getListInfo(SQLiteDatabase database, String listName) throws ListNotFoundException {
        Cursor result;
        try { result = database.query(listTable, nameAndDateColumns, nameColumn + " IS ?", new String[]{listName}, null, null, null); }
        catch(SQLiteException ex) { throw new ListNotFoundException(); }
        // No row, a null cursor or a failed query all mean the list is unknown; only the first
        // matching row is read.
        if(result == null || result.getCount() == 0) { if(result != null) result.close(); throw new ListNotFoundException(); }
        result.moveToFirst();
        String name = result.getString(result.getColumnIndexOrThrow(nameColumn));
        // The date column holds epoch milliseconds, which are turned directly into a Date.
        long dateMillis = result.getLong(result.getColumnIndexOrThrow(dateColumn));
        result.close();
        return new WordListSummary(name, new Date(dateMillis));
    }

    /**
     * These are inner classes, so each instance is tied to a WordListDatabase;
     * ListNotFoundException extends Throwable rather than Exception.
     */
    public final class DatabaseMissingException extends Exception { }
    public final class ListNotFoundException extends Throwable { }

    /**
     * Holds the name and date of one list as read by getListInfo.
     */
    public final class WordListSummary
    {
        private String name;
        public Date date;

        public WordListSummary(String name, Date date)
        {
            this.name=name;
            this.date=date;
        }
    }
}
