/*
 * Collects the app's string resource ids from R under one class, so code in this package refers to
 * them as Strings fields.
 */
package unnamed;

import com.brivorio.hanyou.R;

/** The string resources named by this class's callers: the ids are R's. */
public final class Strings {
    /**
     * Each field takes R's value when this class is initialized, so it always holds the same id as
     * the R field it names; adding a string here needs the matching R entry.
     */
    public static final int brivorio_wall_image_type = R.string.brivorio_wall_image_type;
    public static final int edit_error_no_id = R.string.edit_error_no_id;
    public static final int edit_error_unknown = R.string.edit_error_unknown;
    public static final int edit_error_wrong_user = R.string.edit_error_wrong_user;
    public static final int hint_wall = R.string.hint_wall;
    public static final int manual = R.string.manual;
    public static final int message_edit_error_title = R.string.message_edit_error_title;
    public static final int names_downloaded_message = R.string.names_downloaded_message;
    public static final int night_mode = R.string.night_mode;
    public static final int tag = R.string.tag;
    public static final int tatoeba_database = R.string.tatoeba_database;
    public static final int tatoeba_database_description = R.string.tatoeba_database_description;
    public static final int wall_updated = R.string.wall_updated;
}
