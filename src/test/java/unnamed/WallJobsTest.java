/*
 * Drives the wall and news screens from the app's start against a replacement server that is
 * emptied before each test. Each test checks both what the screen shows and, through the support
 * helpers, what the server holds for the app's user and for another user. Posts, comments, likes
 * and reports are made through clicks and confirming dialogs, and each step waits with
 * TestApp.waitUntil until the list or the server reflects it. Two private static fields of WallApi
 * are changed by reflection, one to force a fresh server lookup and one to swap the user's token.
 * The device's photos come from a small content provider registered under the media store
 * authority.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.WallTestSupport.OTHER_USER;
import static unnamed.WallTestSupport.appToken;
import static unnamed.WallTestSupport.dialogMessage;
import static unnamed.WallTestSupport.emptyServer;
import static unnamed.WallTestSupport.openWall;
import static unnamed.WallTestSupport.picture;
import static unnamed.WallTestSupport.postAsOtherUser;
import static unnamed.WallTestSupport.postJson;
import static unnamed.WallTestSupport.postPhoto;
import static unnamed.WallTestSupport.pressDialogButton;
import static unnamed.WallTestSupport.pullToRefresh;
import static unnamed.WallTestSupport.row;
import static unnamed.WallTestSupport.text;
import static unnamed.WallTestSupport.type;
import static unnamed.WallTestSupport.waitForRows;
import static unnamed.WallTestSupport.wallList;
import static unnamed.WallTestSupport.wallPage;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.brivorio.activities.BrowserActivity;
import com.brivorio.auxiliaryActivities.WallShareActivity;
import com.brivorio.auxiliaryActivities.ZoomableImageActivity;
import com.brivorio.hanyou.BackKeyShadow;
import com.brivorio.hanyou.MainActivity;
import com.brivorio.hanyou.TestApp;
import com.brivorio.networking.NetworkImageViewWithCallBack;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.Color;
import java.io.File;
import java.time.Duration;
import java.lang.reflect.Field;

import stubserver.ReplacementServer;

/**
 * The wall and news jobs (N1-N5), each from the app's start against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackKeyShadow.class)
public class WallJobsTest {
    /** Pictures on one page of the wall. */
    private static final int PAGE = 50;

    /**
     * The server each test talks to, replaced before every test so that counts and ids start from
     * nothing.
     */
    private ReplacementServer server;

    @Before
    public void setUp() {
        server = emptyServer();
    }

    /** N1: the config text the app fetches at start sets the wall's base URL. */
    @Test
    public void serverDiscoverySetsTheWallBaseUrl() throws Exception {
        // hostLoaded is a private static flag; with it false, the start must fetch the config
        // again. The base URL is first set to another value, so only that fetch can make the wait
        // succeed.
        Field hostLoaded = WallApi.class.getDeclaredField("hostLoaded");
        hostLoaded.setAccessible(true);
        hostLoaded.setBoolean(null, false);
        WallApi.setBaseUrl("http://api.example");

        TestApp.start();
        TestApp.waitUntil(() -> WallApi.baseUrl.equals(server.baseUrl()));
    }

    /** N2: the wall shows the pages of pictures, refreshes, and likes and unlikes a picture. */
    @Test
    public void browseRefreshAndLike() {
        // 55 pictures, one page plus five, all from the other user and numbered in the order they
        // were posted.
        for (int i = 1; i <= PAGE + 5; i++) {
            postAsOtherUser(server, "Need help", "Wen", "Picture " + i);
        }
        MainActivity activity = TestApp.start();
        openWall(activity, PAGE);
        assertEquals(View.GONE, activity.findViewById(R.id.wall_settings_button).getVisibility());
        View first = row(activity, 0);
        assertEquals("Wen", text(first, R.id.wall_list_user_name));
        // The newest post comes first, so row 0 carries the last number, 55.
        assertEquals("Picture " + (PAGE + 5), text(first, R.id.wall_list_first_comment));

        // the rows near the end of the list ask for the next page
        row(activity, PAGE - 1);
        // Asking for row 49, the last of the first page, triggers loading page two, after which
        // the list holds all 55 rows.
        waitForRows(activity, PAGE + 5);

        postAsOtherUser(server, "Just sharing", "Mei", "A new one");
        // A pull to refresh reloads from the top, so the new post adds one row and lands first.
        pullToRefresh(TestApp.currentFragment(activity).getView(), R.id.wall_swiperefresh);
        waitForRows(activity, PAGE + 6);
        assertEquals("Mei", text(row(activity, 0), R.id.wall_list_user_name));

        View liked = row(activity, 0);
        // The id is read from the server's first page as the other user sees it, which is the same
        // picture as row 0.
        int id = wallPage(server, 1, OTHER_USER).get(0).getAsJsonObject().get("pictureId").getAsInt();
        liked.findViewById(R.id.wall_like_icon).performClick();
        TestApp.waitUntil(() -> "1".equals(text(liked, R.id.wall_like_number)));
        assertTrue(liked.findViewById(R.id.wall_like_icon).isSelected());
        // The like must be stored on the server for the app's token, not only shown on the row.
        assertTrue(picture(server, id, appToken()).get("liked").getAsBoolean());

        // A second click takes the like back: the count returns to 0 and the icon is no longer
        // selected.
        liked.findViewById(R.id.wall_like_icon).performClick();
        TestApp.waitUntil(() -> "0".equals(text(liked, R.id.wall_like_number)));
        assertFalse(liked.findViewById(R.id.wall_like_icon).isSelected());
    }

    /**
     * N3: a picture with its comments: the owner's picture gets a comment from another user and one
     * from the app's user; the owner accepts an answer, edits and deletes an own comment and
     * reports someone else's.
     */
    @Test
    public void pictureWithComments() {
        MainActivity activity = TestApp.start();
        openWall(activity, 0);
        // Posted from the app, so the app's user owns the picture; the negative button closes the
        // dialog shown after posting.
        postPhoto(activity, server, Color.RED, "Lin", "这是什么字？");
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        int pictureId = wallPage(server, 1, appToken()).get(0).getAsJsonObject().get("pictureId").getAsInt();
        // The comment is sent straight to the server under the other user's token, and a refresh
        // brings it to the list.
        postJson(server, "/picture/" + pictureId + "/comments", OTHER_USER, "{\"comment\":\"它是龙\",\"userName\":\"Wen\"}");
        pullToRefresh(TestApp.currentFragment(activity).getView(), R.id.wall_swiperefresh);
        waitForRows(activity, 1);

        row(activity, 0).performClick();
        TestApp.waitUntil(() -> TestApp.currentFragment(activity) instanceof WallPictureFragment);
        View page = TestApp.currentFragment(activity).getView();
        assertEquals("这是什么字？", text(page, R.id.wall_picture_first_comment));
        assertEquals("Lin", text(page, R.id.wall_picture_user_name));
        // the full image, once loaded, opens in the zoomable view
        NetworkImageViewWithCallBack image = (NetworkImageViewWithCallBack) page.findViewById(R.id.wall_picture_imageview);
        TestApp.waitUntil(() -> {
            // the view loads its image when it is laid out, on the next frames
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return image.getBitmap() != null && image.getVisibility() == View.VISIBLE;
        });
        // A click on the loaded image starts the zoomable screen.
        image.performClick();
        assertEquals(ZoomableImageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Child 0 of the answers is the other user's comment. On the server the picture's own text
        // is comment 0, so that answer is comment 1 and the app user's reply becomes comment 2.
        ViewGroup answers = (ViewGroup) page.findViewById(R.id.wall_picture_answers_container);
        assertEquals("它是龙", text(answers.getChildAt(0), R.id.wall_comment_comment));

        // comment
        type(page, R.id.wall_picture_post_comment_comment, "Thank you");
        page.findViewById(R.id.wall_picture_post_comment_button).performClick();
        // Three comments on the server: the picture's text, the other user's answer and this
        // reply; the second wait lasts until the reply's edit control is shown.
        TestApp.waitUntil(() -> picture(server, pictureId, appToken()).getAsJsonArray("comments").size() == 3);
        TestApp.waitUntil(() -> answers.getChildAt(1) != null
                && answers.getChildAt(1).findViewById(R.id.wall_list_right_panel_edit).isShown());
        assertEquals("Thank you", text(answers.getChildAt(1), R.id.wall_comment_comment));

        // accept the other user's answer (only the owner sees the button)
        View answer = answers.getChildAt(0);
        assertEquals(View.VISIBLE, answer.findViewById(R.id.accept_button_container).getVisibility());
        answer.findViewById(R.id.accept_button_container).performClick();
        // The accepted answer the server records must be the id of comment 1, the other user's.
        TestApp.waitUntil(() -> picture(server, pictureId, appToken()).get("accepted_answer").getAsInt()
                == commentId(pictureId, 1));
        TestApp.waitUntil(() -> page.findViewById(R.id.wall_picture_accepted_answer_container).getVisibility() == View.VISIBLE);
        ViewGroup accepted = (ViewGroup) page.findViewById(R.id.wall_picture_accepted_answer);
        assertEquals("它是龙", text(accepted.getChildAt(0), R.id.wall_comment_comment));

        // edit the own comment
        answers.getChildAt(1).findViewById(R.id.wall_list_right_panel_edit).performClick();
        // The edit dialog's view is the text field itself, and its new text is saved with the
        // positive button.
        AlertDialog edit = WallTestSupport.latestDialog();
        ((EditText) shadowOf(edit).getView()).setText("Thank you very much");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> "Thank you very much".equals(text(answers.getChildAt(1), R.id.wall_comment_comment)));
        assertEquals("Thank you very much", comment(pictureId, 2).get("comment").getAsString());

        // delete the own comment
        answers.getChildAt(1).findViewById(R.id.wall_list_right_panel_delete).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Deleting brings the server count down to 2 and hides the reply's view, which stays in
        // the container as GONE.
        TestApp.waitUntil(() -> picture(server, pictureId, appToken()).getAsJsonArray("comments").size() == 2);
        TestApp.waitUntil(() -> answers.getChildAt(1).getVisibility() == View.GONE);

        // report the other user's comment: it is no longer shown to this user
        answers.getChildAt(0).findViewById(R.id.wall_list_right_panel_report).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Reporting hides the comment from the reporter only: the app's user sees just the
        // picture's text, while the other user still sees both comments.
        TestApp.waitUntil(() -> picture(server, pictureId, appToken()).getAsJsonArray("comments").size() == 1);
        assertEquals(2, picture(server, pictureId, OTHER_USER).getAsJsonArray("comments").size());
    }

    /**
     * Comments are read as the app's user sees them; index 0 is the text posted with the picture.
     */
    private int commentId(int pictureId, int index) {
        return comment(pictureId, index).get("commentId").getAsInt();
    }

    private JsonObject comment(int pictureId, int index) {
        return picture(server, pictureId, appToken()).getAsJsonArray("comments").get(index).getAsJsonObject();
    }

    /**
     * N4: two photos posted from the wall's share button, the own post edited and deleted, another
     * user's post reported, and a delete refused for a post that is not the user's.
     */
    @Test
    public void postEditDeleteAndReport() throws Exception {
        // The other user's picture is posted before the app starts, so it is the oldest on the
        // wall.
        int othersPicture = postAsOtherUser(server, "Need help", "Wen", "Wen's photo");
        MainActivity activity = TestApp.start();
        openWall(activity, 1);

        postPhoto(activity, server, Color.RED, "Lin", "First photo");
        // The first post shows the success message and is closed with the positive button; the
        // second is closed with the negative one.
        assertEquals(activity.getString(R.string.wall_post_photo_ok_message), dialogMessage());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        postPhoto(activity, server, Color.GREEN, "Lin", "Second photo");
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        JsonArray mine = wallPage(server, 1, appToken());
        // Three pictures, newest first; the first comment of a post is its message, and the post's
        // tag is checked as well.
        assertEquals(3, mine.size());
        assertEquals("Second photo", mine.get(0).getAsJsonObject().getAsJsonArray("comments").get(0)
                .getAsJsonObject().get("comment").getAsString());
        assertEquals("Need help", mine.get(0).getAsJsonObject().get("tag").getAsString());
        pullToRefresh(TestApp.currentFragment(activity).getView(), R.id.wall_swiperefresh);
        TestApp.waitUntil(() -> wallList(activity).getAdapter().getCount() == 3
                && "Second photo".equals(text(row(activity, 0), R.id.wall_list_first_comment)));

        // edit the own post: tag and message
        View own = row(activity, 0);
        // The from-user marker is shown on the user's own row and is gone on the other user's row,
        // which is checked below.
        assertEquals(View.VISIBLE, own.findViewById(R.id.wall_from_user).getVisibility());
        own.findViewById(R.id.wall_list_right_panel_edit).performClick();
        TestApp.waitUntil(() -> TestApp.currentFragment(activity) instanceof WallPostPhotoFragment);
        View form = TestApp.currentFragment(activity).getView();
        assertEquals("Second photo", ((EditText) form.findViewById(R.id.wall_post_photo_comment)).getText().toString());
        // The tag is switched and the message replaced before the edit is posted; confirming it
        // returns to the wall.
        form.findViewById(R.id.wall_post_photo_tag_just_share).performClick();
        type(form, R.id.wall_post_photo_comment, "Second photo, edited");
        form.findViewById(R.id.wall_post_photo_post_button).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        TestApp.waitUntil(() -> TestApp.currentFragment(activity) instanceof WallFragment);
        JsonObject edited = wallPage(server, 1, appToken()).get(0).getAsJsonObject();
        assertEquals("Just sharing", edited.get("tag").getAsString());
        assertEquals("Second photo, edited", edited.getAsJsonArray("comments").get(0).getAsJsonObject()
                .get("comment").getAsString());

        // delete the own post: its row goes
        waitForRows(activity, 3);
        row(activity, 0).findViewById(R.id.wall_list_right_panel_delete).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForRows(activity, 2);
        // The row count and the server count both fall from 3 to 2.
        assertEquals(2, server.wall.pictureCount());

        // report the other user's post: its row goes, and the server no longer shows it to this user
        View others = row(activity, 1);
        // Row 0 is now the user's first photo and row 1 is the other user's picture.
        assertEquals(View.GONE, others.findViewById(R.id.wall_from_user).getVisibility());
        others.findViewById(R.id.wall_list_right_panel_report).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForRows(activity, 1);
        assertEquals(1, wallPage(server, 1, appToken()).size());
        // The other user still sees both pictures, with their own second behind the newer first
        // photo, and its id is the one posted at the start.
        assertEquals(othersPicture, wallPage(server, 1, OTHER_USER).get(1).getAsJsonObject().get("pictureId").getAsInt());

        // the stored user token is now another one: deleting the post shown as own is refused
        Field token = WallApi.class.getDeclaredField("wallToken");
        // wallToken is a private static field; replacing it makes the app's requests carry a token
        // that does not own the row still shown as own.
        token.setAccessible(true);
        token.set(null, "token-after-a-restore");
        try {
            row(activity, 0).findViewById(R.id.wall_list_right_panel_delete).performClick();
            pressDialogButton(AlertDialog.BUTTON_POSITIVE);
            // The wait ends when the wrong-user delete error, which names the image type, is the
            // message shown.
            TestApp.waitUntil(() -> activity.getString(R.string.delete_error_wrong_user,
                    activity.getString(R.string.brivorio_wall_image_type)).equals(WallTestSupport.showingMessage()));
        } finally {
            // Set to null in finally, whether or not the wait succeeds.
            token.set(null, null);
        }
        // The refused delete leaves both pictures on the server and the single row on the screen.
        assertEquals(2, server.wall.pictureCount());
        assertEquals(1, wallList(activity).getAdapter().getCount());
    }

    /** N4: the on-device image grid shows the device's photos; a tap hands one to the share screen. */
    @Test
    public void imageGridHandsAPhotoToTheShareScreen() {
        // The photo is set before the provider is registered and the app starts, since the grid
        // reads it through the provider.
        DevicePhotos.photo = WallTestSupport.jpegFile(Color.ORANGE);
        Robolectric.setupContentProvider(DevicePhotos.class, MediaStore.AUTHORITY);
        MainActivity activity = TestApp.start();
        // Granting storage permission opens the image grid.
        activity.handleStoragePermission(true);
        TestApp.waitUntil(() -> TestApp.currentFragment(activity) instanceof ImageGridFragment);
        GridView grid = (GridView) activity.findViewById(R.id.gallery);
        assertEquals(1, grid.getAdapter().getCount());
        // getView with no recycled view builds the one cell, and a drawable on it shows that the
        // thumbnail was loaded.
        ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
        assertNotNull(cell.getDrawable());

        cell.performClick();
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WallShareActivity.class.getName(), share.intent.getComponent().getClassName());
        // The chosen photo is written to wall_share.jpg before the share screen starts.
        assertTrue(activity.getFileStreamPath("wall_share.jpg").length() > 0);
    }

    /** The device's photos as MediaStore lists them: one photo, with its thumbnail. */
    public static final class DevicePhotos extends ContentProvider {
        /**
         * Static because Robolectric builds the provider from its class; each test sets it before
         * registering the provider.
         */
        static File photo;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Thumbnail queries get one row with the photo's path and image id 7; any other query
            // gets the image row with the same id 7, so thumbnail and image match. Projection,
            // selection and sort order are ignored.
            if (uri.getPath().contains("thumbnails")) {
                MatrixCursor thumbnails = new MatrixCursor(new String[] {MediaStore.Images.Thumbnails.DATA,
                        MediaStore.Images.Thumbnails.IMAGE_ID});
                thumbnails.addRow(new Object[] {photo.getPath(), 7});
                return thumbnails;
            }
            MatrixCursor images = new MatrixCursor(new String[] {BaseColumns._ID, MediaStore.Images.ImageColumns.DATE_ADDED,
                    MediaStore.MediaColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION});
            // One fixed row: id 7, a date-added value, the photo's path and orientation 0.
            images.addRow(new Object[] {7, 1700000000, photo.getPath(), 0});
            return images;
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up; returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update change no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** N5: the news list shows the entries with their articles; an article opens in the browser. */
    @Test
    public void newsListAndArticle() {
        // addEntry returns the article's URL, which the browser intent must carry at the end.
        String article = server.news.addEntry(1, "你好", "你好 is how people greet each other.", "", "学生说你好");
        MainActivity activity = TestApp.start();
        activity.showNewsFragment();
        TestApp.waitUntil(() -> TestApp.currentFragment(activity) instanceof NewsFragment);
        ListView list = (ListView) activity.findViewById(R.id.word_list_linearlayout);
        // One entry was added, so the list waits for exactly one.
        TestApp.waitUntil(() -> list.getAdapter().getCount() == 1);
        View entry = list.getAdapter().getView(0, null, list);
        assertEquals("你好 is how people greet each other.", text(entry, R.id.news_list_entry_title));
        ViewGroup sources = (ViewGroup) entry.findViewById(R.id.news_list_entry_sources);
        // The single article gives one content child and one source preview.
        assertEquals(1, ((ViewGroup) entry.findViewById(R.id.news_list_entry_content)).getChildCount());
        View preview = sources.getChildAt(0);
        assertEquals("127.0.0.1", text(preview, R.id.article_source));
        // the title, once its words are looked up, is drawn at a readable size
        View title = preview.findViewById(R.id.article_title_furigana);
        TestApp.waitUntil(() -> title.getVisibility() == View.VISIBLE);
        // Measured at an exact width of 480 and an unbounded height; at least 20 pixels high
        // counts as readable.
        title.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(String.valueOf(title.getMeasuredHeight()), title.getMeasuredHeight() >= 20);

        preview.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The URL may come as the intent's data or as its url extra, and either must equal the
        // article's URL.
        assertEquals(article, browser.getDataString() != null ? browser.getDataString() : browser.getStringExtra("url"));
    }
}
