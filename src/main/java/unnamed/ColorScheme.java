/*
 * An immutable set of eight ARGB ints, stored once in the constructor in parameter order. The
 * focus argument is stored as accentColor, and the others are stored under matching names.
 */
package unnamed;

/**
 * The shared ARGB colours of the OCR surfaces, read from resources in Brivorio_main.onCreate.
 */
public final class ColorScheme {
    public final int cursorColor, cursorDraggingColor, boxColor, currentLineColor, currentBoxColor;
    /** Colour of the focus box. */
    public final int accentColor;
    /** Colours of the live-detection mark when it is on and off. */
    public final int dotOnColor, dotOffColor;

    public ColorScheme(int cursor, int cursorDragging, int box, int currentLine, int currentBox, int focus,
                       int dotOn, int dotOff) {
        this.cursorColor = cursor;
        this.cursorDraggingColor = cursorDragging;
        this.boxColor = box;
        this.currentLineColor = currentLine;
        this.currentBoxColor = currentBox;
        this.accentColor = focus;
        this.dotOnColor = dotOn;
        this.dotOffColor = dotOff;
    }
}
