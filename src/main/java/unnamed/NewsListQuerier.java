/*
 * Builds the URL of the latest vocabulary list and keeps a single lazily created instance.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

public class NewsListQuerier {
    private final String baseUrl = "http://vocabulary-api.example";
    private final String listPath = "vocabularylists";
    private final String lastPath = "last";
    private final String tag = "NewsListQuerierSingleton";

    private static NewsListQuerier instance;

    private NewsListQuerier() {

    }

    /**
     * Reads news_base_url from the default shared preferences, falling back to the built-in base,
     * and appends the list and last segments, giving base/vocabularylists/last.
     */
    public static String buildLastListUrl(Context context) {
        return String.format(
                "%s/%s/%s",
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("news_base_url", "http://vocabulary-api.example"),
                "vocabularylists",
                "last"
        );
    }

    public static NewsListQuerier getInstance() {
        // The instance holds only constants; the second check under the class lock ensures only
        // one is created.
        if (instance == null) {
            synchronized (NewsListQuerier.class) {
                if (instance == null) {
                    instance = new NewsListQuerier();
                }
            }
        }

        return instance;
    }
}
