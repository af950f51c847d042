/*
 * Keeps a most-recent-first history word list, capped at 200 entries and stored in the same JSON
 * shape as other saved lists under the fixed name "History". addEntry rebuilds the IDs array with
 * the new item in front and saves it. exportFile writes a deduplicated version to a hidden export
 * folder.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryList extends SavedWordList
{
    private final int maxEntries=200;

    public HistoryList(String language) throws JSONException { super(language); setName("History"); }
    public HistoryList(JSONObject json) throws JSONException { super(json); setName("History"); }
    @Override public File getExportFile(Context context) { return WordListManager.getInstance().getListFile(context, "History"); }
    @Override public final String getName() { return "History"; }

    public final void addEntry(Context context, ResultElement result)
    {
        // A repeat of the newest entry is ignored: elements with a numeric index are compared by
        // that number, and the others by their text.
        if(ids.length()>0)
        {
            try
            {
                int firstId=result.unsupportedIndex();
                if(ids.optInt(0, -1)==firstId) return;
            }
            catch(ResultElement.ElementFailure ex) { if(ids.optString(0).equals(result.getText())) return; }
        }

        // The old array is kept so it can be copied from after createIds swaps a fresh array into
        // the JSON.
        JSONArray oldIds=ids;

        try
        {
            ids = createIds();

            try { ids.put(result.unsupportedIndex()); } catch(ResultElement.ElementFailure ex) { ids.put(result.getText()); }

            // At most maxEntries-1 old entries follow the new one, so with 200 stored the oldest
            // is dropped and the count stays at 200.
            for(int i=0; i<oldIds.length() && i<maxEntries-1; i++)
            {
                // Non-numeric entries read as -1 here and are copied back as strings.
                int id=oldIds.optInt(i, -1);
                if(id>=0) ids.put(id);
                else try { ids.put(oldIds.getString(i)); } catch(JSONException ex) { ex.printStackTrace(); }
            }

            save(context);
        }
        catch(JSONException ex) { ex.printStackTrace(); }
    }

    @Override public final File exportFile(Context context) throws IOException, JSONException
    {
        HistoryExport export=new HistoryExport(json);
        WordListManager.getInstance().saveItem(export, context);
        return export.getExportFile(context);
    }

    final class HistoryExport extends HistoryList
    {
        HistoryExport(JSONObject json) throws JSONException
        {
            super(json);

            JSONArray oldIds=ids;

            // Entries are compared as strings, so the number 5 and the text "5" count as one;
            // because the list is newest first, each item keeps its latest position.
            Set<String> uniques=new TreeSet<>();
            ids=createIds();

            for(int i=0; i<oldIds.length(); i++)
            {
                try
                {
                    String id=oldIds.getString(i);
                    if(uniques.contains(id)) continue;
                    else uniques.add(id);
                    ids.put(id);
                }
                catch(JSONException ignored) { }
            }
        }

        @Override public final File getExportFile(Context context) { File root=WordListManager.getInstance().getListsDir(context), dir=new File(root, ".history_export"); dir.mkdirs(); String fileName=WordList.toFileName("History"); return new File(dir, fileName); }
    }
}
