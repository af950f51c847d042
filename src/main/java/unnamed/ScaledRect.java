/*
 * A BoxGeometry built from a ScaledOrientation's cursor edges, which also copies the text origin
 * and the text right and bottom edges.
 */
package unnamed;

public final class ScaledRect extends BoxGeometry {
    float extraY;
    float extraX;
    float originY;
    float scaleX;
    float originX;
    private float scaleY;

    public ScaledRect(ScaledOrientation viewOrientation) {
        super(viewOrientation.getCursorLeft(), viewOrientation.getCursorRight(), viewOrientation.getCursorBottom(), viewOrientation.getCursorTop());
        // 2 over a pixel size converts pixels to the −1..1 span; height 1000 gives 0.002.
        scaleX = 2.0f / viewOrientation.getHeight();
        scaleY = 2.0f / viewOrientation.getWidth();
        originX = viewOrientation.getTextX();
        originY = viewOrientation.getTextY();
        extraX = viewOrientation.getTextRight();
        extraY = viewOrientation.getTextBottom();
    }
}
