/*
 * prepare looks up each id of the list and keeps one field string per entry. writeCollection turns
 * those strings into a fresh SQLite collection with one model, one named deck, and a note and a
 * card per string. writeTo zips that database with the media map into the target file, and export
 * runs all three for the activity's data fragment. prepare must come first, since the notes list
 * and fieldCount it sets are what the model and rows are built from.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brivorio.activities.BrivorioActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a word list as an Anki deck (.apkg): a zip holding the collection database
 * "collection.anki2" and an empty "media" map. Each entry becomes one note whose fields are
 * ResultElement.toDisplayString: key, reading, meaning and, with examples, an example.
 */
public final class WordlistExporter {
    /**
     * fieldCount takes the first 3 or 4 names; field 0, Key, is both the question and the sort
     * field.
     */
    private static final String[] fieldNames = {"Key", "Reading", "Meaning", "Example"};

    private final SavedWordList list;
    public String listName;
    private final List<String> notes = new ArrayList<>();
    /**
     * Stays 3 until prepare runs; prepare sets it from the same includeExamples flag it passes to
     * toDisplayString.
     */
    private int fieldCount = 3;

    public WordlistExporter(Context ctx, SavedWordList list) {
        this.list = list;
        // Public and mutable, so a caller can rename before export; it names both the file and the
        // deck.
        this.listName = list.getName();
    }

    /**
     * Resolves every id of the list to its note fields. Entries that fail to resolve are skipped,
     * as in the text export.
     */
    public void prepare(BaseFragment data, boolean includeExamples) {
        Searchable backend = data.getLookupSource().getSearchable();
        fieldCount = includeExamples ? 4 : 3;
        notes.clear();

        JSONArray ids = list.getIds();
        // Failed ids leave no gap, so note i need not be list entry i; ids a, b, c with b failing
        // give two notes.
        for (int i = 0; i < ids.length(); ++i) try {
            ResultElement element = backend.lookup(ids.getString(i), data);
            notes.add(element.toDisplayString(data, includeExamples));
        }
        catch (JSONException | EntryParseException | AbortException ignored) { }
    }

    /**
     * Prepares the notes with the activity's data fragment and writes folder/listName.apkg,
     * replacing an older deck of that name. Returns the deck's path.
     */
    public String export(File folder, BrivorioActivity act, boolean includeExamples) throws IOException, DataFragmentProvider.DataFragmentException {
        prepare(act.getDataFragment(), includeExamples);
        File apkg = new File(folder, listName + ".apkg");
        // The old deck is removed first; FileOutputStream in writeTo would also truncate it.
        if (apkg.exists()) apkg.delete();
        writeTo(act, apkg);
        return apkg.getCanonicalPath();
    }

    public void writeTo(Context ctx, File apkg) throws IOException {
        // createTempFile reserves a unique name in the cache dir; the empty file is then deleted
        // so the database is created from nothing at that path.
        File collection = File.createTempFile("collection", ".anki2", ctx.getCacheDir());
        collection.delete();
        try {
            writeCollection(collection);

            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apkg));
            try {
                zip.putNextEntry(new ZipEntry("collection.anki2"));
                InputStream in = new FileInputStream(collection);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies the database into the zip entry in 8 KB chunks instead of reading it
                    // whole.
                    for (int n; (n = in.read(buffer)) > 0; ) zip.write(buffer, 0, n);
                } finally { in.close(); }
                zip.closeEntry();

                zip.putNextEntry(new ZipEntry("media"));
                // An empty JSON map: the deck carries no media files.
                zip.write("{}".getBytes("UTF-8"));
                zip.closeEntry();
            } finally { zip.close(); }
        } finally {
            collection.delete();
            // Runs even when writing failed; SQLite can leave a -journal file next to the
            // database, so both are removed.
            new File(collection.getPath() + "-journal").delete();
        }
    }

    private void writeCollection(File file) throws IOException {
        long now = System.currentTimeMillis();
        // Times are kept in two units: seconds for crt and for every mod of notes, cards, models,
        // decks and deck config, and milliseconds for col's mod and scm and for all ids.
        long seconds = now / 1000;
        // deckId is one above modelId so the two differ; the fixed Default deck uses id 1.
        long modelId = now, deckId = now + 1;

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            // insertOrThrow below throws on any not-null column left out, so every row fills each
            // column these tables declare.
            db.execSQL("CREATE TABLE col (id integer primary key, crt integer not null, mod integer not null, scm integer not null, ver integer not null, dty integer not null, usn integer not null, ls integer not null, conf text not null, models text not null, decks text not null, dconf text not null, tags text not null)");
            db.execSQL("CREATE TABLE notes (id integer primary key, guid text not null, mid integer not null, mod integer not null, usn integer not null, tags text not null, flds text not null, sfld integer not null, csum integer not null, flags integer not null, data text not null)");
            db.execSQL("CREATE TABLE cards (id integer primary key, nid integer not null, did integer not null, ord integer not null, mod integer not null, usn integer not null, type integer not null, queue integer not null, due integer not null, ivl integer not null, factor integer not null, reps integer not null, lapses integer not null, left integer not null, odue integer not null, odid integer not null, flags integer not null, data text not null)");
            db.execSQL("CREATE TABLE revlog (id integer primary key, cid integer not null, usn integer not null, ease integer not null, ivl integer not null, lastIvl integer not null, factor integer not null, time integer not null, type integer not null)");
            db.execSQL("CREATE TABLE graves (usn integer not null, oid integer not null, type integer not null)");

            ContentValues col = new ContentValues();
            col.put("id", 1);
            col.put("crt", seconds);
            col.put("mod", now);
            col.put("scm", now);
            col.put("ver", 11);
            col.put("dty", 0);
            col.put("usn", 0);
            col.put("ls", 0);
            // Cards get due 1 to n below, so nextPos is n + 1; three notes give due 1, 2, 3 and
            // nextPos 4.
            col.put("conf", new JSONObject().put("curDeck", deckId).put("curModel", String.valueOf(modelId)).put("nextPos", notes.size() + 1).toString());
            col.put("models", new JSONObject().put(String.valueOf(modelId), createModel(modelId, deckId, seconds)).toString());
            // Two decks, the fixed Default with id 1 and the list's deck under deckId; both name
            // deck config 1 from dconf.
            col.put("decks", new JSONObject().put("1", createDeck(1, "Default", seconds)).put(String.valueOf(deckId), createDeck(deckId, listName, seconds)).toString());
            col.put("dconf", new JSONObject().put("1", createDeckConfig(seconds)).toString());
            col.put("tags", "{}");
            db.insertOrThrow("col", null, col);

            for (int i = 0; i < notes.size(); ++i) {
                String fields = notes.get(i);
                // \037 separates fields; limit -1 keeps trailing empty fields, and element 0 is
                // the Key field even when no separator occurs.
                String key = fields.split("\037", -1)[0];

                ContentValues note = new ContentValues();
                // Note and card i both get id now + i and the card's nid points to its note; ids
                // stay unique because i differs per note.
                note.put("id", now + i);
                // guid is the first 15 hex digits of the SHA-1 of the fields plus the index,
                // written in base 36; the index keeps two identical notes apart.
                note.put("guid", Long.toString(checksum(fields + i, 15), 36));
                note.put("mid", modelId);
                note.put("mod", seconds);
                note.put("usn", -1);
                note.put("tags", "");
                note.put("flds", fields);
                note.put("sfld", key);
                // Markup is stripped before hashing, so "<b>x</b>" gets the checksum of "x", while
                // sfld keeps the markup.
                note.put("csum", checksum(key.replaceAll("<[^>]*>", ""), 8));
                note.put("flags", 0);
                note.put("data", "");
                db.insertOrThrow("notes", null, note);

                ContentValues card = new ContentValues();
                card.put("id", now + i);
                card.put("nid", now + i);
                card.put("did", deckId);
                card.put("ord", 0);
                card.put("mod", seconds);
                card.put("usn", -1);
                card.put("type", 0);
                card.put("queue", 0);
                // New cards follow list order, starting at 1.
                card.put("due", i + 1);
                card.put("ivl", 0);
                card.put("factor", 0);
                card.put("reps", 0);
                card.put("lapses", 0);
                card.put("left", 0);
                card.put("odue", 0);
                card.put("odid", 0);
                card.put("flags", 0);
                card.put("data", "");
                db.insertOrThrow("cards", null, card);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            db.close();
        }
    }

    /**
     * The first hexDigits hex digits of the SHA-1 of text, as a number (Anki's field checksum
     * takes 8).
     */
    private static long checksum(String text, int hexDigits) throws IOException {
        try {
            // getBytes("UTF-8") declares UnsupportedEncodingException, a kind of IOException,
            // which this method's throws clause already covers.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            // hexDigits must stay at most 15: 15 hex digits are 60 bits and always fit a positive
            // long, while 16 would make parseLong throw for a digest starting with 8 to f.
            return Long.parseLong(hex.substring(0, hexDigits), 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private JSONObject createModel(long modelId, long deckId, long seconds) throws JSONException {
        JSONArray fields = new JSONArray();
        // The answer repeats the front, then one line per field after Key; with 3 fields it ends
        // "{{Reading}}<br>{{Meaning}}<br>".
        StringBuilder answer = new StringBuilder("{{FrontSide}}<hr id=answer>");
        for (int i = 0; i < fieldCount; ++i) {
            fields.put(new JSONObject().put("name", fieldNames[i]).put("ord", i).put("sticky", false)
                    .put("rtl", false).put("font", "Arial").put("size", 20).put("media", new JSONArray()));
            if (i > 0) answer.append("{{").append(fieldNames[i]).append("}}<br>");
        }
        // One template, whose question shows only the Key field.
        JSONObject template = new JSONObject().put("name", "Card 1").put("ord", 0)
                .put("qfmt", "{{" + fieldNames[0] + "}}").put("afmt", answer.toString())
                .put("did", JSONObject.NULL).put("bqfmt", "").put("bafmt", "");
        // The model is named after the list, sorts by field 0, and its req entry lists field 0 for
        // template 0, matching the question format.
        return new JSONObject().put("id", modelId).put("name", listName).put("type", 0)
                .put("mod", seconds).put("usn", -1).put("sortf", 0).put("did", deckId)
                .put("tmpls", new JSONArray().put(template)).put("flds", fields)
                .put("css", ".card { font-family: arial; font-size: 20px; text-align: center; }")
                .put("latexPre", "").put("latexPost", "").put("tags", new JSONArray())
                .put("vers", new JSONArray())
                .put("req", new JSONArray().put(new JSONArray().put(0).put("all").put(new JSONArray().put(0))));
    }

    private static JSONObject createDeck(long id, String name, long seconds) throws JSONException {
        // One array shared by four keys, each written out as [0,0].
        JSONArray today = new JSONArray().put(0).put(0);
        return new JSONObject().put("id", id).put("name", name).put("mod", seconds).put("usn", -1)
                .put("desc", "").put("dyn", 0).put("conf", 1).put("collapsed", false)
                .put("extendNew", 10).put("extendRev", 50).put("newToday", today)
                .put("revToday", today).put("lrnToday", today).put("timeToday", today);
    }

    /**
     * Deck config 1, which createDeck's conf value points both decks to.
     */
    private static JSONObject createDeckConfig(long seconds) throws JSONException {
        return new JSONObject().put("id", 1).put("name", "Default").put("mod", seconds).put("usn", 0)
                .put("maxTaken", 60).put("autoplay", true).put("timer", 0).put("replayq", true).put("dyn", false)
                .put("new", new JSONObject().put("delays", new JSONArray().put(1).put(10)).put("ints", new JSONArray().put(1).put(4).put(7))
                        .put("initialFactor", 2500).put("order", 1).put("perDay", 20).put("bury", true).put("separate", true))
                .put("rev", new JSONObject().put("perDay", 100).put("ease4", 1.3).put("fuzz", 0.05).put("maxIvl", 36500)
                        .put("ivlFct", 1).put("minSpace", 1).put("bury", true))
                .put("lapse", new JSONObject().put("delays", new JSONArray().put(10)).put("mult", 0).put("minInt", 1)
                        .put("leechFails", 8).put("leechAction", 0));
    }
}
