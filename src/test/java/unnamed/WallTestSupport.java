/*
 * Test helpers for the wall and news tests: they reset the app's shared HTTP clients and empty the
 * replacement server, build JPEG photos and multipart uploads so that a second user can post
 * straight to the server, and drive the app's screens through Robolectric. Every direct server
 * call goes through request(), which sends the user's token header and parses the JSON answer. UI
 * steps call TestApp.waitUntil and TestApp.idle between clicks and checks so that work queued on
 * the main looper runs first. The dialog helpers read only the most recently created AlertDialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.brivorio.auxiliaryActivities.WallShareActivity;
import com.brivorio.hanyou.MainActivity;
import com.brivorio.hanyou.TestApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import stubserver.ReplacementServer;

/**
 * What the wall and news tests share: the replacement server, another user who posts to it
 * directly, and the steps a user takes in the app.
 */
final class WallTestSupport {
    /**
     * Sent as the token header by postAsOtherUser, so its uploads carry a token other than
     * appToken().
     */
    static final String OTHER_USER = "token-of-another-user";

    private WallTestSupport() {
    }

    /**
     * The replacement server, emptied, and new HTTP clients for the app: the clients are
     * process-wide singletons, and messages they posted to the main looper in an earlier test
     * (e.g. the image loader's batched answers) were dropped when that test ended.
     */
    static ReplacementServer emptyServer() {
        // The provider's private static instance is read by reflection; the old provider's queues
        // are stopped so that no request from a previous test answers into this one, and then the
        // instance is cleared.
        try {
            Field instance = HttpClientProvider.class.getDeclaredField("instance");
            instance.setAccessible(true);
            HttpClientProvider old = (HttpClientProvider) instance.get(null);
            if (old != null) {
                for (String client : new String[] {"plainClient", "secureClient"}) {
                    Field field = HttpClientProvider.class.getDeclaredField(client);
                    field.setAccessible(true);
                    RequestQueue queue = (RequestQueue) field.get(old);
                    // A null queue means that client was never created, so there is nothing to
                    // stop.
                    if (queue != null) queue.stop();
                }
            }
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test here instead of leaving stale clients
            // behind.
            throw new AssertionError(e);
        }
        ReplacementServer server = WallTestServer.get();
        // Only the stored wall and news data are cleared; the server and its URLs stay, so
        // preferences written by pointApp remain valid.
        server.wall.clear();
        server.news.clear();
        return server;
    }

    /** A small JPEG photo of one colour. */
    static byte[] jpeg(Color color) {
        // An RGB image without alpha, filled with one colour, which the JPEG writer can encode.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    static File jpegFile(Color color) {
        // The colour's RGB value goes into the name, so each colour gets its own file in the cache
        // dir; for example Color.RED gives getRGB() -65536 and the file "photo--65536.jpg", and
        // the same colour overwrites it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo-" + color.getRGB() + ".jpg");
        try (OutputStream out = new java.io.FileOutputStream(file)) {
            out.write(jpeg(color));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** Another user posts a photo from their own device; returns the new picture's id. */
    static int postAsOtherUser(ReplacementServer server, String tag, String userName, String message) {
        // The same boundary string is repeated in the Content-Type header of the request below.
        String boundary = "otherdevice";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            writePart(body, boundary, "tag", tag.getBytes(StandardCharsets.UTF_8), null);
            writePart(body, boundary, "userName", userName.getBytes(StandardCharsets.UTF_8), null);
            // A null message leaves out its part entirely rather than sending an empty field.
            if (message != null) writePart(body, boundary, "message", message.getBytes(StandardCharsets.UTF_8), null);
            writePart(body, boundary, "userfile", jpeg(Color.BLUE), "other.jpg");
            // The boundary followed by two dashes closes the body after the last part.
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        JsonObject answer = request(server, "POST", "/upload/", OTHER_USER,
                "multipart/form-data; boundary=" + boundary, body.toByteArray()).getAsJsonObject();
        // The upload answer must be a JSON object with an integer pictureId.
        return answer.get("pictureId").getAsInt();
    }

    private static void writePart(ByteArrayOutputStream out, String boundary, String name, byte[] value,
                                  String fileName) throws IOException {
        // For name "tag" without a file name this writes "--otherdevice", CRLF, the
        // Content-Disposition line with name="tag", a blank line, the value and a CRLF; a file
        // name adds filename="..." to the same header.
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (fileName != null ? "; filename=\"" + fileName + "\"" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(value);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /** A call to the replacement server as the given user (token header), parsed as JSON. */
    static com.google.gson.JsonElement request(ReplacementServer server, String method, String path, String token,
                                                String contentType, byte[] body) {
        try {
            // The path is appended to baseUrl as it is, so callers pass it with its leading slash.
            HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            connection.setRequestMethod(method);
            // A null token sends no token header.
            if (token != null) connection.setRequestProperty("token", token);
            // GETs pass a null body and content type; output is enabled only when there is a body
            // to write.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // Any status other than 200 fails the test before the body is read.
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                // The answer is returned as a generic JsonElement; callers turn it into an object
                // or an array.
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static JsonObject postJson(ReplacementServer server, String path, String token, String json) {
        return request(server, "POST", path, token, "application/json", json.getBytes(StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /** The picture as the given user sees it. */
    static JsonObject picture(ReplacementServer server, int id, String token) {
        return request(server, "GET", "/picture/" + id, token, null, null).getAsJsonObject();
    }

    static JsonArray wallPage(ReplacementServer server, int page, String token) {
        return request(server, "GET", "/pictures?page=" + page, token, null, null).getAsJsonArray();
    }

    /** The app's own user token. */
    static String appToken() {
        return WallApi.getWallToken(RuntimeEnvironment.getApplication());
    }

    /** Opens the wall from the drawer and waits for the given number of rows. */
    static WallFragment openWall(MainActivity activity, int rows) {
        // The fragment switch is queued, so the code waits until the wall fragment is current
        // before casting.
        activity.findViewById(R.id.drawer_wall_button).performClick();
        TestApp.waitUntil(() -> TestApp.currentFragment(activity) instanceof WallFragment);
        WallFragment wall = (WallFragment) TestApp.currentFragment(activity);
        // the first visit shows the wall's hint once
        TestApp.waitUntil(() -> activity.getString(R.string.hint_wall).equals(showingMessage()));
        // The negative button closes the hint so that the list is visible before the rows are
        // counted.
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        waitForRows(activity, rows);
        return wall;
    }

    static ListView wallList(Activity activity) {
        return (ListView) activity.findViewById(R.id.wall_listview);
    }

    static void waitForRows(Activity activity, int rows) {
        // Waits for exactly this count, not at least this many.
        TestApp.waitUntil(() -> wallList(activity).getAdapter().getCount() == rows);
    }

    /** The list row at a position, as the list would show it. */
    static View row(Activity activity, int position) {
        ListView list = wallList(activity);
        // Passing a null convertView builds a fresh row from the adapter, so positions that are
        // off screen can be read too.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Pulls to refresh: the layout hands the gesture to its listener. */
    static void pullToRefresh(View root, int swiperId) {
        SwipeRefreshLayout swiper = (SwipeRefreshLayout) root.findViewById(swiperId);
        try {
            // The private mListener field is read so the refresh can be triggered without a touch
            // gesture; setRefreshing(true) alone does not call the listener, so onRefresh is
            // called by hand after the spinner state is set.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            swiper.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swiper)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static AlertDialog latestDialog() {
        // Only the most recently created dialog is checked, and the test fails if it is missing or
        // already closed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog is shown", dialog);
        assertTrue("the dialog is showing", dialog.isShowing());
        return dialog;
    }

    /** The message of the dialog on screen, or null when none is showing. */
    static String showingMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null instead of failing, so it can be polled inside waitUntil until the dialog
        // appears.
        if (dialog == null || !dialog.isShowing()) return null;
        CharSequence message = shadowOf(dialog).getMessage();
        return message == null ? null : message.toString();
    }

    static String dialogMessage() {
        return shadowOf(latestDialog()).getMessage().toString();
    }

    /** Presses a button of the dialog on screen, waiting for it when it is still being queued. */
    static void pressDialogButton(int which) {
        // Idling first lets a dialog that is still queued be created; idling after runs the
        // click's effects.
        TestApp.idle();
        latestDialog().getButton(which).performClick();
        TestApp.idle();
    }

    /**
     * Posts a photo as the app's user, the way the wall's share button does it: the gallery pick,
     * the share screen with name and message, the confirmation, the upload, and back on the main
     * screen the "posted" dialog. Returns the share screen.
     */
    static WallShareActivity postPhoto(MainActivity activity, ReplacementServer server, Color color,
                                       String userName, String message) {
        // Stored before the click so the share button reads it; the assertion below then requires
        // an ACTION_GET_CONTENT pick.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.image_chooser_preference), "1").commit();
        activity.findViewById(R.id.wall_share_button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Answers the pick as if the user chose the JPEG file of the given colour, wrapped by
        // TestApp.shareFile.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(TestApp.shareFile(jpegFile(color))));
        TestApp.idle();
        return postShared(activity, server, userName, message);
    }

    /** The share screen the activity has started (request 13) posts its picture with name and message. */
    static WallShareActivity postShared(Activity activity, ReplacementServer server, String userName, String message) {
        // The count is taken before posting so the wait below detects exactly one new picture.
        int before = server.wall.pictureCount();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult share = shadow.getNextStartedActivityForResult();
        assertNotNull("the share screen is started", share);
        assertEquals(WallShareActivity.class.getName(), share.intent.getComponent().getClassName());
        // The share screen must have been started with request code 13.
        assertEquals(13, share.requestCode);

        // Robolectric only records started activities, so the share screen is built from the
        // recorded intent and taken through setup().
        WallShareActivity shareActivity = Robolectric.buildActivity(WallShareActivity.class, share.intent)
                .setup().get();
        TestApp.idle();
        // The form's root view is reached through the post button, then filled in with the name
        // and message.
        View form = shareActivity.findViewById(R.id.wall_post_photo_post_button).getRootView();
        type(form, R.id.wall_post_photo_user_name, userName);
        type(form, R.id.wall_post_photo_comment, message);
        form.findViewById(R.id.wall_post_photo_post_button).performClick();
        // The positive button confirms the post.
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The upload runs asynchronously, so the code waits until the server holds one more
        // picture and the share screen is finishing.
        TestApp.waitUntil(() -> server.wall.pictureCount() == before + 1 && shareActivity.isFinishing());
        assertEquals(WallShareActivity.sharedResultCode, shadowOf(shareActivity).getResultCode());

        // The result is handed back to the main activity by hand, because Robolectric does not
        // deliver it; idling then lets the main screen show its "posted" dialog.
        shadow.receiveResult(share.intent, shadowOf(shareActivity).getResultCode(), null);
        TestApp.idle();
        return shareActivity;
    }
}
