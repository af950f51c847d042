package com.brivorio.hanyou;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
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
import org.robolectric.shadows.ShadowDialog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.ReplacementServer;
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
 * loaded, prints the texts of the visible screen and writes a picture of it (its views' frames,
 * colours and texts) as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user has granted what the app asks for in its manifest.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The servers the app talks to are the replacement server on this machine (127.0.0.1).
        ReplacementServer server = WallTestServer.pointApp();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.download_endpoint_preference), server.baseUrl()).commit();

        Intent intent = buildIntent();
        Activity activity = startResolved(app, intent);
        // Follows the screens the app opens on top of each other, as the system would.
        for (int hop = 0; hop < 5; hop++) {
            settle(activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("[started outside the app] " + next);
                break;
            }
            activity = startActivity(next);
        }
        settle(activity);

        System.out.println("=== " + activity.getClass().getName() + " ===");
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("--- dialog ---");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            System.out.println(text);
        }

        File png = new File(System.getProperty("screenshot", "target/screen.png"));
        writeScreenshot(root, dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null, png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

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
            uri = TestApp.shareFile(new File(file).getAbsoluteFile());
            if (type == null) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(file)).toString());
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }
        if (text != null && type == null) {
            type = "text/plain";
        }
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
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** "VIEW" stands for android.intent.action.VIEW. */
    private static String expand(String action) {
        return action.contains(".") ? action : "android.intent.action." + action;
    }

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
        if (activity instanceof MainActivity && !activity.isFinishing()) {
            try {
                TestApp.waitUntil(() -> TestApp.isLoaded(activity) || ShadowDialog.getLatestDialog() != null);
            } catch (AssertionError e) {
                System.out.println("[not loaded] " + e.getMessage());
            }
        }
        TestApp.idle();
    }

    private static boolean isVisible(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!isVisible(view)) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String kind = view instanceof EditText ? "[field] " : view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : view instanceof Button ? "[button] " : "";
            if (text != null && text.length() > 0) {
                texts.add(kind + text);
            } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
                texts.add(kind + "(" + ((EditText) view).getHint() + ")");
            }
        } else if (view instanceof WebView) {
            WebView web = (WebView) view;
            texts.add("[web] " + (web.getUrl() != null ? web.getUrl() : shadowOf(web).getLastLoadData() != null
                    ? shadowOf(web).getLastLoadData().data : ""));
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            texts.add("[image] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static void writeScreenshot(View root, View dialog, File png) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setFont(cjkFont());
        paint(root, g);
        if (dialog != null) {
            g.setColor(new Color(0, 0, 0, 96));
            g.fillRect(0, 0, width, height);
            int[] location = new int[2];
            dialog.getLocationOnScreen(location);
            g.setColor(Color.WHITE);
            g.fillRect(location[0], location[1], dialog.getWidth(), dialog.getHeight());
            paint(dialog, g);
        }
        g.dispose();
        png.getAbsoluteFile().getParentFile().mkdirs();
        ImageIO.write(image, "png", png);
    }

    private static Font cjkFont() {
        File wqy = new File("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc");
        try {
            if (wqy.exists()) {
                return Font.createFont(Font.TRUETYPE_FONT, wqy).deriveFont(12f);
            }
        } catch (Exception ignored) {
        }
        return new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    }

    private static void paint(View view, Graphics2D g) {
        if (!isVisible(view)) {
            return;
        }
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable && ((ColorDrawable) background).getAlpha() > 0) {
            g.setColor(new Color(((ColorDrawable) background).getColor(), true));
            g.fillRect(r.left, r.top, r.width(), r.height());
        }
        if (view instanceof Button || view instanceof ImageView || view instanceof EditText || view.isClickable()) {
            g.setColor(view.isSelected() ? new Color(0x1976D2) : new Color(0xB0B0B0));
            g.setStroke(new BasicStroke(view.isSelected() ? 2f : 1f));
            g.drawRect(r.left, r.top, Math.max(0, r.width() - 1), Math.max(0, r.height() - 1));
        }
        if (view instanceof ImageView && view.getContentDescription() != null) {
            g.setColor(new Color(0x606060));
            g.drawString(view.getContentDescription().toString(), r.left + 4, r.top + r.height() / 2 + 4);
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            boolean hint = (text == null || text.length() == 0) && ((TextView) view).getHint() != null;
            if (hint) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                g.setColor(hint ? new Color(0x909090) : new Color(((TextView) view).getCurrentTextColor(), false));
                g.setFont(g.getFont().deriveFont(Math.max(8f, Math.min(((TextView) view).getTextSize(), 32f))));
                int lineHeight = g.getFontMetrics().getHeight();
                int y = r.top + view.getPaddingTop() + g.getFontMetrics().getAscent();
                for (String line : text.toString().split("\n")) {
                    if (y > r.bottom) {
                        break;
                    }
                    g.drawString(line, r.left + view.getPaddingLeft(), y);
                    y += lineHeight;
                }
            }
        } else if (view instanceof WebView) {
            g.setColor(new Color(0x606060));
            g.drawRect(r.left, r.top, Math.max(0, r.width() - 1), Math.max(0, r.height() - 1));
            String url = ((WebView) view).getUrl();
            g.drawString(url != null ? url : "(web content)", r.left + 4, r.top + 16);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                paint(group.getChildAt(i), g);
            }
        }
    }
}
