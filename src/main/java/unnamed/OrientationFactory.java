/*
 * Picks the orientation subclass that matches a display rotation constant. Each one is built on
 * the state passed in, so all of them share its fields.
 */
package unnamed;

import android.view.Surface;

public abstract class OrientationFactory {

    public static ScaledOrientation create(ViewState state, int rotationType) {
        switch (rotationType) {
            case Surface.ROTATION_0:
                return new Orientation0(state);
            case Surface.ROTATION_180:
                return new Orientation180(state);
            case Surface.ROTATION_90:
                return new Orientation90(state);
            case Surface.ROTATION_270:
                return new Orientation270(state);
        }
        // Any value other than the four rotation constants yields null.
        return null;
    }

}
