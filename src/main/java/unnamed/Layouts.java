/*
 * Re-exports three layout resource ids from R as constants under this class, in the same pattern
 * as Ids.
 */
package unnamed;

import com.brivorio.hanyou.R;

/** The layout resources named by this class's callers: the ids are R's. */
public final class Layouts {
    public static final int wall = R.layout.wall;
    public static final int wall_edit_image_image = R.layout.wall_edit_image_image;
    public static final int wall_picture_preview = R.layout.wall_picture_preview;
}
