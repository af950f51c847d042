package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class NewsListQuerier$2 implements Response.ErrorListener {
    final NewsListQuerier querier;

    public NewsListQuerier$2(NewsListQuerier querier) {
        this.querier = querier;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Errors are ignored
    }
}
