/*
 * A JsonArrayRequest for the news list that also keeps the querier that made it.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.HashMap;
import java.util.Map;

public final class NewsListRequest extends JsonArrayRequest {
    final NewsListQuerier querier;
    /**
     * Starts empty and is never read or filled in this class.
     */
    private final Map<String, String> headers = new HashMap<>();

    public NewsListRequest(NewsListQuerier querier, String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        this.querier = querier;
    }
}
