package unnamed;

final class IgnoreErrorListener implements Response.ErrorCallback {
    @Override
    public final void onError(final ResponseError error) {}
}
