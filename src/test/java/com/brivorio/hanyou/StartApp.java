/*
 * Runs the app once under Robolectric so a person can look at the result; nothing is asserted.
 * start() builds an intent from system properties in buildIntent, gives it a component in
 * startResolved and creates that activity. It then loops: settle idles the main looper (waiting
 * for MainActivity's load), and each activity the current one started inside this package is
 * created in turn, up to five hops. The last activity's decor view and any showing dialog are
 * walked by collectTexts to print their visible texts, and writeScreenshot draws both into one
 * PNG. Permissions and the server redirect are set before the first activity is created, so its
 * start already sees them.
 */
package com.brivorio.hanyou;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.WallTestServer;

/**
 * The app's start under Robolectric, the host (not part of the test suite: run it by name).
 * <pre>
 * mvn -B -o test -Dtest=StartApp [-Dintent.action=ACTION] [-Dintent.type=MIME] [-Dintent.text=TEXT]
 *     [-Dintent.file=PATH] [-Dscreenshot=target/screen.png]
 * </pre>
 * Points the app's servers at the replacement server (stubs/server, on 127.0.0.1), creates
 * HanyouApplication and the activity the intent resolves to (the launcher's MainActivity without an
 * intent), grants the permissions of the manifest, follows the activities it starts, idles the main looper until the screen has
 * loaded, prints the texts of the visible screen and writes a screenshot of it as a PNG (Robolectric's
 * native graphics draws the views).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The only test method, and it has no assertions, so it fails only on an exception, such as an
     * unknown activity class in startActivity or a failed screenshot write.
     */
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user has granted what the app asks for in its manifest.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The servers the app talks to are the replacement server on this machine (127.0.0.1).
        WallTestServer.pointApp();

        // With no intent properties this is the launcher intent for MainActivity; otherwise it is
        // an action, type and data intent built from the properties.
        Intent intent = buildIntent();
        // startResolved fills in a component when the intent names none.
        Activity activity = startResolved(app, intent);
        // Follows the screens the app opens on top of each other, as the system would.
        for (int hop = 0; hop < 5; hop++) {
            // Each round idles first, so that activity starts made during create or load have been
            // recorded before the next one is read.
            settle(activity);
            // getNextStartedActivity takes the recorded intent off the queue, so each started
            // activity is followed once; null means the screen stayed where it was.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            // An intent with no component, or one naming another package, is printed and not
            // created, because startActivity loads the activity class by name from this classpath.
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("[started outside the app] " + next);
                break;
            }
            // The new activity becomes the one printed; the previous one is neither finished nor
            // destroyed here.
            activity = startActivity(next);
        }
        // Needed when the loop ends after its fifth hop, because that hop's new activity has not
        // been settled yet; after a break it only idles once more.
        settle(activity);

        System.out.println("=== " + activity.getClass().getName() + " ===");
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        // Only the latest dialog is looked at, so an earlier dialog still open beneath it is not
        // printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("--- dialog ---");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            System.out.println(text);
        }

        // The path comes from the screenshot property; a relative path is taken from the working
        // directory.
        File png = new File(System.getProperty("screenshot", "target/screen.png"));
        // The dialog's decor is passed only while the dialog is showing, so a dismissed dialog is
        // neither listed nor drawn.
        writeScreenshot(root, dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null, png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * The action is the given one (expanded), else VIEW when a file is given, else SEND. Example:
     * -Dintent.file=a.pdf alone gives VIEW, with a content Uri of a copy as data and the type
     * looked up from the extension pdf; -Dintent.text=hi alone gives SEND with type text/plain and
     * hi in both EXTRA_TEXT and EXTRA_PROCESS_TEXT.
     */
    private static Intent buildIntent() {
        String action = System.getProperty("intent.action");
        String type = System.getProperty("intent.type");
        String text = System.getProperty("intent.text");
        String file = System.getProperty("intent.file");
        if (action == null && type == null && text == null && file == null) {
            return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName("com.brivorio.hanyou", MainActivity.class.getName());
        }
        Intent intent = new Intent(action != null ? expand(action) : file != null ? Intent.ACTION_VIEW : Intent.ACTION_SEND);
        Uri uri = null;
        if (file != null) {
            // The file is copied into the app's cache and offered through its FileProvider, so the
            // app receives a content Uri, as it would from another app.
            uri = TestApp.shareFile(new File(file).getAbsoluteFile());
            if (type == null) {
                // Uri.fromFile escapes the path so that getFileExtensionFromUrl can find the
                // extension; if the map knows no type for it, type stays null.
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(file)).toString());
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }
        if (text != null && type == null) {
            type = "text/plain";
        }
        // SEND carries a file as EXTRA_STREAM with a separate type, while other actions carry it
        // as data. setDataAndType is used because Intent.setType clears the data and setData
        // clears the type.
        if (uri != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(type);
        } else if (uri != null) {
            intent.setDataAndType(uri, type);
        } else if (type != null) {
            intent.setType(type);
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_PROCESS_TEXT, text);
        }
        // The system treats every implicit activity start as carrying CATEGORY_DEFAULT, and this
        // matches that behaviour.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** "VIEW" stands for android.intent.action.VIEW. */
    private static String expand(String action) {
        // Any name that contains a dot is taken as complete, so a custom action must be given in
        // full, while a short name like SEND becomes android.intent.action.SEND.
        return action.contains(".") ? action : "android.intent.action." + action;
    }

    /**
     * When nothing resolves, MainActivity is the fallback. The component's package is always this
     * app's package, even when resolveActivity returned an activity name from another package.
     */
    private static Activity startResolved(Application app, Intent intent) {
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            String name = info != null && info.activityInfo != null ? info.activityInfo.name : MainActivity.class.getName();
            intent.setComponent(new ComponentName(app.getPackageName(), name));
        }
        return startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    private static Activity startActivity(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            System.out.println("[start] " + intent);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles until MainActivity has loaded (or a few rounds for the other screens). */
    private static void settle(Activity activity) {
        // Only MainActivity has a load to wait for, and a finishing one is skipped. A shown dialog
        // also ends the wait, so a start that stops at a dialog is printed instead of running into
        // the timeout.
        if (activity instanceof MainActivity && !activity.isFinishing()) {
            try {
                TestApp.waitUntil(() -> TestApp.isLoaded(activity) || ShadowDialog.getLatestDialog() != null);
            } catch (AssertionError e) {
                // A timeout is printed instead of failing, so the half-loaded screen is still
                // listed and captured.
                System.out.println("[not loaded] " + e.getMessage());
            }
        }
        // Extra idle rounds pick up work posted after the condition held; for other activities
        // they are the only wait.
        TestApp.idle();
    }

    private static boolean isVisible(View view) {
        // isShown requires this view and all its ancestors to be VISIBLE and attached.
        // getGlobalVisibleRect adds that some part is on screen. A view scrolled out of sight or
        // of zero size is therefore skipped, along with all of its children.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!isVisible(view)) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Labels each kind: an EditText as [field], a CompoundButton as [x] or [ ] by its
            // checked state, and other Buttons as [button]. CompoundButton is tested before Button
            // because it extends Button.
            String kind = view instanceof EditText ? "[field] " : view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : view instanceof Button ? "[button] " : "";
            if (text != null && text.length() > 0) {
                texts.add(kind + text);
            } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
                texts.add(kind + "(" + ((EditText) view).getHint() + ")");
            }
        } else if (view instanceof WebView) {
            WebView web = (WebView) view;
            // A WebView prints its URL, else the data last passed to loadData as recorded by
            // Robolectric, else only the label.
            texts.add("[web] " + (web.getUrl() != null ? web.getUrl() : shadowOf(web).getLastLoadData() != null
                    ? shadowOf(web).getLastLoadData().data : ""));
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            texts.add("[image] " + view.getContentDescription());
        }
        // Children are walked after the view's own entry, in child index order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static void writeScreenshot(View root, View dialog, File png) throws Exception {
        // The bitmap has the root's size but at least 1x1, because createBitmap rejects a zero
        // width or height, as before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            // Dims the activity beneath before the dialog is drawn on top.
            canvas.drawColor(0x60000000);
            int[] location = new int[2];
            dialog.getLocationOnScreen(location);
            // The dialog's decor draws at its own origin, so the canvas is first moved to the
            // dialog's position on screen.
            canvas.translate(location[0], location[1]);
            dialog.draw(canvas);
        }
        // The absolute file is used because a bare relative name like screen.png has no parent
        // folder.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
