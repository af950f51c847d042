/*
 * Base screen that is not dismissible and, after the parent's resume, clears the window's
 * keep-screen-on flag on every resume; when getHostActivity throws NoActivityException the flag is
 * left alone.
 */
package unnamed;

import android.app.Activity;
import android.view.WindowManager;

public class KeepScreenFragment extends ActivityFragment {
    public boolean isDismissible() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        clearKeepScreenOn();
    }

    protected void clearKeepScreenOn() {
        try {
            Activity activity = getHostActivity();
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (NoActivityException e) {
            return;
        }
    }
}
