/*
 * Hides every horizontal and vertical popup view held in the fragment's lists when run, using
 * INVISIBLE so each view stays attached and keeps its layout space for later reuse.
 */
package unnamed;

import android.view.View;

import com.brivorio.popups.ManualHorizontal;
import com.brivorio.popups.ManualVertical;

public final class HideAllViewsRunnable implements Runnable {
    final OcrFragmentBase fragment;

    public HideAllViewsRunnable(OcrFragmentBase fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        for (ManualHorizontal view : fragment.horizontalViews)
            view.setVisibility(View.INVISIBLE);
        for (ManualVertical view : fragment.verticalViews)
            view.setVisibility(View.INVISIBLE);
    }
}
