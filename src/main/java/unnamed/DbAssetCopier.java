/*
 * Copies database files bundled as app assets into the app's database directory and records, per
 * database, the version last copied in shared preferences. Each database is described by a
 * TextSpan: its text is the asset file name, endIndex a string resource naming the preference key
 * and startIndex a string resource holding the version. The main and auxiliary entry points take
 * these spans from the fragment's LookupSource. A file is copied again only when it is missing or
 * its stored version differs.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class DbAssetCopier {
    /**
     * Collects every line into the returned list and adds to result the zero-based index of each
     * line that is a substring of search, not the reverse, so an empty line always matches. The
     * reader is always closed, and after an I/O error the lines read so far are returned.
     */
    public static List<String> readLinesMatching(BufferedReader reader, List<Integer> result, String search) {
        List<String> coll = new ArrayList<String>(4000);
        try {
            String line;
            int pos = 0;
    
            line = reader.readLine();
            while (line != null) {
                coll.add(line);
                if (search.contains(line)) {
                    result.add(pos);
                }
                line = reader.readLine();
                pos++;
            }
        } catch (IOException e) {
           e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return coll;
    }
    
    public static void copyMainDatabase(Activity activity, BaseFragment fragment, SharedPreferences prefs, SharedPreferences.Editor editor) {
        copyBundledDatabase(activity, fragment.getLookupSource().getNotice(), prefs, editor);
    }

    private static void copyBundledDatabase(Activity activity, TextSpan item, SharedPreferences prefs, SharedPreferences.Editor editor) {
        final String name = item.text;
        final int keyResId = item.endIndex;
        final int versionResId = item.startIndex;

        final String key = activity.getString(keyResId);
        final String value = activity.getString(versionResId);
        final String prev = prefs.getString(key, null);
        // True only when the file already exists with a matching version; every copy attempt,
        // failed or not, gives false.
        boolean upToDate = DbAssetCopier.copyAssetIfNeeded(activity, name, value, prev);

        // The version is written after every copy attempt; a failed copy deletes the file, and the
        // missing-file check then forces a retry.
        if (!upToDate) {
            editor.putString(key, activity.getString(versionResId));
            editor.apply();
        }
    }

    /**
     * Copies in 128 KiB chunks until read returns a non-positive count, and closes both streams
     * even when a write throws.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            final int BUFFER_SIZE = 131072;
            byte[] buf = new byte[BUFFER_SIZE];
            int n = in.read(buf);
            while (n > 0) {
                out.write(buf, 0, n);
                n = in.read(buf);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static boolean copyAssetIfNeeded(Activity activity, String filename, String fileVersion, String storedVersion) {
        String targetPath = activity.getApplicationContext().getDatabasePath(filename).getAbsolutePath();

        File file = new File(targetPath);
        // The databases directory may not exist yet, and FileOutputStream cannot create a file in
        // a missing directory.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        // A null storedVersion, meaning no version was ever recorded, never equals the asset
        // version, so the first run always copies.
        if (file.exists() && fileVersion.equals(storedVersion)) {
            return true;
        }

        OutputStream out = null;
        try {
            InputStream in = activity.getAssets().open(filename);
            out = new FileOutputStream(targetPath);
            DbAssetCopier.copyStream(in, out);
        } catch (IOException e) {
            // A copy that failed once begun is removed, so the next start copies it again.
            if (out != null) file.delete();
            return false;
        }

        return false;
    }

    /**
     * Applies the same versioned copy to each extra database listed by the lookup source; an empty
     * list copies nothing.
     */
    public static void copyAuxiliaryDatabases(Activity activity, BaseFragment fragment, SharedPreferences prefs, SharedPreferences.Editor editor) {
        List<TextSpan> list = fragment.getLookupSource().getNotices();

        for (TextSpan item: list) {
            copyBundledDatabase(activity, item, prefs, editor);
        }
    }
}
