/*
 * Shows the app's preference screen, inflated from the preferences XML resource when the fragment
 * is created; the hosting activity's application must be a BaseApplication or the cast fails.
 */
package unnamed;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.brivorio.activities.BaseApplication;
import com.brivorio.hanyou.R;

public final class SettingsFragment extends PreferenceFragment {

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseApplication app = (BaseApplication) getActivity().getApplication();
		app.getAppContainer();
		addPreferencesFromResource(R.xml.preferences);
	}

}
