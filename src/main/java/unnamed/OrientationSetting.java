/*
 * Immutable holder for a single orientation int.
 */
package unnamed;

/**
 * A screen orientation the OCR page is held in (an ActivityInfo.SCREEN_ORIENTATION_* value).
 */
public final class OrientationSetting {
    public final int value;

    public OrientationSetting(int value) {
        this.value = value;
    }
}
