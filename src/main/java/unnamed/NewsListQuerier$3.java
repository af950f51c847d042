package unnamed;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.HashMap;
import java.util.Map;

public final class NewsListQuerier$3 extends JsonArrayRequest {
    final NewsListQuerier querier;
    private final Map<String, String> headers = new HashMap<>();

    public NewsListQuerier$3(NewsListQuerier querier, String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        this.querier = querier;
    }
}
