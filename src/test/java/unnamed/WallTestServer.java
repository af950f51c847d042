/*
 * Starts one replacement server for the whole test process on first use and writes the app's
 * preferences so that its wall config, news and dictionary downloads go to that server. pointApp()
 * calls get() first, so it can be called at any time.
 */
package unnamed;

import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import stubserver.ReplacementServer;

/**
 * The replacement server (stubs/server) started once in the test process, and the settings that
 * point the app at it: the config URL of the server discovery, the news base URL and the dictionary
 * download endpoint.
 */
public final class WallTestServer {
    private static ReplacementServer server;

    private WallTestServer() {
    }

    public static synchronized ReplacementServer get() {
        // Synchronized on the class, so concurrent first calls start only one server; a failed
        // start becomes an AssertionError and fails the calling test.
        if (server == null) {
            try {
                server = ReplacementServer.start(0);
            } catch (IOException e) {
                throw new AssertionError("replacement server does not start", e);
            }
        }
        return server;
    }

    /** Writes the settings of the app under test so that its wall, news and downloads go to this machine. */
    public static ReplacementServer pointApp() {
        ReplacementServer replacement = get();
        // commit() writes synchronously, so the three URLs are stored when pointApp returns.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("wall_config_url", replacement.configUrl())
                .putString("news_base_url", replacement.baseUrl())
                .putString("download_endpoint", replacement.baseUrl())
                .commit();
        return replacement;
    }
}
