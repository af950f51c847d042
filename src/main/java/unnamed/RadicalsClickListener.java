/*
 * On click, stores radicals as the shared mode and then shows the radicals panel, hiding the
 * keyboard and the handwriting panel.
 */
package unnamed;

import android.view.View;

final class RadicalsClickListener implements View.OnClickListener {
    final SearchFragment fragment;

    RadicalsClickListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.mode = SearchFragment.Mode.RADICALS;
        fragment.showRadicalsInput();
    }
}
