/*
 * Float max and min helpers that return b on ties, beside a 0.3 default alpha and a QuadDrawer.
 */
package unnamed;

public final class Bounds {
    final float defaultAlpha = 0.3f;
    final QuadDrawer settings = new QuadDrawer();

    static float max(float a, float b) {
        if (a > b) return a;
        else return b;
    }

    static float min(float a, float b) {
        if (a < b) return a;
        else return b;
    }
}
