/*
 * Runnable that finishes the activity hosting the given CameraFragment; the fragment is held by
 * reference until run.
 */
package unnamed;

public final class ContactAction implements Runnable
{
	final CameraFragment fragment;

	public ContactAction(CameraFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final void run()
	{
		// getActivity() is null once detached, which makes this throw.
		fragment.getActivity().finish();
	}
}
