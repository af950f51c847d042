package unnamed;

public interface DataFragmentProvider {

	public BaseFragment getDataFragment()
			throws DataFragmentException;

	/**
	 * FrameProcessor.onFrameReady catches this and keeps its previous frozen value.
	 */
	public final static class DataFragmentException extends Exception {}
}
