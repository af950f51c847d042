package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brivorio.activities.BaseApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordListManager {

    private static WordListManager instance;

    private final String invalidCharsRegex = "[\\u0001-\\u001f<>:'\"/\\\\|?\\[\\]*\\u007f]";
    public final class InvalidNameException extends Exception {}
    private final String listsKey = "lists";

    private final String logTag = "ListFileHandler";
    private final String listsDirName = "word_lists";
    private final String listsFileName = "word_lists.json";
    private final HashMap<String, WordList> listCache = new HashMap();
    private HistoryList history = null;

    private WordListManager () {}

    private static int indexOfList(JSONArray arr, SavedWordList model) {
        for (int i = 0; i < arr.length(); i ++) {
            try {
                JSONObject obj = (JSONObject) arr.get(i);
                if (model.getName().equals(obj.getString("Name"))) {
                    return i;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arr.length();
    }

    static File getListsDir(Context ctx) {
        File filesDir = new File(ctx.getFilesDir(), "word_lists");
        if (!filesDir.exists()) {
            filesDir.mkdir();
        }
        return filesDir;
    }

    public static File getListFile(Context ctx, String fName) {
        File filesDir = getListsDir(ctx);
        return new File(filesDir, fName);
    }

    public static String stripInvalidChars(String oldName) {
        return oldName == null ? null : oldName.replaceAll("[\\u0001-\\u001f<>:'\"/\\\\|?\\[\\]*\\u007f]", "");
    }

    private static JSONArray removeListNamed(JSONArray availableLists, String selectedName) {
        JSONArray rval = new JSONArray();

        for (int i = 0; i < availableLists.length(); i ++) {
            try {
                JSONObject obj = (JSONObject) availableLists.get(i);
                if (! selectedName.equals(obj.getString("Name"))) {
                    rval.put(obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    /**
     *
     * @return the WordLists as a JSONArray (ugh)
     * @throws JSONException
     */
    public static JSONArray getListsArray (JSONObject listsDescriptor) throws JSONException {
        try {
            return (JSONArray) listsDescriptor.get("lists");
        } catch (JSONException e) {
            JSONArray rval = new JSONArray();
            listsDescriptor.put("lists", rval);
            return rval;
        }
    }

    private JSONObject readJsonFile(Context ctx, String fileName) throws IOException, JSONException {
        long timerStart = System.nanoTime();
        synchronized (this) {
            BufferedReader inReader = null;
            try {
                inReader = new BufferedReader(new FileReader(getListFile(ctx, fileName)));
                return readJson(inReader);
            } finally {
                if (inReader != null) inReader.close();
                double timerDiff = (float)(System.nanoTime() - timerStart) / 1E9;
                String.format("Loading list took %f seconds", timerDiff);
            }
        }
    }

    public static WordListManager getInstance() {
        if (instance == null) {
            synchronized (WordListManager.class) {
                if (instance == null) {
                    instance = new WordListManager();
                }
            }
        }
        return instance;
    }

    private void writeToFile(String jsonString, File toFile) throws IOException {
        BufferedWriter outWriter = null;
        synchronized (this) {
            try {
                outWriter = new BufferedWriter(new FileWriter(toFile));
                outWriter.write(jsonString);
            } finally {
                if (outWriter != null) outWriter.close();
            }
        }
    }

    private void persistItem(SavedWordList item, File itemFile, Context ctx) throws IOException, JSONException{
        writeToFile(item.toString(), itemFile);
        if (item instanceof WordList) {
            WordList theList = (WordList) item;
            JSONObject listsDescriptor = null;
            try {
                listsDescriptor = loadIndex(ctx);
            } catch (IOException | JSONException e) {
                listsDescriptor = new JSONObject();
            }
            JSONArray allLists = getListsArray(listsDescriptor);
            allLists.put(indexOfList(allLists, theList), theList.toJson());
            writeToFile(listsDescriptor.toString(), getIndexFile(ctx));
        }
    }

    private static File getIndexFile(Context ctx) {
        File filesDir = getListsDir(ctx);
        return new File(filesDir, "word_lists.json");
    }

    /**
     *
     * @param ctx
     * @return the names of the stored WordLists
     */
    public final List<String> getListNames(Context ctx) throws IOException, JSONException {
        JSONArray listsArray = getListsArray(loadIndex(ctx));
        final List<String> rval = new LinkedList<>();
        for (int i = 0; i < listsArray.length(); i ++) {
            try {
                rval.add(((JSONObject) listsArray.get(i)).getString("Name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rval;
    }

    public final List<String> filterListsContaining(BaseApplication app, List<String> listNames, String query) {
        List<String> rval = new LinkedList();
        for (String listName: listNames) {
            WordList list = getList(app, listName);
            if (list != null && list.containsWord(app, query)) {
                rval.add(listName);
            }
        }
        return rval;
    }

    /**
     * @return JSONObject encapsulating the array of stored WordList descriptions
     */
    public final JSONObject loadIndex(Context ctx) throws IOException, JSONException {
        BufferedReader inReader = null;
        File indexFile = getIndexFile(ctx);
        JSONObject rval = null;
        try {
            inReader = new BufferedReader(new FileReader(indexFile));
            rval = readJson(inReader);
        } catch (FileNotFoundException fnf) {
            rval = new JSONObject();
        } finally {
            if (inReader != null) inReader.close();
        }
        return rval;
    }

    public final JSONObject readJson(BufferedReader theReader) throws IOException, JSONException {
        synchronized (this) {
            StringBuilder jText = new StringBuilder();
            String nextLine = null;
            while ((nextLine = theReader.readLine()) != null) {
                jText.append(nextLine);
                jText.append('\n');
            }

            return new JSONObject(jText.toString());
        }
    }

    public final HistoryList getHistory(BaseApplication ctx) throws JSONException {
        if (history == null) {
            try {
                JSONObject historyObject = readJsonFile(ctx, "History");
                history = new HistoryList(historyObject);
            } catch (IOException e) {
                Labeled app = ctx.getAppContainer();
                history = new HistoryList(app.getTitle());
            }
        }
        return history;
    }

    public final WordList getList(Context ctx, String fName) {
        WordList rval = listCache.get(fName);
        if (rval == null) {
            try {
                rval = loadList(ctx, fName);
                listCache.put(fName, rval);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        return rval;
    }


    /**
     * shows a dialog in which the list can be named, requiring a name that's valid for the filesystem
     *
     * @param activity
     * @param viewUpdater code that will be run if a name is successfully chosen and the list saved (e.g. refreshing appropriate list views / etc)
     * @param list
     * @param titleId
     * @param messageId
     */
    public final void showRenameDialog(final Activity activity, final Runnable viewUpdater, final WordList list, int titleId, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final EditText input = new EditText(activity);
        input.setText(list.getName());
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        builder.setView(input);

        builder.setTitle(activity.getString(titleId));
        builder.setMessage(activity.getString(messageId, list.getName()));
        builder.setPositiveButton(activity.getString(AppResources.Strings.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (list != null) {
                    list.rename(input.getText().toString());
                    try {
                        if (WordListManager.this.createList(list, activity, false)) viewUpdater.run();
                    } catch (InvalidNameException e) {
                        reportBadName(activity, list, viewUpdater, AppResources.Strings.bad_name_message);
                    }
                }
            }
        });
        builder.setNegativeButton(activity.getString(AppResources.Strings.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // canceled - do nothing
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public final void reportBadName(Activity activity, WordList list, Runnable viewUpdater, int messageId) {
        list.rename(stripInvalidChars(list.getName()));
        showRenameDialog(activity, viewUpdater, list, AppResources.Strings.bad_name_title, messageId);
    }

    public final void showNewListDialog(Activity activity, ResultElement toStore, Runnable viewUpdater) {
        try {
            showRenameDialog(activity, viewUpdater,
                            new WordList("", BaseApplication.getInstance().getAppContainer().getTitle(), toStore),
                            AppResources.Strings.wordlist_name_input_title, AppResources.Strings.wordlist_name_input_message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void validateName(String fname) throws InvalidNameException {
        if (fname == null || fname.isEmpty() || Pattern.compile(invalidCharsRegex).matcher(fname).find()) {
            throw new InvalidNameException();
        }
    }

    public final void removeList(String name, Context ctx) throws JSONException {
        JSONObject listsDescriptor = null;
        try {
            listsDescriptor = loadIndex(ctx);
        } catch (IOException | JSONException e) {
            listsDescriptor = new JSONObject();
        }
        listsDescriptor.put(listsKey, removeListNamed(getListsArray(listsDescriptor), name));
        listCache.remove(name);
        getListFile(ctx, WordList.toFileName(name)).delete();
        try {
            writeToFile(listsDescriptor.toString(), getIndexFile(ctx));
        } catch (IOException cannotWrite) {}
    }

    public final void saveItem(SavedWordList item, Context ctx) throws IOException, JSONException {
        persistItem(item, item.getExportFile(ctx), ctx);
    }

    /**
     * @return false when writing the list failed, after showing so; true when it was saved or the
     * name collision is being asked about
     */
    public final boolean createList(WordList list, final Context ctx, boolean overwriteOnCollision) throws InvalidNameException {

        validateName(list.getName());
        try {
            File potentialDest = list.getExportFile(ctx);
            final boolean exists = potentialDest.exists();
            if (exists && ! overwriteOnCollision) throw new AbortSignal();
            persistItem(list, potentialDest, ctx);
            listCache.remove(list.getName());

        } catch (IOException | JSONException e) {
            Toast.makeText(ctx, AppResources.Strings.unable_to_save, Toast.LENGTH_LONG).show();
            return false;
        } catch (AbortSignal e) {
            if (! overwriteOnCollision) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                final EditText input = new EditText(ctx);
                input.setText(list.getName());
                input.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

                builder.setView(input);

                builder.setTitle(ctx.getString(AppResources.Strings.list_already_exists_title));
                builder.setMessage(ctx.getString(AppResources.Strings.list_already_exists_message, list.getName()));
                builder.setPositiveButton(ctx.getString(AppResources.Strings.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The name kept replaces that list; another name is checked as a new one.
                        final boolean replace = input.getText().toString().equals(list.getName());
                        list.rename(input.getText().toString());
                        try {
                            createList(list, ctx, replace);
                        } catch (InvalidNameException e) {
                            reportBadName((Activity) ctx, list, new Runnable() {
                                public void run() {}
                            }, AppResources.Strings.bad_name_message);
                        }
                    }
                });
                builder.setNegativeButton(ctx.getString(AppResources.Strings.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Canceled
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        return true;
    }

    public final boolean containsWord(BaseApplication ctx, String queryTerm) {
        try {
            for (String listName: getListNames(ctx)) {
                WordList list = getList(ctx, listName);
                if (list != null && list.containsWord(ctx, queryTerm)) return true;
            }
        } catch (IOException | JSONException e) {}
        return false;
    }

    public final WordList loadList(Context ctx, String fName) throws IOException, JSONException {
        return new WordList(readJsonFile(ctx, WordList.toFileName(fName)));
    }
}
