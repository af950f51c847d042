/*
 * Runnable that keeps a CameraFragment reference and has an empty run.
 */
package unnamed;

public final class RetryAction implements Runnable
{
	final CameraFragment fragment;

	public RetryAction(CameraFragment fragment)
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
