/*
 * View decorator that removes the wall settings button from a host view.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.brivorio.hanyou.R;

public final class WallSettingsHider implements ViewDecorator {

    @Override
    public void decorate(ViewGroup hostView) throws ViewNotFoundException {
        // Throws ViewNotFoundException when the host view has no wall settings button.
        View settingsButton = ViewUtils.findViewOrThrow(hostView, R.id.wall_settings_button);
        // GONE removes the button from layout, not just from sight.
        settingsButton.setVisibility(View.GONE);
    }
}
