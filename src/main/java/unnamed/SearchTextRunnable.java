package unnamed;

/**
 * Updates the dictionary index before searching. The search still runs if the data fragment is
 * unavailable.
 */
final class SearchTextRunnable implements Runnable {
    final SearchTextWatcher watcher;

    SearchTextRunnable(SearchTextWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void run() {
        try {
            watcher.fragment.getDataFragment().getDictionary().getIndex().update();
        } catch (DataFragmentProvider.DataFragmentException e) {
        }
        watcher.fragment.search();
    }
}
