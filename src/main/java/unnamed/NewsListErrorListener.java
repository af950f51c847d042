/*
 * Volley error callback for the news list request. It keeps the querier but takes no action on
 * failure, so the list listener is never called.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class NewsListErrorListener implements Response.ErrorListener {
    final NewsListQuerier querier;

    public NewsListErrorListener(NewsListQuerier querier) {
        this.querier = querier;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Errors are ignored
    }
}
