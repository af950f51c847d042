/*
 * Base for screens the user may dismiss: isDismissible is fixed to true, and a helper wires the
 * layout's close button to the host's back handling.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public abstract class ClosableFragment extends MessageFragment {
    @Override
    public final boolean isDismissible() {
        return true;
    }

    /** The layout's close button leaves this screen like the back key. */
    protected final void setupCloseButton(ViewGroup container) {
        ViewUtils.setOnClick(container, AppResources.Ids.close_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipped once the fragment is detached and has no activity.
                if (getActivity() != null) getActivity().onBackPressed();
            }
        });
    }
}
