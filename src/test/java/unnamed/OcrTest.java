/*
 * Runs the app's OCR screens end to end under Robolectric. A picture or camera frame with Chinese
 * text is drawn with Java's 2D graphics so that it lands inside the reading cursor, then fed in
 * through the picture chooser or the shadow camera's preview callback. The tests wait until the
 * detection renderer holds a complete recognised line, then check boxes, the dictionary popup,
 * buttons and sharing. showSurface calls the renderer's GL creation and size callbacks by hand,
 * and each step that posts work is followed by TestApp.idle or TestApp.waitUntil. Helpers at the
 * end read views as text and write pictures as files or NV21 frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brivorio.auxiliaryActivities.IntentChooserActivity;
import com.brivorio.auxiliaryActivities.WallShareActivity;
import com.brivorio.auxiliaryActivities.ZoomableImageActivity;
import com.brivorio.hanyou.MainActivity;
import com.brivorio.hanyou.TestApp;
import com.brivorio.popups.TranslationListView;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The OCR jobs from the app's start: a picture opened through the image chooser (O1), a camera
 * frame on the camera screen (O2) and the full-screen picture (O3); then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrTest {
    /**
     * Font used to print the test text; if it is missing at this path, Font.createFonts throws and
     * the test fails before any screen code runs.
     */
    private static final String FONT = "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc";

    @Test
    public void pictureFromTheChooserIsBoxedRecognisedAndLookedUp() throws Exception {
        MainActivity activity = TestApp.start();
        OcrFragment fragment = openPicture(activity, "你好中国");
        DetectionRenderer scene = fragment.getAnalyser();

        // One box per printed character: four characters, four visible boxes.
        assertEquals(4, scene.boxData.visibleItems.size());
        assertEquals("你好中国", scene.currentLine.getText());
        // With no tap yet, the lookup starts at the first character, so the word made of the first
        // two characters is listed.
        assertTrue(popupEntries(activity).contains("你好"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.to_analyser_button).getVisibility());
        List<String> labels = characterLabels(fragment);
        assertTrue(labels.toString(), labels.containsAll(Arrays.asList("你", "好", "中", "国")));

        // Shared to the wall: the picture goes to the share screen.
        activity.findViewById(R.id.wall_share_button_ocr).performClick();
        assertEquals(WallShareActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The picture is written to wall_share.jpg in the app's files directory, and a non-empty
        // file shows it was saved before the share screen started.
        assertTrue(activity.getFileStreamPath("wall_share.jpg").length() > 0);
    }

    @Test
    public void pictureWordsAreLookedUpByTapAndArrowsAndTheTextIsCopied() throws Exception {
        MainActivity activity = TestApp.start();
        OcrFragment fragment = openPicture(activity, "你好中国");
        DetectionRenderer scene = fragment.getAnalyser();
        View surface = activity.findViewById(R.id.gl_surface_view);

        // A tap on the third box looks up the word that starts there.
        tap(surface, scene, 2);
        // Index 2 is the third character, so the looked-up word starts there and the word made of
        // the first two must be gone from the popup.
        assertEquals(2, scene.startCharacter);
        assertTrue(popupEntries(activity).contains("中国"));
        assertFalse(popupEntries(activity).contains("你好"));

        // The arrow goes back to the word before it.
        View arrows = activity.findViewById(R.id.upper_arrows).getVisibility() == View.VISIBLE
                ? activity.findViewById(R.id.upper_arrows) : activity.findViewById(R.id.lower_arrows);
        // The arrows bar is shown either above or below the cursor, and the button is taken from
        // whichever one is visible.
        arrows.findViewById(R.id.previous_word_button).performClick();
        TestApp.idle();
        // Going back from character 2 lands on 0, the start of the two-character word before it,
        // not on 1.
        assertEquals(0, scene.startCharacter);
        assertTrue(popupEntries(activity).contains("你好"));

        // Copy puts the recognised text on the clipboard.
        activity.findViewById(R.id.to_analyser_button).performClick();
        // The menu is not clicked through its view: its own listener is called with the copy item,
        // as a tap on that entry would do.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.copy_menu_entry));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        assertEquals("你好中国", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Manual mode lists each character's candidates, the recognised one first.
        activity.findViewById(R.id.manual_button_ocr).performClick();
        TestApp.idle();
        // In manual mode the button's label changes from the manual text to the translate text,
        // the pair the last test also checks.
        assertEquals(activity.getString(R.string.translate), ((TextView) activity.findViewById(R.id.manual_button_ocr)).getText().toString());
        // First child of the first column: the candidate list for the first character, which must
        // begin with the recognised one.
        TextView candidates = (TextView) fragment.verticalViews.get(0).getChildAt(0);
        assertTrue(candidates.getText().toString().startsWith("你"));
    }

    @Test
    public void theVerticalButtonTurnsTheCursorToAColumn() throws Exception {
        MainActivity activity = TestApp.start();
        OcrFragment fragment = openPicture(activity, "你好中国");
        DetectionRenderer scene = fragment.getAnalyser();
        // An aspect above 1 means a cursor wider than it is tall, which is the starting horizontal
        // reading.
        assertTrue(scene.coordinates.getCursorAspect() > 1);

        // A click on the button with the horizontal id switches to vertical reading, as the two
        // asserts below show.
        activity.findViewById(R.id.horizontal_button).performClick();
        TestApp.idle();

        assertTrue(scene.vertical);
        assertTrue(scene.coordinates.getCursorAspect() < 1);
    }

    @Test
    public void zoomingOutKeepsTheCursorOnThePicture() throws Exception {
        MainActivity activity = TestApp.start();
        OcrFragment fragment = openPicture(activity, "你好中国");
        DetectionRenderer scene = fragment.getAnalyser();
        ScaledOrientation c = scene.coordinates;

        // Pinched in at the top edge, then out at the bottom edge: the picture shrinks away below the cursor.
        scene.scale(4f, c.getWidth() / 2f, 0);
        // The two zooms cancel in size (4 × 0.25 = 1) but pivot at the top and then the bottom
        // edge, so the picture ends up shifted.
        scene.scale(0.25f, c.getWidth() / 2f, c.getHeight());

        // The check is that the cursor's and the text's vertical ranges still overlap; the
        // coordinates' own text is the failure message.
        assertTrue(c.toString(), c.getCursorTop() < c.getTextBottom() && c.getCursorBottom() > c.getTextY());
    }

    @Test
    public void manualModeTurnsOffWithNoCharactersInTheCursor() throws Exception {
        MainActivity activity = TestApp.start();
        OcrFragment fragment = openPicture(activity, "你好中国");
        DetectionRenderer scene = fragment.getAnalyser();
        TextView manual = activity.findViewById(R.id.manual_button_ocr);

        // The cursor is dragged down onto the empty part of the picture.
        ScaledOrientation c = scene.coordinates;
        // The finger goes down at the cursor's centre in pixels, so the drag moves the cursor
        // itself.
        drag(activity.findViewById(R.id.gl_surface_view), c.toPixelX((c.getCursorLeft() + c.getCursorRight()) / 2),
                c.toPixelY((c.getCursorTop() + c.getCursorBottom()) / 2), c.getHeight() / 2f);
        // Detection runs again after the move; waiting until it has finished with no visible boxes
        // makes sure the cursor really holds nothing before manual mode is tried.
        TestApp.waitUntil(() -> scene.boxData.visibleItems == null && scene.detectTask.getStatus() == AsyncTask.Status.FINISHED);

        // On, off and on again.
        manual.performClick();
        // Each click flips the label between translate (manual on) and manual (off); the third
        // click shows it can come back on after being turned off with nothing in the cursor.
        assertEquals(activity.getString(R.string.translate), manual.getText().toString());
        manual.performClick();
        assertEquals(activity.getString(R.string.manual), manual.getText().toString());
        manual.performClick();
        assertEquals(activity.getString(R.string.translate), manual.getText().toString());
    }

    /** Drags a finger down by dy from (x, y). */
    private static void drag(View surface, int x, int y, float dy) {
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of dy/10 each, 20 ms apart, with the finger lifted at 220 ms, so the surface
        // sees a drag and not a tap.
        for (int i = 1; i <= 10; i++) {
            surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, x, y + dy, 0));
        TestApp.idle();
    }

    /**
     * Opens the gallery from the drawer (starting the trial the premium check offers), picks a
     * printed picture of the text through the chooser and waits until it is recognised.
     */
    private static OcrFragment openPicture(MainActivity activity, String text) throws Exception {
        View container = activity.findViewById(R.id.fragment_container);
        // The picture has the container's size and scale 1, so the text lands inside the cursor as
        // this screen lays it out.
        File picture = picture(text, container.getWidth(), container.getHeight(), 1f);

        // Behind the premium check: the gallery first offers the trial, which the user starts.
        activity.findViewById(R.id.drawer_gallery_button).performClick();
        TestApp.idle();
        Dialog trial = ShadowDialog.getLatestDialog();
        trial.findViewById(R.id.start_trial_start).performClick();
        // Only this second click, made while the trial runs, goes on to the chooser.
        activity.findViewById(R.id.drawer_gallery_button).performClick();
        TestApp.idle();

        // The chooser: files, then the gallery app answers with the picture.
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(IntentChooserActivity.class.getName(), chooser.intent.getComponent().getClassName());
        // The chooser is built as a real activity so its file option can be clicked; its result
        // code is then handed back to the main activity with no data.
        Activity chooserActivity = Robolectric.buildActivity(IntentChooserActivity.class, chooser.intent).setup().get();
        chooserActivity.findViewById(R.id.intent_chooser_file).performClick();
        shadow.receiveResult(chooser.intent, shadowOf(chooserActivity).getResultCode(), null);
        TestApp.idle();
        // The file option makes the app ask for content; answering with RESULT_OK and a shared URI
        // of the picture opens the OCR screen.
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(TestApp.shareFile(picture)));
        TestApp.waitUntil(() -> TestApp.currentFragment(activity) instanceof OcrFragment);

        OcrFragment fragment = (OcrFragment) TestApp.currentFragment(activity);
        // The GL callbacks are run by hand before waiting; a complete recognised line and a
        // visible scroller mark the end of detection.
        DetectionRenderer scene = showSurface(fragment);
        TestApp.waitUntil(() -> scene.currentLine != null && scene.currentLine.complete
                && activity.findViewById(R.id.ocr_scroller).getVisibility() == View.VISIBLE);
        return fragment;
    }

    /** Taps the middle of a character box on the surface. */
    private static void tap(View surface, DetectionRenderer scene, int index) {
        // The x is the midpoint of the pixel positions of text X plus getZoom() and text X plus
        // getRotation(); the y likewise uses text Y with getHeight() and getWidth().
        ZoomState box = scene.boxData.visibleItems.get(index);
        ScaledOrientation c = scene.coordinates;
        float x = (c.toPixelX(c.getTextX() + box.getZoom()) + c.toPixelX(c.getTextX() + box.getRotation())) / 2f;
        float y = (c.toPixelY(c.getTextY() + box.getHeight()) + c.toPixelY(c.getTextY() + box.getWidth())) / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a tap and not a drag.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.idle();
    }

    @Test
    public void cameraFrameIsBoxedRecognisedAndLookedUp() throws Exception {
        MainActivity activity = startWithCamera();
        CameraFragment fragment = openCamera(activity);
        DetectionRenderer scene = fragment.getAnalyser();
        showFrame(activity, scene, "你好中国");

        // The camera path must give the same four boxes and the same text as the picture path.
        assertEquals(4, scene.boxData.visibleItems.size());
        assertEquals("你好中国", scene.currentLine.getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ocr_scroller).getVisibility());
        assertTrue(popupEntries(activity).contains("你好"));

        // Shared to the wall: the frame as shown goes to the share screen and is posted.
        activity.findViewById(R.id.wall_share_button_ocr).performClick();
        // The saved JPEG's width by height must equal the camera's preview size.
        Camera.Size size = CameraPreview.camera.getParameters().getPreviewSize();
        BufferedImage shared = ImageIO.read(activity.getFileStreamPath("wall_share.jpg"));
        assertEquals(size.width + "x" + size.height, shared.getWidth() + "x" + shared.getHeight());
        // The shared picture is then posted to the test wall server with a user name and the
        // recognised text as its message.
        WallTestSupport.postShared(activity, WallTestServer.get(), "Lin", "你好中国");
    }

    @Test
    public void cameraFreezesPlaysTogglesLiveDetectionAndReportsCameraErrors() throws Exception {
        MainActivity activity = startWithCamera();
        CameraFragment fragment = openCamera(activity);
        // This presenter is passed below where a DetectionRenderer is expected, so it is that type
        // and serves as the scene.
        CameraPreviewPresenter scene = fragment.cameraController;
        TextView freeze = activity.findViewById(R.id.freeze);
        TextView live = activity.findViewById(R.id.live_detection_button);
        assertEquals(activity.getString(R.string.pause), freeze.getText().toString());
        // The live button's label starts with one marker character while live detection is on and
        // with another while it is off.
        assertTrue(live.getText().toString().startsWith("\u25CF"));

        // Live detection off: frames clear the result and start no detection.
        live.performClick();
        assertTrue(live.getText().toString().startsWith("\u2573"));
        showFrameOnce(activity, scene, "你好中国");
        assertNull(scene.detectTask);
        assertNull(scene.boxData.visibleItems);
        // Live detection is turned back on so that the freeze below starts from the normal state.
        live.performClick();

        // Freeze: reading mode with the frame kept, saved in the data fragment; play goes live again.
        freeze.performClick();
        TestApp.idle();
        assertTrue(scene.isReadingMode());
        assertEquals(activity.getString(R.string.play), freeze.getText().toString());
        // Freezing is kept in the data fragment: preferredSettings is true and the current mode is
        // stored; playing sets preferredSettings back to false.
        assertTrue(fragment.getDataFragment().preferredSettings);
        assertNotNull(fragment.getDataFragment().currentMode);
        freeze.performClick();
        TestApp.idle();
        assertFalse(scene.isReadingMode());
        assertEquals(activity.getString(R.string.pause), freeze.getText().toString());
        assertFalse(fragment.getDataFragment().preferredSettings);

        // A camera that cannot be opened: the dialog offers quit, contact and retry.
        scene.showCameraError();
        TestApp.idle();
        // Up to five dialogs are dismissed, stopping at the first whose text holds the camera-open
        // error; the asserts then require that dialog to be showing and to offer retry and quit.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The hints shown on the way are closed first; the error dialog waits behind them.
        for (int i = 0; i < 5 && !texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.camera_open_exception)); i++) {
            dialog.dismiss();
            TestApp.idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.camera_exception_retry)));
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.camera_exception_quit)));
    }

    @Test
    public void frozenCameraReopensInAnotherScreenOrientation() throws Exception {
        MainActivity activity = startWithCamera();
        openCamera(activity);
        activity.findViewById(R.id.freeze).performClick();
        TestApp.idle();

        // Away to the dictionary, the screen turned with auto-rotate off, and back to the frozen camera.
        activity.findViewById(R.id.drawer_dictionary_button).performClick();
        TestApp.waitUntil(() -> !(TestApp.currentFragment(activity) instanceof CameraFragment));
        // The display turns while the camera screen is not shown, so the frozen camera screen must
        // be built again for the new rotation.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        activity.findViewById(R.id.drawer_camera_button).performClick();
        TestApp.waitUntil(() -> TestApp.currentFragment(activity) instanceof CameraFragment);

        // A surface view in the new fragment's view shows that the camera screen was rebuilt.
        assertNotNull(TestApp.currentFragment(activity).getView().findViewById(R.id.gl_surface_view));
    }

    /**
     * Starts the app with a purchase the billing stand-in records for this test (the premium
     * check), the camera permission granted and a back camera.
     */
    private static MainActivity startWithCamera() {
        Application app = RuntimeEnvironment.getApplication();
        // Recorded before TestApp.start, so the purchase is present from the app's first check on.
        BillingService.recordPurchase(app, Products.PREMIUM.productId);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Camera id 0, back-facing, with sensor orientation 0; the shadow camera reports it to the
        // app.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 0;
        ShadowCamera.addCameraInfo(0, info);
        return TestApp.start();
    }

    /** Opens the camera from the drawer. */
    private static CameraFragment openCamera(MainActivity activity) {
        activity.findViewById(R.id.drawer_camera_button).performClick();
        TestApp.waitUntil(() -> TestApp.currentFragment(activity) instanceof CameraFragment);
        CameraFragment fragment = (CameraFragment) TestApp.currentFragment(activity);
        showSurface(fragment);
        // The window has the focus, as on the device once the screen is shown.
        activity.onWindowFocusChanged(true);
        TestApp.idle();
        return fragment;
    }

    /** Feeds preview frames of the printed text until a line is recognised. */
    private static void showFrame(Activity activity, DetectionRenderer scene, String text) throws Exception {
        byte[] frame = frame(activity, text);
        // Each try delivers the same frame again and lets queued work run; the wait stops once a
        // complete line exists, so it does not matter how many frames detection needs.
        TestApp.waitUntil(() -> {
            shadowOf(CameraPreview.camera).invokePreviewCallback(frame);
            TestApp.idle();
            return scene.currentLine != null && scene.currentLine.complete;
        });
    }

    /**
     * Delivers a single frame, for checks that expect no detection to follow.
     */
    private static void showFrameOnce(Activity activity, DetectionRenderer scene, String text) throws Exception {
        shadowOf(CameraPreview.camera).invokePreviewCallback(frame(activity, text));
        TestApp.idle();
    }

    /** The preview frame: the printed text as the camera sees it, scaled to the preview height. */
    private static byte[] frame(Activity activity, String text) throws Exception {
        // The frame has the preview's width and height, and the scale maps the cursor from the
        // surface's pixel height to the preview's: a 480-high preview on a 960-high surface gives
        // 0.5.
        Camera.Size size = CameraPreview.camera.getParameters().getPreviewSize();
        float scale = (float) size.height / activity.findViewById(R.id.gl_surface_view).getHeight();
        return nv21(picture(text, size.width, size.height, scale));
    }

    @Test
    public void wallPictureIsShownFullScreen() throws Exception {
        MainActivity activity = TestApp.start();
        // A single solid colour, so the pixel read back at the centre must be that colour.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        // The zoomable screen is started below with no extras, so it must find this picture
        // through the stored file.
        ImageStorage.writeImage(activity, picture, "wall_picture.png");

        ZoomableImageActivity zoomable = Robolectric.buildActivity(ZoomableImageActivity.class,
                new Intent(activity, ZoomableImageActivity.class)).setup().get();

        SubsamplingScaleImageView view = zoomable.findViewById(R.id.zoomable_image);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        assertEquals(200, shown.getHeight());
        // (150, 100) is the middle of the 300 by 200 picture; isFinishing being false shows the
        // screen stayed open.
        assertEquals(0xFF3366CC, shown.getPixel(150, 100));
        assertFalse(zoomable.isFinishing());
    }

    /** Lets the GL surface report its creation and size, as the device's GL thread does. */
    private static DetectionRenderer showSurface(DetectionFragment fragment) {
        DetectionRenderer scene = fragment.getAnalyser();
        View surface = fragment.getView().findViewById(R.id.gl_surface_view);
        // Both GL arguments are null, and only the callbacks' effects on the renderer are used.
        scene.getRenderer().onSurfaceCreated(null, null);
        // The surface view's own laid-out size is passed, so the renderer's coordinates match the
        // view the tests touch.
        scene.getRenderer().onSurfaceChanged(null, surface.getWidth(), surface.getHeight());
        TestApp.idle();
        return scene;
    }

    /** The texts of the popup's dictionary entries. */
    private static String popupEntries(Activity activity) {
        TranslationListView list = activity.findViewById(R.id.ocr_translationView);
        ListAdapter adapter = list.getAdapter();
        StringBuilder texts = new StringBuilder();
        // A missing adapter gives an empty string and not an exception.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // getView with no recycled view builds a fresh row for each entry; each row's texts
            // end with a newline.
            texts.append(texts(adapter.getView(i, null, list))).append('\n');
        }
        return texts.toString();
    }

    private static String texts(View view) {
        // A TextView gives its own text; a group gives its children's texts depth first, each
        // followed by a space; any other view gives an empty string.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts.append(texts(group.getChildAt(i))).append(' ');
        }
        return texts.toString();
    }

    /** The recognised characters shown next to their boxes. */
    private static List<String> characterLabels(OcrFragmentBase fragment) {
        List<String> labels = new ArrayList<>();
        for (TextView view : fragment.characterViews) {
            // Label views that are not visible are skipped.
            if (view.getVisibility() == View.VISIBLE) labels.add(view.getText().toString());
        }
        return labels;
    }

    /**
     * A picture of the given size with the text printed in the reading frame (the cursor), where
     * the frame is at the view's scale times the given scale.
     */
    private static File picture(String text, int width, int height, float scale) throws Exception {
        CursorDimensions cursor = new CursorDimensions(RuntimeEnvironment.getApplication().getResources());
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        // With a cursor size of 100 at offset (20, 40) and scale 1, the font is 60, the text
        // starts at x 35 and its baseline is at y 115, which is 15 in from the cursor's left and
        // 75 below its top.
        float size = cursor.cursorSize * 0.6f * scale;
        g.setFont(Font.createFonts(new File(FONT))[0].deriveFont(size));
        float x = (cursor.cursorOffsetX + cursor.cursorSize * 0.15f) * scale;
        float baseline = (cursor.cursorOffsetY + cursor.cursorSize * 0.75f) * scale;
        g.drawString(text, x, baseline);
        g.dispose();
        // Written as a PNG temporary file, which the chooser path shares by URI and nv21 reads
        // back.
        File file = File.createTempFile("ocr", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The picture as an NV21 preview frame: luma, then interleaved V/U at half resolution. */
    private static byte[] nv21(File png) throws Exception {
        BufferedImage image = ImageIO.read(png);
        int width = image.getWidth(), height = image.getHeight();
        // NV21 takes one luma byte per pixel and half as many again for chroma: 640 × 480 gives
        // 460,800 bytes, of which the first 307,200 are luma.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, gr = (rgb >> 8) & 0xff, b = rgb & 0xff;
                // Luma is the rounded weighted sum 0.299 R + 0.587 G + 0.114 B.
                frame[y * width + x] = (byte) Math.round(0.299 * r + 0.587 * gr + 0.114 * b);
            }
        }
        // Every chroma byte is 128, the neutral value, so the frame carries brightness only and no
        // colour.
        for (int i = width * height; i < frame.length; i++) frame[i] = (byte) 128;
        return frame;
    }
}
