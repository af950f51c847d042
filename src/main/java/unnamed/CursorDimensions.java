/*
 * Reads nine cursor and outline dimensions from resources once, already in pixels for the current
 * display, for drawing the cursor, focus, zones and boxes.
 */
package unnamed;

import android.content.res.Resources;

/**
 * Just a holder for settings read from resources that don't vary.
 */
public final class CursorDimensions {
    /**
     * DetectionRenderer uses boxesLineWidth for the character boxes and recognitionLineWidth for
     * the cursor outline; all values are pixel floats.
     */
    public final float cursorSize, cursorOffsetX, cursorOffsetY, recognitionLineWidth, focusLineWidth, boxesLineWidth, cursorResizerRadius, cursorMinSize, focusSize;
    /**
     * getDimension returns pixel values scaled for the current display. The fields are final, so a
     * configuration change needs a new instance.
     */
    public CursorDimensions(Resources from) {
        // Each resource id must exist, or getDimension throws Resources.NotFoundException and no
        // instance is made.
        this.cursorSize = from.getDimension(AppResources.Dimens.cursor_size);
        this.cursorOffsetX = from.getDimension(AppResources.Dimens.cursor_offset_x);
        this.cursorOffsetY = from.getDimension(AppResources.Dimens.cursor_offset_y);
        this.recognitionLineWidth = from.getDimension(AppResources.Dimens.recognition_zone_line_width);
        this.focusLineWidth = from.getDimension(AppResources.Dimens.focus_line_width);
        this.boxesLineWidth = from.getDimension(AppResources.Dimens.boxes_line_width);
        this.cursorResizerRadius = from.getDimension(AppResources.Dimens.cursor_resizer_radius);
        this.cursorMinSize = from.getDimension(AppResources.Dimens.cursor_minSize);
        this.focusSize = from.getDimension(AppResources.Dimens.focus_size);
    }
}
