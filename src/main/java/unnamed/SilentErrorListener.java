package unnamed;

final class SilentErrorListener implements Response.ErrorCallback {
    @Override
    public final void onError(ResponseError error) {
    }
}
