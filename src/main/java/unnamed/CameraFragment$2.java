package unnamed;

public final class CameraFragment$2 implements Runnable
{
	final CameraFragment fragment;

	public CameraFragment$2(CameraFragment fragment)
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
