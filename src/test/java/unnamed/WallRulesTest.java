/*
 * Robolectric tests that drive the wall, news and share screens of the app against a stub server
 * and check the rules those screens rest on. Each test gets a fresh empty server in setUp, fills
 * it through the helpers of WallTestSupport, either as the other user or with the app's own token,
 * then starts the app with TestApp and waits for the screen to reach the expected state. Most
 * checks read both what the views show and what the server now holds, so a change on either side
 * shows up. A few tests call model and utility classes directly, with no screen at all.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.WallTestSupport.OTHER_USER;
import static unnamed.WallTestSupport.appToken;
import static unnamed.WallTestSupport.dialogMessage;
import static unnamed.WallTestSupport.emptyServer;
import static unnamed.WallTestSupport.jpeg;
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
import static unnamed.WallTestSupport.wallPage;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

import com.brivorio.auxiliaryActivities.WallShareActivity;
import com.brivorio.hanyou.BackKeyShadow;
import com.brivorio.hanyou.MainActivity;
import com.brivorio.hanyou.TestApp;
import com.brivorio.misc.TintImageButton;
import com.brivorio.networking.NetworkImageViewWithCallBack;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.ReplacementServer;

/**
 * Rules the wall jobs rest on: paging, the "edited" label, discarding an accepted answer, the
 * refusals of the server, the picture kept in a Bundle, and what the screens show around their
 * loads and uploads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackKeyShadow.class)
public class WallRulesTest {
    /**
     * Replaced before every test, so the picture counts and row positions each test expects start
     * from nothing.
     */
    private ReplacementServer server;

    @Before
    public void setUp() {
        server = emptyServer();
    }

    /** An empty page ends the paging: later rows near the end ask for nothing more. */
    @Test
    public void pagingStopsAtTheFirstEmptyPage() {
        // 52 posts make one full first page of 50 rows, since the wall opens at 50 with more to
        // come, and a second page of only two.
        for (int i = 0; i < 52; i++) {
            postAsOtherUser(server, "Need help", "Wen", "Picture " + i);
        }
        MainActivity activity = TestApp.start();
        WallFragment wall = openWall(activity, 50);
        assertTrue(wall.adapter.hasMore);

        // Showing row 49, the last of the first page, is what asks for the next page.
        row(activity, 49);
        waitForRows(activity, 52);
        // Showing the last row asks for a third page, which comes back empty and clears hasMore.
        row(activity, 51);
        TestApp.waitUntil(() -> !wall.adapter.hasMore && !wall.adapter.loading);
        // Shown again after the empty page, the last row must not start another load, so loading
        // stays false and the count stays at 52.
        row(activity, 51);
        assertFalse(wall.adapter.loading);
        assertEquals(52, wall.adapter.getCount());
    }

    /** The "edited" line shows the time of the last edit, and only for edited pictures. */
    @Test
    public void editedLabelOnlyForEditedPictures() {
        postAsOtherUser(server, "Need help", "Wen", "Not edited");
        // Posted after the unedited one, this picture is the newest and so lands in row 0.
        int edited = postAsOtherUser(server, "Need help", "Wen", "Before");
        // The edit is made with the other user's token, the same user who posted the picture.
        postJson(server, "/picture/" + edited + "/edit", OTHER_USER, "{\"tag\":\"Need help\",\"message\":\"After\"}");
        MainActivity activity = TestApp.start();
        openWall(activity, 2);

        View editedRow = row(activity, 0);
        assertEquals("After", text(editedRow, R.id.wall_list_first_comment));
        assertEquals(View.VISIBLE, editedRow.findViewById(R.id.wall_picture_updated).getVisibility());
        assertTrue(text(editedRow, R.id.wall_picture_updated).startsWith("edited "));
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.wall_picture_updated).getVisibility());
    }

    /** The owner discards the accepted answer: the server gets no comment id and the row goes. */
    @Test
    public void ownerDiscardsTheAcceptedAnswer() {
        MainActivity activity = TestApp.start();
        openWall(activity, 0);
        postPhoto(activity, server, Color.RED, "Lin", "Help?");
        // The id is read back from the server, because the post was made through the screens and
        // they do not hand it to the test.
        int pictureId = wallPage(server, 1, appToken()).get(0).getAsJsonObject().get("pictureId").getAsInt();
        int commentId = postJson(server, "/picture/" + pictureId + "/comments", OTHER_USER,
                "{\"comment\":\"It says dragon\"}").get("commentId").getAsInt();
        // The answer is accepted straight through the server with the app's token, so the screen
        // sees it only after the pull to refresh below.
        postJson(server, "/accept_answer", appToken(), "{\"postId\":" + pictureId + ",\"commentId\":" + commentId + "}");
        pullToRefresh(TestApp.currentFragment(activity).getView(), R.id.wall_swiperefresh);
        waitForRows(activity, 1);
        // The row may show before its data is complete, so the test waits for the uploader's first
        // comment rather than for the row alone.
        TestApp.waitUntil(() -> "Help?".equals(text(row(activity, 0), R.id.wall_list_first_comment)));
        row(activity, 0).performClick();
        TestApp.waitUntil(() -> TestApp.currentFragment(activity) instanceof WallPictureFragment);
        View page = TestApp.currentFragment(activity).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.wall_picture_accepted_answer_container).getVisibility());
        View answer = ((ViewGroup) page.findViewById(R.id.wall_picture_answers_container)).getChildAt(0);
        // An answer already accepted offers to discard, not to accept.
        assertEquals(activity.getString(R.string.discard_answer), text(answer, R.id.accept_button_text));

        answer.findViewById(R.id.accept_button_container).performClick();
        // A picture with no accepted answer reports -1 for it.
        TestApp.waitUntil(() -> picture(server, pictureId, appToken()).get("accepted_answer").getAsInt() == -1);
        TestApp.waitUntil(() -> page.findViewById(R.id.wall_picture_accepted_answer_container).getVisibility() == View.GONE);
        // The same button view is reused, and after the discard it offers to accept again.
        assertEquals(activity.getString(R.string.accept_answer), text(answer, R.id.accept_button_text));
    }

    /** Deleting a post that is gone already, or editing one of another user, is refused with its own message. */
    @Test
    public void refusalsOfTheServerAreShown() throws Exception {
        MainActivity activity = TestApp.start();
        openWall(activity, 0);
        postPhoto(activity, server, Color.RED, "Lin", "Mine");
        // The negative button closes the dialog still open after the post, before the wall is
        // refreshed.
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        int pictureId = wallPage(server, 1, appToken()).get(0).getAsJsonObject().get("pictureId").getAsInt();
        pullToRefresh(TestApp.currentFragment(activity).getView(), R.id.wall_swiperefresh);
        waitForRows(activity, 1);
        // The type word of a wall picture fills in both error messages below.
        String picture = activity.getString(R.string.brivorio_wall_image_type);

        // deleted meanwhile from another session of the same user
        postJson(server, "/picture/" + pictureId + "/delete", appToken(), "{}");
        // The row still shows the picture the server has just deleted, so the delete from the
        // screen targets an id that no longer exists.
        row(activity, 0).findViewById(R.id.wall_list_right_panel_delete).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        TestApp.waitUntil(() -> activity.getString(R.string.delete_error_no_id, picture).equals(WallTestSupport.showingMessage()));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The refused delete leaves the row in place.
        waitForRows(activity, 1);

        // the edit screen of a post of another user
        int others = postAsOtherUser(server, "Need help", "Wen", "Theirs");
        // The Gson object from the server is turned into an org.json object through its text,
        // since WallPicture is built from org.json.
        WallPicture theirs = new WallPicture(new JSONObject(picture(server, others, appToken()).toString()));
        // Opening the post form with an existing picture makes the post button send an edit of
        // that picture.
        activity.showWallPostPhotoFragment(theirs);
        TestApp.waitUntil(() -> TestApp.currentFragment(activity) instanceof WallPostPhotoFragment);
        View form = TestApp.currentFragment(activity).getView();
        form.findViewById(R.id.wall_post_photo_post_button).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        TestApp.waitUntil(() -> activity.getString(R.string.edit_error_wrong_user, picture).equals(WallTestSupport.showingMessage()));
        // The refusal leaves the other user's first comment as it was.
        assertEquals("Theirs", picture(server, others, OTHER_USER).getAsJsonArray("comments").get(0)
                .getAsJsonObject().get("comment").getAsString());
    }

    /** A picture kept in a Bundle (saved state, fragment arguments) comes back the same. */
    @Test
    public void pictureSurvivesABundle() throws Exception {
        // Two comments are given: the uploader's question (8) and the accepted answer (9).
        JSONObject json = new JSONObject("{\"pictureId\":5,\"url\":\"http://127.0.0.1/images/5.jpg\",\"tag\":\"Need help\","
                + "\"accepted_answer\":9,\"created\":\"2024-01-02T03:04:05.000Z\",\"liked\":true,\"likes\":2,"
                + "\"userName\":\"Lin\",\"userId\":1,\"fromUser\":true,\"comments\":["
                + "{\"commentId\":8,\"comment\":\"What is it?\",\"fromUploader\":true,\"created\":\"2024-01-02T03:04:05.000Z\","
                + "\"liked\":false,\"likes\":0,\"userName\":\"Lin\",\"userId\":1},"
                + "{\"commentId\":9,\"comment\":\"A dragon\",\"fromUploader\":false,\"created\":\"2024-01-02T03:05:05.000Z\","
                + "\"liked\":false,\"likes\":1,\"userName\":\"Wen\",\"userId\":2}]}");
        WallPicture original = new WallPicture(json);
        // The uploader's first comment is kept apart as the first comment, so only the answer
        // stays in the list.
        assertEquals("What is it?", original.getFirstComment());
        assertEquals(1, original.comments.size());

        Bundle bundle = original.toBundle();
        WallPicture restored = new WallPicture(bundle);
        assertEquals(5, restored.id);
        assertEquals("http://127.0.0.1/images/5.jpg", restored.imageUrl);
        assertEquals("Need help", restored.tag);
        assertEquals(9, restored.acceptedAnswerId);
        assertTrue(restored.fromUser && restored.liked);
        assertEquals(2, restored.likeCount);
        assertEquals("What is it?", restored.getFirstComment());
        assertEquals(1, restored.comments.size());
        assertEquals(9, restored.comments.get(0).commentId);
        assertEquals("A dragon", restored.comments.get(0).comment);
        // The JSON has no thumbnail field, and none appears out of the Bundle.
        assertNull(restored.thumbUrl);
    }

    /** A picture reloaded (e.g. after a comment) just as its image arrives keeps showing the image. */
    @Test
    public void pictureReloadedAsItsImageArrives() throws Exception {
        postAsOtherUser(server, "Need help", "Wen", "What is it?");
        MainActivity activity = TestApp.start();
        openWall(activity, 1);
        row(activity, 0).performClick();
        TestApp.waitUntil(() -> TestApp.currentFragment(activity) instanceof WallPictureFragment);
        WallPictureFragment fragment = (WallPictureFragment) TestApp.currentFragment(activity);
        View page = fragment.getView();
        NetworkImageViewWithCallBack image = (NetworkImageViewWithCallBack) page.findViewById(R.id.wall_picture_imageview);
        // one message at a time, until the image is set and its done callback is queued
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The image has one minute to arrive before the test fails.
        long end = System.currentTimeMillis() + 60000;
        while (image.getBitmap() == null) {
            assertTrue("the image arrives", System.currentTimeMillis() < end);
            // With nothing scheduled, the image is still on its way from another thread, so the
            // test sleeps briefly instead of spinning.
            if (looper.getNextScheduledTaskTime().isZero()) Thread.sleep(10);
            else looper.runOneTask();
        }
        // The reload comes in between the bitmap being set and its callback, which is the case
        // under test.
        fragment.onPicture(fragment.picture);
        // Idling now runs the queued callback after the reload, and the image must still show with
        // the thumbnail hidden.
        TestApp.idle();
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.wall_picture_thumbnail).getVisibility());
    }

    /** A news list that cannot be loaded ends the pull-to-refresh spinner. */
    @Test
    public void failedNewsRefreshEndsTheSpinner() {
        MainActivity activity = TestApp.start();
        // The news address is pointed at a path the stub server does not serve, so the load fails;
        // commit writes it before the news screen reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("news_base_url", server.baseUrl() + "/gone").commit();
        activity.showNewsFragment();
        TestApp.waitUntil(() -> TestApp.currentFragment(activity) instanceof NewsFragment);
        View page = TestApp.currentFragment(activity).getView();
        pullToRefresh(page, R.id.swiperefresh);
        SwipeRefreshLayout swiper = (SwipeRefreshLayout) page.findViewById(R.id.swiperefresh);
        TestApp.waitUntil(() -> !swiper.isRefreshing());
    }

    /** The share screen shows the upload under way from the confirmation on, and the check once posted. */
    @Test
    public void shareScreenShowsTheUploadFromTheConfirmation() throws Exception {
        TestApp.start();
        // Until the app's API points at the stub server, the upload would go elsewhere.
        TestApp.waitUntil(() -> WallApi.baseUrl.equals(server.baseUrl()));
        Context app = RuntimeEnvironment.getApplication();
        // The share screen posts the picture found in this private file, a red JPEG here.
        try (FileOutputStream out = app.openFileOutput("wall_share.jpg", Context.MODE_PRIVATE)) {
            out.write(jpeg(Color.RED));
        }
        WallShareActivity share = Robolectric.buildActivity(WallShareActivity.class).setup().get();
        TestApp.idle();
        View form = share.findViewById(R.id.wall_post_photo_post_button).getRootView();
        type(form, R.id.wall_post_photo_comment, "Mine");
        form.findViewById(R.id.wall_post_photo_post_button).performClick();
        // the upload's background task waits until the screen has been looked at
        List<Runnable> background = new ArrayList<>();
        // Holding the background work in a list freezes the upload right after the confirmation,
        // so the screen's in-progress state can be checked.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, form.findViewById(R.id.wall_post_photo_post_button).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.wall_share_progress).getVisibility());

        // Restoring the executor before running the held tasks lets later background work run as
        // usual.
        ShadowPausedAsyncTask.overrideExecutor(null);
        background.forEach(Runnable::run);
        // The screen finishes itself once the picture is on the server, and only then is the check
        // shown.
        TestApp.waitUntil(() -> server.wall.pictureCount() == 1 && share.isFinishing());
        assertEquals(View.GONE, form.findViewById(R.id.wall_share_progress).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.wall_share_check).getVisibility());
    }

    /** A tint button declared without a colour list shows its image untinted. */
    @Test
    public void tintButtonWithoutColourList() {
        // The attribute set is empty, so the button has no colour list.
        TintImageButton button = new TintImageButton(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        // Selecting changes the drawable state, which is when a tint would be applied.
        button.setSelected(true);
        assertNull(button.getColorFilter());
    }

    /** Reading a cached image closes its file. */
    @Test
    public void cachedImageReadsCloseTheirFiles() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ImageStorage.writeImage(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "wall_picture.png");
        // Listing /proc/self/fd counts the open file descriptors of the test process, as Linux
        // shows them.
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            ImageStorage.readImage(app, "wall_picture.png");
        }
        int after = new File("/proc/self/fd").list().length;
        // With 100 reads, a file left open each time would add about 100 descriptors, well past
        // the allowance of 50 for unrelated files.
        assertTrue(before + " open files before, " + after + " after", after < before + 50);
    }

    /** The memory cache of the wall's images takes an eighth of the heap. */
    @Test
    public void imageCacheFitsInTheHeap() {
        // The size is in kilobytes: a 256 MB heap gives 262144 KB, and an eighth of that is 32768.
        assertEquals((int) (Runtime.getRuntime().maxMemory() / 1024 / 8), new BitmapLruCache().maxSize());
    }
}
