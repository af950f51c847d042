/*
 * Runnable that finishes the activity hosting the given CameraFragment.
 */
package unnamed;

public final class QuitAction implements Runnable
{
	final CameraFragment fragment;

	public QuitAction(CameraFragment fragment)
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
