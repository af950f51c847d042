/*
 * Completes a pull-to-refresh or first load: it hands the received page to the fragment's adapter,
 * which merges it and resets paging, then hides the swipe spinner.
 */
package unnamed;

import android.support.v4.widget.SwipeRefreshLayout;

import java.util.List;

final class WallRefreshListener implements WallCallbacks.ListListener {
    final WallFragment fragment;
    final SwipeRefreshLayout refreshLayout;
    WallRefreshListener(WallFragment wallFragment,
            SwipeRefreshLayout refreshLayout) {
        this.fragment = wallFragment;
        this.refreshLayout = refreshLayout;
    }
    @Override
    public final void onPictures(List<WallPicture> list, boolean hasMorePage, int page) {
        fragment.adapter.onPictures(list, hasMorePage, page);
        refreshLayout.setRefreshing(false);
    }
}
