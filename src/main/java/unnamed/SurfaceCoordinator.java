/*
 * Keeps a surface's size state in one of two places: a pending ViewState in surface, or the live
 * ScaledOrientation in coordinates. While surface is set, the size setters write into it.
 * onSizeChanged applies it through applySurface, clears it, and runs refreshCoordinates, which
 * resets scale and cursor sizes and then calls onInitialize. getState and restoreState move the
 * three fields through a SurfaceSnapshot, and the ready flag is read and written under the
 * object's lock.
 */
package unnamed;

import com.brivorio.activities.Brivorio_main;

/**
 * Coordinates and size state of a surface.
 *
 */
public abstract class SurfaceCoordinator {
	protected ViewState surface;
	protected ScaledOrientation coordinates;
	protected boolean vertical;
	private boolean ready;
	public SurfaceSnapshot getState() {
		final SurfaceSnapshot state = new SurfaceSnapshot();
		state.vertical = vertical;
		state.layoutState = surface;
		state.geometry = coordinates;
		return state;
	}

	/**
	 * Returns early when ready and the coordinates already report width pHeight and height pWidth.
	 * Otherwise setSize receives (pWidth, pHeight), while a pending surface stores pWidth as
	 * height and pHeight as width. Without a pending surface, coordinates must be non-null.
	 */
	public void setWidthAndHeight(int pHeight, int pWidth) {
		new StringBuilder("setWidthAndHeight ").append(pWidth).append("x").append(pHeight);
		if (isInitialized() && coordinates != null
				&& coordinates.getWidth() == pHeight && coordinates.getHeight() == pWidth)
			return;
		if (surface == null) {
			coordinates.setSize(pWidth, pHeight);
			refreshCoordinates();
		} else {
			this.surface.height = pWidth;
			this.surface.width = pHeight;
		}
	}

	public abstract void applySurface(ViewState layoutState, int width,
			int height);

	public abstract void applyCoordinates(ScaledOrientation recent);

	/**
	 * restore surface configuration
	 *
	 * @param saved
	 */
	public void restoreState(SurfaceSnapshot saved) {
		// Takes the snapshot's objects by reference, and saved must not be null.
		surface = saved.layoutState;
		applyCoordinates(saved.geometry);
		setVertical(saved.vertical);
	}

	public final void setPHeightAndWidth(int pHeight, int w) {
		new StringBuilder("setPHeightAndWidth ").append(pHeight).append("x").append(w);
		// Needs non-null coordinates when ready or when no surface is pending. Without a surface
		// it refreshes only when a padded value differs.
		if (isInitialized() && coordinates.getPaddedWidth() == w
				&& coordinates.getPaddedHeight() == pHeight)
			return;
		if (surface == null) {
			if (coordinates.getPaddedHeight() != pHeight
					|| coordinates.getPaddedWidth() != w) {
				coordinates.setPadSize(pHeight, w);
				refreshCoordinates();
			}
		} else {
			this.surface.paddedHeight = pHeight;
			this.surface.paddedWidth = w;
		}
	}
	/**
	 * Applies the frame's rotation (the two orientation values applySurface reads) to the saved
	 * surface or the current coordinates.
	 */
	protected final void onSizeChanged(final int rotation, final int orientation) {
		// Does nothing once ready. Otherwise a pending surface is applied and consumed ahead of
		// the current coordinate state, and refreshCoordinates, which needs non-null coordinates,
		// runs in either case.
		if (isInitialized())
			return;
		if (surface != null) {
			applySurface(surface, rotation, orientation);
			surface = null;
		} else if (coordinates != null) {
			applySurface(coordinates.getState(), rotation, orientation);
		}
		refreshCoordinates();
	}
	public final boolean isInitialized() {
		synchronized(this){return ready;}
	}
	public final boolean hasCoordinates() {
		return coordinates != null;
	}
	/**
	 * Reset and unit scale come first, then cursor sizes and relativeSize from the shared cursor
	 * dimensions. onInitialize runs last so that it sees the refreshed values.
	 */
	private void refreshCoordinates() {
		coordinates.reset();
		coordinates.setCurrentScale(1.0f);
		CursorDimensions styles = Brivorio_main.getCursorDimensions();
		coordinates.setCursorSizes(styles, false);
		coordinates.relativeSize = styles.cursorResizerRadius;
		setVertical(vertical);
		onInitialize();
	}

	public abstract void onInitialize();

	public void setVertical(boolean pVert) {
		vertical = pVert;
	}
	public final void setReady(boolean set)
	{
		synchronized(this){ready=set;}
	}
	public String toString() {
		return super.toString()
				+ "\n"
				+ "Information from com.brivorio.surface.SurfaceCoordinates:\n"
				+ "\tvertical : " + vertical + "\n"
				+ "\tCoordinate manager : " + coordinates
				+ "\n"
				+ "\tdimensions : " + surface
				+ "\n";
	}
}
