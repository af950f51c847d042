/*
 * A mutable holder: unlike BoxGeometry's fields, its four public ints can change after
 * construction.
 */
package unnamed;

/**
 * A character box in view pixels: its top-left corner, its size and its height.
 */
public final class BoxRect {
    public int left, top, width, height;

    public BoxRect(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
