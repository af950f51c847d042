package unnamed;

public final class CameraFragment$4 implements Runnable
{
	final CameraFragment fragment;

	public CameraFragment$4(CameraFragment fragment)
	{
		this.fragment = fragment;
	}

	/**
	 * Intentionally does nothing; used where a Runnable is required.
	 */
	@Override
	public final void run()
	{
	}
}
