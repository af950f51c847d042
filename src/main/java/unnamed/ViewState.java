/*
 * Mutable record of view size, padded size, ratios and scalings, shared by reference among the
 * orientations built on it; -1 marks a size not yet set. Each orientation's updateScaling writes
 * the ratios, and setCurrentScale writes the scalings.
 */
package unnamed;

public final class ViewState{
    public int height = -1, width = -1;

    public float hScaling, wScaling;
    public float hRatio, wRatio;

    public int paddedHeight = -1, paddedWidth = -1;

    public final String toString() {
        return "\tpHeight: " + paddedHeight + "\n" +
                "\tpWidth: " + paddedWidth + "\n" +
                "\theight: " + height + "\n" +
                "\twidth: " + width + "\n" +
                "\thScaling: " + hScaling + "\n" +
                "\twScaling: " + wScaling + "\n" +
                "\twRatio: " + wRatio + "\n" +
                "\thRatio: " + hRatio;
    }
}
