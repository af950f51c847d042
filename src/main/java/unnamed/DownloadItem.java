/*
 * Describes one downloadable database: its remote key, local path, file names and completion
 * message, plus how its installation is recorded in shared preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

public class DownloadItem {
    /**
     * Optional pair of string resource ids. startIndex names the preference key and endIndex names
     * its value.
     */
    private final TextSpan preferenceResources;
    public ResourceStrings database;
    public List<String> fileNames;
    public final String message;
    public String name;
    public String remoteKey;
    public String localPath;
    public String preferenceKey;

    public DownloadItem(ResourceStrings database, List<String> fileNames, String preferenceKey, String name,
                        String remoteKey, String localPath, String message, TextSpan preferenceResources) {
        this.database = database;
        this.fileNames = fileNames;
        this.name = name;
        this.remoteKey = remoteKey;
        this.localPath = localPath;
        this.preferenceKey = preferenceKey;
        this.message = message;
        this.preferenceResources = preferenceResources;
    }

    /**
     * Marks preferenceKey as true and, when a resource pair is set, also writes that key/value
     * string. The caller must apply the editor.
     */
    public void savePreferences(Context context, SharedPreferences.Editor edit) {
        edit.putBoolean(preferenceKey, true);
        if (preferenceResources != null)
            edit.putString(context.getString(preferenceResources.startIndex), context.getString(preferenceResources.endIndex));
    }
}
