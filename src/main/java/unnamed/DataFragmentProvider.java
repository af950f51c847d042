package unnamed;

public interface DataFragmentProvider {

	public BaseFragment getDataFragment()
			throws DataFragmentException;

	/**
	 * FrameProcessor.onFrameReady catches this and keeps its previous frozen2 value.
	 */
	public final static class DataFragmentException extends Exception {}
}
