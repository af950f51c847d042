package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class NewsListQuerier$3 extends ApiRequest {
    final NewsListQuerier querier;
    private final Map<String, String> headers = new HashMap<>();

    public NewsListQuerier$3(NewsListQuerier querier, String url, NetworkRequests.JsonResponseListener listener, NetworkRequests.ErrorCallback errorListener) {
        super(url, listener, errorListener);
        this.querier = querier;
    }
}
