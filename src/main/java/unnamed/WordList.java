/*
 * Keeps a named, timestamped word list on top of SavedWordList's json object and ids array, where
 * each entry is either a dictionary index or plain key text. New lists stamp Created and Modified
 * into the json, while addWord and removeWord edit ids, restamp Modified and save at once. A
 * separate TreeSet of key texts answers membership. containsWord rebuilds it from ids when it is
 * empty, looking numeric ids up in the read-only cedict.db. toJson gives the short descriptor that
 * WordListManager keeps in its lists index.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WordList extends SavedWordList {
    protected String name;
    private Date created;
    private Date modified;
    /**
     * Key texts for quick lookup; it is not serialized, so a list loaded from json starts with it
     * empty.
     */
    private final TreeSet<String> words = new TreeSet();

    public static String toFileName(String trunk) {
        return trunk + ".ymwlist";
    }

    /**
     * A missing or unreadable timestamp falls back to the current time instead of failing the
     * load.
     */
    private Date readTimestamp(String k) {
        try {
            return readDate(json, k);
        } catch (JSONException e) {

        } catch (ParseException d) {}
        return new Date();
    }

    public static Date readDate(JSONObject from, String k) throws JSONException, ParseException {
        String stringValue = from.getString(k);
        try {
            return IsoDates.parseIso(stringValue);
        } catch (IsoDates.DateParseException e) {
            // When IsoDates recovers a date from a non-ISO string, the key is rewritten in ISO
            // form, so the next save stores the normalized value.
            from.put(k, IsoDates.formatIso(e.date));
            return e.date;
        }
    }

    /**
     * Stamps the list as modified now
     */
    private void updateModified() {
        this.modified = new Date();
        try {
            putDate(json, modified, "Modified");
        } catch (JSONException e) {}
    }

    public static void putDate(JSONObject theObject, Date date, String k) throws JSONException {
        theObject.put(k, IsoDates.formatIso(date));
    }

    /**
     * The key text of the entry a numeric id indexes in the dictionary, or the id itself when
     * that row can't be read.
     */
    private static String keyTextOf(Context ctx, int index) {
        try {
            // Opens the database for each lookup and closes it in finally, so resolving many ids
            // opens it many times.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("cedict.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try {
                return WordQueries.getWordById(db, index).getText();
            } finally {
                db.close();
            }
        } catch (SQLiteException | DatabaseQueries.QueryException | EntryParseException e) {
            // A failed lookup stands in the id's digits for its key text, for example "42".
            return Integer.toString(index);
        }
    }

    private void recordEntry(ResultElement toStore) {
        try {
            // Prefers the entry's numeric index; elements without one are stored by their text.
            ids.put(toStore.unsupportedIndex());
        } catch (ResultElement.ElementFailure e) {
            ids.put(toStore.getText());
        }
    }

    public WordList(String name, String direction, Date created) throws JSONException {
        this(name, direction, created, created);
    }

    private WordList(String name, String direction, Date created, Date modified) throws JSONException {
        // The superclass sets up json and ids first; rename and putDate then write into that json.
        super(direction);
        this.created = created;
        this.modified = modified;
        rename(name);
        putDate(json, this.created, "Created");
        putDate(json, this.modified, "Modified");
    }

    /**
     *
     * @param name
     * @param direction
     * @param toStore - may be null, in which case the list will be empty
     * @throws JSONException
     */
    public WordList(String name, String direction, ResultElement toStore) throws JSONException {
        this(name, direction, new Date());
        // A null element leaves both words and ids empty.
        if (toStore == null) return;
        words.add(toStore.getText());
        recordEntry(toStore);
    }

    public WordList(JSONObject objectValue) throws JSONException {
        // The superclass reads ids and the other shared data from the object; words is rebuilt
        // later by containsWord.
        super(objectValue);
        created = readTimestamp("Created");
        modified = readTimestamp("Modified");
        name = objectValue.getString("Name");
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final String toText(BaseFragment fragment, boolean showExamples) {
        return String.format("List %s created on %s\n%s", name, created.toString(), super.toText(fragment, showExamples));
    }

    public final JSONObject toJson() throws JSONException {
        // The index descriptor carries only name, creation date and size, not Modified.
        JSONObject rval = new JSONObject();
        rval.put("Name", name);
        rval.put("Created", IsoDates.formatIso(created));
        rval.put("Size", size());
        return rval;
    }

    public final void addWord(Context ctx, ResultElement en) throws WordAlreadyListedError {
        String keyText = en.getText();
        // containsWord runs first, so words is rebuilt from ids before the duplicate check.
        if (containsWord(ctx, keyText)) throw new WordAlreadyListedError();
        words.add(keyText);
        recordEntry(en);
        updateModified();
        // Each addition is persisted immediately.
        save(ctx);
    }

    @Override
    protected final void writeText(OutputStreamWriter exportWriter, BaseFragment fragment, boolean showExamples) throws IOException {
        exportWriter.append(String.format("List %s created on %s\n", name, created.toString()));
        super.writeText(exportWriter, fragment, showExamples);
    }

    public final boolean containsWord(Context ctx, String queryTerm) {
        // Rebuilds words from ids only while words is empty, as after loading from json. A numeric
        // id stands for the key text of the entry it indexes.
        if (words.isEmpty()) for (int i = 0; i < ids.length(); i ++) {
            try {
                // Entries that don't read as an int give -2, and any value not above 0 is kept as
                // its string.
                int index = ids.optInt(i, -2);
                words.add(index > 0 ? keyTextOf(ctx, index) : ids.getString(i));
            } catch (JSONException e) {
                // Do nothing
            }
        }
        return words.contains(queryTerm);
    }

    @Override
    public final File exportFile(Context ctx) {
        return getExportFile(ctx);
    }

    public final void removeWord(Context ctx, ResultElement en) {
        /* We might be removing by index or id. Have to support both. */
        String keyText = en.getText();
        // Drops the key text from the lookup set; ids is then rebuilt without every entry that
        // matches it.
        words.remove(en.getText());

        // Stays -1 when the entry has no index; a numeric id then matches by its entry's key text.
        int removeIndex = -1;
        try {
            removeIndex = en.unsupportedIndex();
        } catch (ResultElement.ElementFailure notASegElement) {}
        JSONArray oldIds = this.ids;
        try {
            // A fresh array is filled from the old entries, so an exception part-way leaves ids
            // holding only the entries copied so far.
            this.ids = createIds();
            for (int i = 0; i < oldIds.length(); i ++) {
                int id = oldIds.optInt(i, -2);
                if (id > 0) {
                    // A numeric id is dropped when it equals the removed index or resolves to the
                    // same key text, which costs one database lookup per numeric entry.
                    if (id != removeIndex && ! keyText.equals(keyTextOf(ctx, id))) this.ids.put(id);
                } else {
                    String str = oldIds.optString(i);
                    // Text entries are dropped only on an exact match with the key text.
                    if (! keyText.equals(str)) this.ids.put(str);
                }
            }
        } catch (JSONException e) {}
        updateModified();
        save(ctx);
    }

    @Override
    public final File getExportFile(Context ctx) {
        // Resolves to the name plus the .ymwlist suffix inside the word_lists directory, so
        // renaming changes the target file.
        return WordListManager.getInstance().getListFile(ctx,toFileName(name));
    }

    public final void rename(String name) {
        this.name = name;
        try {
            // A JSONException from setName is swallowed, and the field still takes the new name.
            setName(name);
        } catch (JSONException e) {

        }
    }
}
