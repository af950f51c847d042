package unnamed;

public final class NewsListQuerier$2 implements NetworkRequests.ErrorCallback {
    final NewsListQuerier querier;

    public NewsListQuerier$2(NewsListQuerier querier) {
        this.querier = querier;
    }

    @Override
    public void onError(ResponseError error) {
        // Errors are ignored
    }
}
