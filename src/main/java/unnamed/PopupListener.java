/*
 * Callback that receives a tapped token together with its on-screen bounds.
 */
package unnamed;

import android.graphics.RectF;

public interface PopupListener {
	public abstract void showPopup(final RectF bounds, final Token item);
}
