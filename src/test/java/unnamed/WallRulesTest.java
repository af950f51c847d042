package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import static unnamed.WallTestSupport.waitForRows;
import static unnamed.WallTestSupport.wallPage;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brivorio.hanyou.BackKeyShadow;
import com.brivorio.hanyou.MainActivity;
import com.brivorio.hanyou.TestApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;

import stubserver.ReplacementServer;

/**
 * Rules the wall jobs rest on: paging, the "edited" label, discarding an accepted answer, the
 * refusals of the server, and the picture kept in a Bundle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackKeyShadow.class)
public class WallRulesTest {
    private ReplacementServer server;

    @Before
    public void setUp() {
        server = emptyServer();
    }

    /** An empty page ends the paging: later rows near the end ask for nothing more. */
    @Test
    public void pagingStopsAtTheFirstEmptyPage() {
        for (int i = 0; i < 52; i++) {
            postAsOtherUser(server, "Need help", "Wen", "Picture " + i);
        }
        MainActivity activity = TestApp.start();
        WallFragment wall = openWall(activity, 50);
        assertTrue(wall.adapter.hasMore);

        row(activity, 49);
        waitForRows(activity, 52);
        row(activity, 51);
        TestApp.waitUntil(() -> !wall.adapter.hasMore && !wall.adapter.loading);
        row(activity, 51);
        assertFalse(wall.adapter.loading);
        assertEquals(52, wall.adapter.getCount());
    }

    /** The "edited" line shows the time of the last edit, and only for edited pictures. */
    @Test
    public void editedLabelOnlyForEditedPictures() {
        postAsOtherUser(server, "Need help", "Wen", "Not edited");
        int edited = postAsOtherUser(server, "Need help", "Wen", "Before");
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
        int pictureId = wallPage(server, 1, appToken()).get(0).getAsJsonObject().get("pictureId").getAsInt();
        int commentId = postJson(server, "/picture/" + pictureId + "/comments", OTHER_USER,
                "{\"comment\":\"It says dragon\"}").get("commentId").getAsInt();
        postJson(server, "/accept_answer", appToken(), "{\"postId\":" + pictureId + ",\"commentId\":" + commentId + "}");
        pullToRefresh(TestApp.currentFragment(activity).getView(), R.id.wall_swiperefresh);
        waitForRows(activity, 1);
        TestApp.waitUntil(() -> "Help?".equals(text(row(activity, 0), R.id.wall_list_first_comment)));
        row(activity, 0).performClick();
        TestApp.waitUntil(() -> TestApp.currentFragment(activity) instanceof WallPictureFragment);
        View page = TestApp.currentFragment(activity).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.wall_picture_accepted_answer_container).getVisibility());
        View answer = ((ViewGroup) page.findViewById(R.id.wall_picture_answers_container)).getChildAt(0);
        assertEquals(activity.getString(R.string.discard_answer), text(answer, R.id.accept_button_text));

        answer.findViewById(R.id.accept_button_container).performClick();
        TestApp.waitUntil(() -> picture(server, pictureId, appToken()).get("accepted_answer").getAsInt() == -1);
        TestApp.waitUntil(() -> page.findViewById(R.id.wall_picture_accepted_answer_container).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.accept_answer), text(answer, R.id.accept_button_text));
    }

    /** Deleting a post that is gone already, or editing one of another user, is refused with its own message. */
    @Test
    public void refusalsOfTheServerAreShown() throws Exception {
        MainActivity activity = TestApp.start();
        openWall(activity, 0);
        postPhoto(activity, server, Color.RED, "Lin", "Mine");
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        int pictureId = wallPage(server, 1, appToken()).get(0).getAsJsonObject().get("pictureId").getAsInt();
        pullToRefresh(TestApp.currentFragment(activity).getView(), R.id.wall_swiperefresh);
        waitForRows(activity, 1);
        String picture = activity.getString(R.string.brivorio_wall_image_type);

        // deleted meanwhile from another session of the same user
        postJson(server, "/picture/" + pictureId + "/delete", appToken(), "{}");
        row(activity, 0).findViewById(R.id.wall_list_right_panel_delete).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        TestApp.waitUntil(() -> activity.getString(R.string.delete_error_no_id, picture).equals(WallTestSupport.showingMessage()));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForRows(activity, 1);

        // the edit screen of a post of another user
        int others = postAsOtherUser(server, "Need help", "Wen", "Theirs");
        WallPicture theirs = new WallPicture(new JSONObject(picture(server, others, appToken()).toString()));
        activity.showDetailFragment(theirs);
        TestApp.waitUntil(() -> TestApp.currentFragment(activity) instanceof WallPostPhotoFragment);
        View form = TestApp.currentFragment(activity).getView();
        form.findViewById(R.id.wall_post_photo_post_button).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        TestApp.waitUntil(() -> activity.getString(R.string.edit_error_wrong_user, picture).equals(WallTestSupport.showingMessage()));
        assertEquals("Theirs", picture(server, others, OTHER_USER).getAsJsonArray("comments").get(0)
                .getAsJsonObject().get("comment").getAsString());
    }

    /** A picture kept in a Bundle (saved state, fragment arguments) comes back the same. */
    @Test
    public void pictureSurvivesABundle() throws Exception {
        JSONObject json = new JSONObject("{\"pictureId\":5,\"url\":\"http://127.0.0.1/images/5.jpg\",\"tag\":\"Need help\","
                + "\"accepted_answer\":9,\"created\":\"2024-01-02T03:04:05.000Z\",\"liked\":true,\"likes\":2,"
                + "\"userName\":\"Lin\",\"userId\":1,\"fromUser\":true,\"comments\":["
                + "{\"commentId\":8,\"comment\":\"What is it?\",\"fromUploader\":true,\"created\":\"2024-01-02T03:04:05.000Z\","
                + "\"liked\":false,\"likes\":0,\"userName\":\"Lin\",\"userId\":1},"
                + "{\"commentId\":9,\"comment\":\"A dragon\",\"fromUploader\":false,\"created\":\"2024-01-02T03:05:05.000Z\","
                + "\"liked\":false,\"likes\":1,\"userName\":\"Wen\",\"userId\":2}]}");
        WallPicture original = new WallPicture(json);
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
        assertNull(restored.thumbUrl);
    }

    /** The memory cache of the wall's images takes an eighth of the heap. */
    @Test
    public void imageCacheFitsInTheHeap() {
        assertEquals((int) (Runtime.getRuntime().maxMemory() / 1024 / 8), new BitmapLruCache().maxSize());
    }
}
