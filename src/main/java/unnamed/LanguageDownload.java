/*
 * DownloadItem for a language database, with every field derived from a LanguageInfo and string
 * resources; it saves one extra preference.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivorio.auxiliaryActivities.DatabasesActivity;

import java.util.Arrays;

public final class LanguageDownload extends DownloadItem {
    private final LanguageInfo language;

    public LanguageDownload(Context context, LanguageInfo language) {
        // The database gets a single file, its own database name. The cache path comes from
        // cache_file formatted with shortName, and no preferenceResources pair is passed.
        super(new ResourceStrings(context,
                        language.getName(),
                        language.getName().toLowerCase(),
                        context.getResources().getInteger(language.integerResId),
                        context.getString(R.string.checkbox_tag, language.shortName)),
                Arrays.asList(language.getDatabaseName()),
                context.getString(R.string.downloaded_preference, language.getName()),
                language.getName(),
                language.getRemoteKey(),
                DatabasesActivity.getCachePath(context, context.getString(R.string.cache_file, language.shortName)),
                context.getString(R.string.names_downloaded_message, language.getName()), null);
        this.language = language;
    }

    @Override
    public void savePreferences(Context context, SharedPreferences.Editor edit) {
        // Writes the tag key for shortName, with the language's description as its value, then
        // sets the base "downloaded" flag.
        edit.putString(context.getString(language.getTagResId(), language.shortName), context.getString(language.getDescriptionResId()));
        super.savePreferences(context, edit);
    }
}
