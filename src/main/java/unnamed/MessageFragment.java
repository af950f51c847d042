/*
 * Adds one-time hints to data-bound screens. On each resume the subclass's hint list is fetched,
 * and the first hint whose preference flag is still unset is shown at once or after a delay. Hosts
 * that aren't a BrivorioActivity get no hints.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.brivorio.activities.BrivorioActivity;
import com.brivorio.activities.DelayedHintRunnable;

import java.util.Collections;
import java.util.List;

public abstract class MessageFragment extends DataBoundFragment {
    protected final void showPendingMessages(List<HintItem> messages) {
        BrivorioActivity activity = null;

        try {
            // A host of another type fails the cast and ends up as null, the same as having no
            // activity.
            activity = (BrivorioActivity) getActivity();
        } catch (ClassCastException c) {
            activity = null;
        }

        // Hosts that aren't a BrivorioActivity get no hints.
        if (activity == null) {
            return;
        }

        // Scanned in order; the break below means at most one hint is shown or scheduled per call.
        for (HintItem message : messages) {
                final SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                if (prefs.getBoolean(message.prefKey, false) == false) {
                    // A positive shownCount is used as the postDelayed delay in milliseconds; zero
                    // or less shows the hint right away.
                    if (message.shownCount > 0) {
                        // show later
                        new Handler().postDelayed(new DelayedHintRunnable(activity, message), message.shownCount);
                    }
                    else {
                        activity.showAndRemember(message);
                    }
                    break;
                }
            }
    }

    /**
     * Default is no hints; subclasses override this to supply them.
     */
    protected List<HintItem> getMessages(BrivorioActivity activity) {
        return Collections.emptyList();
    }

    @Override
    public void onResume() {
        super.onResume();

        BrivorioActivity activity = null;

        try {
            activity = (BrivorioActivity) getActivity();
        } catch (ClassCastException c) {

        }

        if (activity != null) {
            showPendingMessages(getMessages(activity));
        }
    }
}
