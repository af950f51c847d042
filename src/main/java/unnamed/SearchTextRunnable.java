package unnamed;

/**
 * Runs the search for the watched field.
 */
final class SearchTextRunnable implements Runnable {
    final SearchTextWatcher watcher;

    SearchTextRunnable(SearchTextWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void run() {
        watcher.fragment.search();
    }
}
