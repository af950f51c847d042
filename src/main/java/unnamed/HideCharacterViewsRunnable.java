/*
 * Hides the fragment's character views from a given index to the end of its list, leaving earlier
 * ones untouched.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

public final class HideCharacterViewsRunnable implements Runnable {
    final OcrFragmentBase fragment;
    final int fromIndex;

    public HideCharacterViewsRunnable(OcrFragmentBase fragment,
            int fromIndex) {
        this.fragment = fragment;
        this.fromIndex = fromIndex;
    }

    @Override
    public final void run() {
        // The size is read on every pass; a fromIndex at or past the size hides nothing, and a
        // negative one makes get throw.
        for (int i = fromIndex; i < fragment.characterViews.size(); i++) {
            TextView view = fragment.characterViews.get(i);
            view.setVisibility(View.INVISIBLE);
        }
    }
}
