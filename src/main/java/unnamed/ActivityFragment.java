package unnamed;

import android.app.Fragment;

import com.brivorio.activities.BrivorioActivity;

/**
 * Fragment that only exist when a BrivorioActivity is available
 */
public class ActivityFragment extends Fragment
{
	/**
	 * Thrown when the fragment is not attached to an activity
	 */
	public static final class NoActivityException extends Exception
	{
	}

	/**
	 * Return a reference to the BrivorioActivity the fragment is attached to
	 *
	 * @return a BrivorioActivity reference
	 * @throws NoActivityException if no BrivorioActivity was present
	 */
	public final BrivorioActivity getHostActivity() throws NoActivityException
	{
		// getActivity() returns null before attach and after detach. A host that is not a
		// BrivorioActivity fails the cast with ClassCastException instead.
		final BrivorioActivity brivorioActivity = (BrivorioActivity) getActivity();
		if (brivorioActivity == null)
			throw new NoActivityException();
		return brivorioActivity;
	}
}
