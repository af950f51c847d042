package unnamed;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

/**
 * Shared by the databases tests: the setting that points the downloads at the replacement server,
 * and the shown text of a view.
 */
final class DatabasesTestSupport {

    private DatabasesTestSupport() {
    }

    /** The download endpoint setting: the bucket of the replacement server on 127.0.0.1. */
    static ReplacementServer pointAppAtBucket() {
        ReplacementServer server = WallTestServer.get();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("download_endpoint", server.baseUrl())
                .commit();
        return server;
    }

    /** The texts of the visible views, joined with spaces. */
    static String text(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = text(group.getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
