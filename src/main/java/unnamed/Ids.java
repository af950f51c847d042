/*
 * Re-exports id resources from R as int constants under this class, so Ids.wall_list_tag holds the
 * same value as R.id.wall_list_tag. The class has no logic.
 */
package unnamed;

import com.brivorio.hanyou.R;

/** The id resources named by this class's callers: the ids are R's. */
public final class Ids {
    /**
     * Each constant takes R's value when the class is initialised; a new id needs a line here with
     * the same name as in R.
     */
    public static final int wall_list_first_comment = R.id.wall_list_first_comment;
    public static final int wall_list_image_view = R.id.wall_list_image_view;
    public static final int wall_list_image_view_progress = R.id.wall_list_image_view_progress;
    public static final int wall_list_right_panel_comment_number = R.id.wall_list_right_panel_comment_number;
    public static final int wall_list_tag = R.id.wall_list_tag;
    public static final int wall_list_timestamp = R.id.wall_list_timestamp;
    public static final int wall_list_user_name = R.id.wall_list_user_name;
    public static final int wall_listview = R.id.wall_listview;
    public static final int wall_picture_updated = R.id.wall_picture_updated;
    public static final int wall_post_photo_comment = R.id.wall_post_photo_comment;
    public static final int wall_post_picture_container = R.id.wall_post_picture_container;
    public static final int wall_share_button = R.id.wall_share_button;
    public static final int wall_share_picture = R.id.wall_share_picture;
    public static final int wall_swiperefresh = R.id.wall_swiperefresh;
}
