/*
 * Turns touch gestures into edits of the shared ScaledOrientation. onTouchStart picks the gesture
 * mode from the touch point: resizing the cursor near its top-right corner, dragging it inside the
 * area containsPoint tests, or otherwise scrolling the text. dragBy then applies each move in that
 * mode. Moves become scaled units in which the full width or height spans 2, and each mode edits
 * cursor and text fields under the coordinates' lock so the cursor stays within the text bounds.
 * zoom ends dragging and passes the getMinScale and getMaxScale limits to zoomAt.
 */
package unnamed;

import android.view.animation.Animation;

import com.brivorio.gl.DetectionSurfaceView;

/**
 * Handles touch events, translation, dragging, etc.
 *
 */
public abstract class SurfaceMovementManager extends
		SurfaceWithPopup {

	public Animation arrowAnimation;
	
	protected SurfaceMovementManager () {}
	/**
	 * These mode flags are set at onTouchStart. isNearSnap selects resizing and takes priority
	 * over isDragging in dragBy, and with neither set a move scrolls.
	 */
	private boolean isDragging, isNearSnap;
	protected DetectionSurfaceView surfaceView;

	public final void resetGesture() {
		isDragging = false;
		isNearSnap = false;
		setDragging(false);
	}
	public float getMinScale() {
		return 0.1f;
	}
	/**
	 * Moves the text by the scaled offsets, then pulls the cursor back inside it. The cursor's
	 * right edge is placed at textX plus twice the width scaling, and its top or bottom is set
	 * from textY or getTextBottom.
	 */
	public void scrollBy(float scrollX, float scrollY) {
		final ScaledOrientation localCoordinates = coordinates;
		synchronized (localCoordinates) {
			localCoordinates.textX += scrollX;
			localCoordinates.textY += scrollY;
			localCoordinates.clampCursor();
			synchronized (localCoordinates) {
				// keep the cursor inside the text area
				if (localCoordinates.getCursorRight() > localCoordinates.getTextRight()) {// cursor right is past text right
					localCoordinates.cursorX = localCoordinates.textX + 2 * localCoordinates.getWScaling()
							- localCoordinates.cursorWidth;
				} else if (localCoordinates.cursorX < localCoordinates.textX) {
					localCoordinates.cursorX = localCoordinates.textX;
				}
				if (localCoordinates.getCursorTop() < localCoordinates.getTextY()) {
					localCoordinates.cursorY = localCoordinates.textY + localCoordinates.cursorHeight;
				} else if (localCoordinates.getCursorBottom() > localCoordinates.getTextBottom()) {
					localCoordinates.cursorY = localCoordinates.getTextBottom();
				}
			}
		}
	}

	public void zoom(final float factor, final float focusX, float focusY) {
		isDragging = false;
		setDragging(false);
		coordinates.zoomAt(factor, focusX, focusY, getMinScale(),
				getMaxScale());
		onZoom();
	}
	public abstract void onZoom();
	public abstract void onGestureEnd();
	public abstract boolean shouldEndGesture();
	public float getMaxScale() {
		return 2;
	}

	/**
	 * Converts pixel moves to scaled units. With width 1000, distanceX 50 gives scalex -0.1, and
	 * with height 800, distanceY 40 gives scaley 0.1; x is negated and y is not.
	 */
	public final void dragBy(final float distanceX, final float distanceY) {
		float scalex = -2 * distanceX / coordinates.getWidth();
		float scaley = 2 * distanceY / coordinates.getHeight();
		if (isNearSnap) {
			float oldRatio = coordinates.getCursorAspect();
			final ScaledOrientation localCoordinates = coordinates;
			boolean vert = this.vertical;
			synchronized (localCoordinates) {
				// Resizing shrinks height by scaley and widens by scalex. The size is then
				// bounded: not above the text top or past the text right, and at most 0.8 along
				// the reading direction (width when vertical, height otherwise).
				localCoordinates.cursorHeight -= scaley;
				localCoordinates.cursorWidth += scalex;
				// keep the cursor inside the text area
				if (localCoordinates.cursorY - localCoordinates.cursorHeight < localCoordinates.getTextY()) {
					localCoordinates.cursorHeight = localCoordinates.cursorY - localCoordinates.getTextY();
				}

				if (localCoordinates.cursorX + localCoordinates.cursorWidth > localCoordinates.getTextRight()) {
					localCoordinates.cursorWidth = localCoordinates.getTextRight() - localCoordinates.cursorX;
				}
				/*
				 * the cursor size is capped at 0.8 along the reading direction
				 */
				if (vert) {
					if (localCoordinates.cursorWidth > 0.8f) {
						localCoordinates.cursorWidth = 0.8f;
					}
				}else 
				{
					if (localCoordinates.cursorHeight > 0.8f) {
						localCoordinates.cursorHeight = 0.8f;
					}
				}
				// These minimums come after the other caps, so relativeHeight and relativeWidth
				// win over them.
				if(localCoordinates.cursorHeight<localCoordinates.relativeHeight){
					localCoordinates.cursorHeight=localCoordinates.relativeHeight;}
				if(localCoordinates.cursorWidth<localCoordinates.relativeWidth){
					localCoordinates.cursorWidth=localCoordinates.relativeWidth;}
			}
			float newRatio = coordinates.getCursorAspect();

			/*
			 * switch to vertical mode when the aspect ratio crosses the
			 * threshold during this drag
			 */
			boolean isNearExtreme = this.vertical ? newRatio > 1.5f && oldRatio <= 1.5f
					: newRatio < .75f && oldRatio >= .75f;
			// Holds only on the move that crosses the threshold. For horizontal text that is the
			// aspect falling from at least 0.75 to below it; for vertical text, rising from at
			// most 1.5 to above it. setVerticalMode(true) is then called, and the arrow animation
			// plays if it and rootView both exist.
			if (isNearExtreme) {
				this.setVerticalMode(true);
				if (arrowAnimation != null && rootView != null) {
					rootView.startAnimation(arrowAnimation);
					
				}
			}
		} else if (isDragging) {
			final ScaledOrientation localCoordinates = coordinates;
			synchronized (localCoordinates) {
				// Dragging moves the cursor first and then shifts the text to contain it, the
				// reverse of scrollBy, before the final clamp.
				localCoordinates.cursorX += scalex;
				localCoordinates.cursorY += scaley;
				synchronized (localCoordinates) {

					// move the text so that it still contains the cursor
					if (localCoordinates.getCursorRight() > localCoordinates.getTextRight()) {
						localCoordinates.textX = localCoordinates.getCursorRight() - 2* localCoordinates.getWScaling();
					} else if (localCoordinates.cursorX < localCoordinates.textX) {
						localCoordinates.textX = localCoordinates.cursorX;
					}
					if (localCoordinates.getCursorTop() < localCoordinates.getTextY()) {
						localCoordinates.textY = localCoordinates.cursorY - localCoordinates.cursorHeight;
					} else if (localCoordinates.getCursorBottom() > localCoordinates.getTextBottom()) {
						localCoordinates.textY = localCoordinates.cursorY - 2* localCoordinates.getHScaling();
					}
				}
				localCoordinates.clampCursor();
			}
		}else
		{
			scrollBy(scalex, scaley);
		}
	}
	/**
	 * A point outside the containsPoint area stops dragging, while a point inside leaves the flag
	 * as it was, so only onTouchStart can start a drag.
	 */
	public final void onTouch(float distanceX, float distanceY) {
		if(!coordinates.containsPoint(distanceX, distanceY))
			this.isDragging=false;
		setDragging(isDragging);
	}
	
	public final void onTouchStart(int x, int y) {
		final ScaledOrientation localCoordinates = this.coordinates;
		float dx = (float) (x - localCoordinates.toPixelX(localCoordinates
				.getCursorRight()));
		float dy = (float) (y - localCoordinates.toPixelY(localCoordinates
				.getCursorTop()));
		double ds = Math.sqrt(dx * dx + dy * dy);
		// The touch snaps when its distance to the cursor's top-right corner is at most three
		// times relativeSize. With relativeSize 20 the radius is 60, and a touch at dx 36, dy 48
		// (distance 60) still snaps.
		isNearSnap = ds<= 3*localCoordinates.relativeSize;
		if(!isNearSnap)
			isDragging=coordinates.containsPoint(x, y);
		setDragging(isDragging ||isNearSnap);
		if(shouldEndGesture())
			onGestureEnd();
		// Runs after the gesture mode is fixed: every touch start resets translation and leaves it
		// disabled.
		resetTranslation();
		setTranslateEnabled(false);
	}

	public abstract void setDragging(boolean set);

	public String toString() {
		return super.toString()+ "Information from com.brivorio.surface.SurfaceMovementManager:\n"
				+ "   Nothing\n";
	}
}
