/*
 * Base for word lists backed by one JSON object that holds a language, a name and an "IDs" array
 * of entry ids. Subclasses supply the name and the export file. This class loads or creates the
 * IDs array, saves through WordListManager, and exports the list either as raw JSON or as text
 * built by looking each id up in the fragment's search backend.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SavedWordList
{
    protected final JSONObject json;
    /**
     * This must be the very array stored under "IDs" in json; it is assigned here only from
     * createIds or loadIds, which keeps that link, so appending through addId also changes the
     * saved JSON.
     */
    protected JSONArray ids;

    protected SavedWordList(String language) throws JSONException
    {
        json=new JSONObject();

        ids=createIds();

        json.put("Language", language);
    }

    protected SavedWordList(JSONObject json) throws JSONException
    {
        this.json=json;
        ids=loadIds();
    }

    /**
     * Any existing file of that name is deleted so the export starts empty; for a list named
     * "History", ".txt" gives History.txt.
     */
    private File getOutputFile(File dir, String extension)
    {
        File file=new File(dir, getName()+extension);

        if(file.exists()) file.delete();

        return file;
    }

    private JSONArray loadIds() throws JSONException
    {
        // A missing or non-array "IDs" value falls back to a new empty array, which createIds also
        // stores into json.
        try { return json.getJSONArray("IDs"); } catch(JSONException ex) { }
        return createIds();
    }

    public final int size() { return ids.length(); }

    public abstract File getExportFile(Context context);

    public abstract String getName();

    public final String exportJson(File dir) throws IOException
    {
        File file=getOutputFile(dir, ".ymwlist");
        FileOutputStream out=new FileOutputStream(file);

        // getBytes uses the platform default charset.
        try { out.write(json.toString().getBytes()); } finally { out.close(); }

        return file.getCanonicalPath();
    }

    public final String exportText(File dir, BaseFragment fragment, final boolean showExamples) throws IOException
    {
        File file=getOutputFile(dir, ".txt");
        OutputStreamWriter writer=new OutputStreamWriter(new FileOutputStream(file));

        try { writeText(writer, fragment, showExamples); } finally { writer.flush(); writer.close(); }

        return file.getCanonicalPath();
    }

    /**
     * Each id is looked up and described; an id that fails to parse or resolve is skipped, and a
     * failed example lookup drops only that entry's example.
     */
    public String toText(BaseFragment fragment, final boolean showExamples)
    {
        Searchable backend=fragment.getLookupSource().getSearchable();

        StringBuilder text=new StringBuilder();

        JSONArray ids=this.ids;
        for(int i=0; i<ids.length(); ++i) try
        {
            String id=ids.getString(i);

            ResultElement element=backend.lookup(id, fragment);

            text.append(element.buildDescription());

            if(showExamples) try { text.append(TatoebaRepository.formatExample(fragment, element)); } catch(BadKeyException | AbortException ignored) { }

            text.append("\n\n");
        }
        catch(JSONException | AbortException | EntryParseException | BadKeyException ignored) { }
        return text.toString();
    }

    /**
     * Replaces whatever "IDs" held in json with the new empty array and returns it, so callers
     * assign the result to ids.
     */
    protected final JSONArray createIds() throws JSONException
    {
        JSONArray ids=new JSONArray();

        json.put("IDs", ids);
        return ids;
    }

    protected final void save(Context context)
    {
        // Save errors are swallowed, so callers get no signal that saving failed.
        try { WordListManager.getInstance().saveItem(this, context); } catch(IOException | JSONException ex) { }
    }

    public abstract File exportFile(Context context) throws IOException, JSONException;

    public final JSONArray getIds() { return ids; }
    public final void addId(String id) { ids.put(id); }
    public final class WordAlreadyListedError extends Throwable
    {
    }

    /**
     * Performs the same per-entry lookups and skipping as toText, but writes straight to the
     * stream instead of collecting the text in memory.
     */
    protected void writeText(OutputStreamWriter writer, BaseFragment fragment, final boolean showExamples) throws IOException
    {
        Searchable backend=fragment.getLookupSource().getSearchable();

        JSONArray ids=this.ids;
        for(int i=0; i<ids.length(); ++i) {
            try {

                String id = ids.getString(i);

                ResultElement element = backend.lookup(id, fragment);

                writer.append(element.buildDescription());

                if (showExamples)
                    try {
                        writer.append(TatoebaRepository.formatExample(fragment, element));

                    } catch (BadKeyException | AbortException ignored) {
                    }

                writer.append("\n\n");

            } catch (JSONException | AbortException | EntryParseException | BadKeyException ignored) { }
        }
    }

    @Override public String toString() { return json.toString(); }

    protected final void setName(String name) throws JSONException { json.put("Name", name); }
}
