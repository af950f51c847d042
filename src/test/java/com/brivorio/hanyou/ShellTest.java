/*
 * Robolectric tests that drive the app shell from its launch. Each test first prepares its own
 * state: permissions, default preferences, billing records or files in the cache dir. It then
 * starts MainActivity through TestApp, with or without an intent, and acts on it by clicking
 * views, feeding activity or permission results, or pressing back. The checks look at the current
 * fragment, the latest AlertDialog, stored preferences, or the next intent the activity started.
 * BackKeyShadow makes a super call to onBackPressed pop fragments before finishing, so back key
 * steps behave as on a device.
 */
package com.brivorio.hanyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorio.activities.BrowserActivity;
import com.brivorio.activities.Brivorio_main;
import com.brivorio.activities.IntentAnalyserActivity;
import com.brivorio.auxiliaryActivities.BrivorioInfo;
import com.brivorio.auxiliaryActivities.DatabasesActivity;
import com.brivorio.auxiliaryActivities.IntentChooserActivity;
import com.brivorio.auxiliaryActivities.PreferenceActivity;
import com.brivorio.auxiliaryActivities.PrivacyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import unnamed.AnalyserFragment;
import unnamed.BillingService;
import unnamed.CameraFragment;
import unnamed.NewsFragment;
import unnamed.WallFragment;
import unnamed.DrawFragment;
import unnamed.InAppPurchaseFragment;
import unnamed.OcrFragment;
import unnamed.SearchFragment;
import unnamed.SettingsFragment;
import unnamed.WordListPickerFragment;

/**
 * The app shell's jobs (S1-S14), each from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackKeyShadow.class)
public class ShellTest {

    /**
     * The same Application the started activities run in, so preferences and files written through
     * it are the ones the activity reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Setting keys such as the default screen, image chooser and hint flags are read from here, so
     * tests seed and check them through this.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Fails the test unless some AlertDialog was created and is still showing. Tests call this
     * right after the step that should raise the dialog.
     */
    private static AlertDialog latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog is shown", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String dialogMessage() {
        // String.valueOf turns a null message into a string, so a missing message fails the
        // equality check instead of throwing.
        return String.valueOf(shadowOf(latestDialog()).getMessage());
    }

    /**
     * Looks the view up in the activity's whole hierarchy, so drawer buttons can be clicked while
     * the drawer is closed.
     */
    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        press(view);
    }

    private static void press(View view) {
        // performClick returns true only when a click listener ran, so an unwired view fails here.
        // TestApp.idle follows so that callers assert after the click's posted work.
        assertTrue(view.performClick());
        TestApp.idle();
    }

    /** Lets the drawer slide: the frames the host draws move it on as the clock runs. */
    private static void slide(DrawerLayout drawer) {
        // 60 frames of 16 ms add up to 960 ms of main looper time. Each frame calls computeScroll
        // before the clock moves, so the drawer's scroller advances as it would when drawn.
        for (int frame = 0; frame < 60; frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private Uri imageUri() throws Exception {
        // The same cache file is rewritten on each call, so a test that calls this twice gets
        // fresh content both times.
        File file = new File(app.getCacheDir(), "picture.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 does not change the output. The result is a
            // real 40x30 image that decoding accepts.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return TestApp.shareFile(file);
    }

    /** Trial started long ago: no longer premium, and no trial left to offer. */
    private void expireTrial() {
        // Sets trial_time back 30 days (30*24*3600*1000 = 2,592,000,000 ms). commit writes
        // synchronously, so the value is stored before TestApp.start reads it. The purchase test
        // checks that this is past the trial: isPremium is false.
        app.getSharedPreferences("billing_prefs", Context.MODE_PRIVATE).edit()
                .putLong("trial_time", System.currentTimeMillis() - 30L * 24 * 3600 * 1000).commit();
    }

    // S1
    @Test
    public void startLoadsDatabasesAndShowsDictionaryWithDrawer() {
        MainActivity main = TestApp.start();

        // A plain start with no intent and no default screen setting must land on the dictionary.
        assertTrue(TestApp.currentFragment(main) instanceof SearchFragment);
        assertNotNull(main.findViewById(R.id.drawer_layout));
        assertEquals("Hanyou", ((TextView) main.findViewById(R.id.drawer_title)).getText().toString());
        // The database file must exist in the app's database dir once start returns.
        assertTrue(app.getDatabasePath("cedict.db").exists());
        assertTrue(main.findViewById(R.id.to_dictionary).isSelected());
    }

    // S2
    @Test
    public void launchIntentsPickTheirScreen() throws Exception {
        // from_translate: the dictionary, with the databases screen opened over it
        MainActivity main = TestApp.start(new Intent().putExtra("from_translate", 1));
        // The from_translate extra keeps the dictionary as the screen and also starts
        // DatabasesActivity as a plain start, not for a result.
        assertTrue(TestApp.currentFragment(main) instanceof SearchFragment);
        assertEquals(DatabasesActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wordListFileOpensWordLists() throws Exception {
        File list = new File(app.getCacheDir(), "mine.ymwlist");
        // An empty file is enough. The same empty content named notes.txt is refused below, so the
        // routing rests on the name, not the content.
        new FileOutputStream(list).close();
        MainActivity main = TestApp.start(new Intent(Intent.ACTION_VIEW, TestApp.shareFile(list)));
        assertTrue(TestApp.currentFragment(main) instanceof WordListPickerFragment);
    }

    @Test
    public void otherFileIsRefusedWithMessage() throws Exception {
        File text = new File(app.getCacheDir(), "notes.txt");
        new FileOutputStream(text).close();
        MainActivity main = TestApp.start(new Intent(Intent.ACTION_VIEW, TestApp.shareFile(text)));
        assertTrue(TestApp.currentFragment(main) instanceof SearchFragment);
        assertEquals(app.getString(R.string.wrong_file_message), dialogMessage());
    }

    @Test
    public void imageIntentNeedsPremium() throws Exception {
        // The storage permission is granted up front so the start gets past the request that S14
        // covers. The refusal then comes only from the missing purchase.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = TestApp.start(new Intent(Intent.ACTION_VIEW).setDataAndType(imageUri(), "image/png"));
        assertTrue(TestApp.currentFragment(main) instanceof SearchFragment);
        assertEquals(app.getString(R.string.opened_gallery_without_inapp_message), dialogMessage());
    }

    @Test
    public void sharedImageOpensPictureScreenWhenPurchased() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A recorded remove_ads_permanent purchase makes the app premium, as
        // recordedPurchaseShowsCheckAndUnlocks checks.
        BillingService.recordPurchase(app, "remove_ads_permanent");
        MainActivity main = TestApp.start(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, imageUri()));
        assertTrue(TestApp.currentFragment(main) instanceof OcrFragment);
        // A non-empty cache file shows the shared image was copied before the picture screen
        // opened.
        assertTrue(Brivorio_main.getCacheFile().length() > 0);
    }

    @Test
    public void sharedFileThatIsNoImageIsRefused() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        BillingService.recordPurchase(app, "remove_ads_permanent");
        // The name and the MIME type both claim PNG, so the refusal must come from the bytes not
        // decoding as an image.
        File text = new File(app.getCacheDir(), "notes.png");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        MainActivity main = TestApp.start(new Intent(Intent.ACTION_VIEW).setDataAndType(TestApp.shareFile(text), "image/png"));
        assertEquals(app.getString(R.string.not_an_image_message), dialogMessage());
        assertTrue(TestApp.currentFragment(main) instanceof SearchFragment);
    }

    @Test
    public void defaultScreenSetting() {
        // The setting is stored as a string. "1" selects the drawing screen, while "2" below asks
        // for the camera.
        prefs().edit().putString(app.getString(R.string.default_screen_preference), "1").commit();
        assertTrue(TestApp.currentFragment(TestApp.start()) instanceof DrawFragment);
    }

    @Test
    public void cameraAsDefaultScreenFallsBackToDictionaryWithoutPremium() {
        prefs().edit().putString(app.getString(R.string.default_screen_preference), "2").commit();
        // Without premium the camera default is not honoured, and the start falls back to the
        // dictionary.
        assertTrue(TestApp.currentFragment(TestApp.start()) instanceof SearchFragment);
    }

    // S3
    @Test
    public void drawerSwitchesScreensAndBackKeyClosesDrawerPopsAndAsks() {
        MainActivity main = TestApp.start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);

        click(main, R.id.drawer_button);
        slide(drawer);
        // The drawer is open, so the next back press must close it rather than pop or leave.
        assertTrue(drawer.isDrawerOpen(3));
        main.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(3));

        click(main, R.id.drawer_wordlist_button);
        assertTrue(TestApp.currentFragment(main) instanceof WordListPickerFragment);
        // The word list screen was pushed on the back stack, so back pops it and returns to the
        // dictionary.
        main.onBackPressed();
        TestApp.idle();
        assertTrue(TestApp.currentFragment(main) instanceof SearchFragment);

        // With only the dictionary left, back asks to close instead of finishing. The activity
        // finishes only after the positive button.
        main.onBackPressed();
        TestApp.idle();
        assertEquals(app.getString(R.string.close_app_message, "Hanyou"), dialogMessage());
        press(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(main.isFinishing());
    }

    @Test
    public void everyDrawerScreenOpens() {
        // The camera permission and the trial are set up front, so neither a permission request
        // nor the trial popup stops any screen from opening.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = TestApp.start();
        main.startTrial();
        int[] buttons = {R.id.drawer_analyser_button, R.id.drawer_draw_button, R.id.drawer_wall_button,
                R.id.drawer_wordlist_button, R.id.drawer_purchase_button, R.id.drawer_news_list_button,
                R.id.drawer_camera_button, R.id.drawer_dictionary_button};
        Class<?>[] screens = {AnalyserFragment.class, DrawFragment.class, WallFragment.class,
                WordListPickerFragment.class, InAppPurchaseFragment.class, NewsFragment.class,
                CameraFragment.class, SearchFragment.class};
        // The buttons and screens arrays pair by index. The dictionary comes last and checks a
        // switch back from the camera, while the purchase screen sits in the middle.
        for (int i = 0; i < buttons.length; i++) {
            click(main, buttons[i]);
            assertEquals(screens[i], TestApp.currentFragment(main).getClass());
        }
        click(main, R.id.databases_button);
        ShadowActivity.IntentForResult databases = shadowOf(main).getNextStartedActivityForResult();
        // The databases screen is started for a result with request code 11. Building it from that
        // intent checks that it sets up with what the shell sent.
        assertEquals(11, databases.requestCode);
        Robolectric.buildActivity(DatabasesActivity.class, databases.intent).setup();
    }

    // S4
    @Test
    public void imageChooserGalleryPickOpensPictureScreen() throws Exception {
        MainActivity main = TestApp.start();
        // The trial makes the app premium, so to_gallery opens the chooser instead of an upgrade
        // popup.
        main.startTrial();
        click(main, R.id.to_gallery);

        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(IntentChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // A chooser result code of 1 makes the shell start a gallery pick with ACTION_GET_CONTENT.
        shadowOf(main).receiveResult(chooser, 1, null);
        TestApp.idle();

        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // RESULT_OK with the image uri as data must open the picture screen.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(imageUri()));
        TestApp.idle();
        assertTrue(TestApp.currentFragment(main) instanceof OcrFragment);
    }

    @Test
    public void chooserRemembersChoice() {
        // The chooser is built on its own, with no caller. The result code and the stored
        // preference are read straight from it.
        IntentChooserActivity chooser = Robolectric.buildActivity(IntentChooserActivity.class).setup().get();
        ((CheckBox) chooser.findViewById(R.id.intent_chooser_checkbox)).setChecked(true);
        chooser.findViewById(R.id.intent_chooser_camera).performClick();
        assertEquals(2, shadowOf(chooser).getResultCode());
        assertTrue(chooser.isFinishing());
        // After "remember" is checked, a camera pick stores "0", together with result code 2.
        assertEquals("0", prefs().getString(app.getString(R.string.image_chooser_preference), null));
    }

    @Test
    public void cameraCaptureWritesThroughFileProvider() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM),
                "Camera").mkdirs();
        // This seeds the "0" that chooserRemembersChoice stores, so to_gallery skips the chooser
        // and starts the capture intent directly.
        prefs().edit().putString(app.getString(R.string.image_chooser_preference), "0").commit();
        MainActivity main = TestApp.start();
        main.startTrial();
        click(main, R.id.to_gallery);

        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture output is a content uri under the app's provider authority, not a file uri.
        assertEquals("content", output.getScheme());
        assertEquals("com.brivorio.hanyou.provider", output.getAuthority());
    }

    // S5
    @Test
    public void trialPopupStartsTrialAndUnlocks() {
        MainActivity main = TestApp.start();
        // A fresh start has no purchase and an unused trial, so the camera button shows the trial
        // popup.
        assertFalse(main.isPremium());
        click(main, R.id.to_camera);

        AlertDialog popup = latestDialog();
        // The start button dismisses the popup and unlocks premium at once. isTrialUnused turning
        // false keeps the trial from being offered twice.
        popup.findViewById(R.id.start_trial_start).performClick();
        assertFalse(popup.isShowing());
        assertTrue(main.isPremium());
        assertFalse(main.isTrialUnused());
    }

    @Test
    public void afterTrialUpgradePopupLeadsToPurchasesScreenAndIconsLock() {
        expireTrial();
        // The offered price is what the buy buttons show, composed as "Buy ($2.99)" on both the
        // popup and the purchase screen.
        BillingService.offerProduct(app, "remove_ads_permanent", "$2.99");
        MainActivity main = TestApp.start();
        assertFalse(main.isPremium());
        // Without premium the camera icon is built from the locked drawable, which the shadow
        // reports by resource id.
        assertEquals(R.drawable.ic_camera_locked,
                shadowOf(((ImageView) main.findViewById(R.id.to_camera)).getDrawable()).getCreatedFromResId());

        click(main, R.id.to_gallery);
        AlertDialog popup = latestDialog();
        assertEquals("Buy ($2.99)", ((Button) popup.findViewById(R.id.in_app_popup_buy_button)).getText().toString());
        popup.findViewById(R.id.in_app_popup_fragment_button).performClick();
        TestApp.idle();

        assertTrue(TestApp.currentFragment(main) instanceof InAppPurchaseFragment);
        assertEquals("Buy ($2.99)", ((Button) main.findViewById(R.id.in_app_buy_button)).getText().toString());
        // The trial is used up, so the purchase screen hides its try button.
        assertEquals(View.GONE, main.findViewById(R.id.in_app_try_button).getVisibility());
        // buying needs the store: nothing is purchased
        click(main, R.id.in_app_buy_button);
        assertFalse(main.isPremium());
    }

    @Test
    public void recordedPurchaseShowsCheckAndUnlocks() {
        BillingService.recordPurchase(app, "remove_ads_permanent");
        MainActivity main = TestApp.start();
        assertTrue(main.isPremium());
        click(main, R.id.drawer_purchase_button);
        // Once purchased, the screen shows the check and hides the whole button container.
        assertEquals(View.VISIBLE, main.findViewById(R.id.in_app_check).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.in_app_button_container).getVisibility());
    }

    // S6
    @Test
    public void ratePopupEveryFifthStartUntilNever() {
        // With 4 opens already recorded, this start is the fifth, and the test expects the rate
        // popup from it.
        prefs().edit().putInt(app.getString(R.string.application_open_count), 4).commit();
        MainActivity main = TestApp.start();
        assertEquals("Enjoying this app?", String.valueOf(shadowOf(latestDialog()).getTitle()));
        assertEquals(app.getString(R.string.rate_popup_message, "Hanyou"), dialogMessage());
        press(latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        // The default passed here is true, so reading false proves that the negative button wrote
        // the flag.
        assertFalse(prefs().getBoolean(app.getString(R.string.show_rate_popup), true));
        assertNotNull(main);
    }

    // S7
    @Test
    public void settingsAreReadBack() {
        MainActivity main = TestApp.start();
        click(main, R.id.settings);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PreferenceActivity.class.getName(), intent.getComponent().getClassName());

        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        assertTrue(fragment instanceof SettingsFragment);
        // The preference is changed inside the settings screen before the result goes back to
        // main.
        CheckBoxPreference keyboard = (CheckBoxPreference) fragment
                .findPreference(app.getString(R.string.show_keyboad_preference_key));
        keyboard.setChecked(true);

        // Main reads the setting back only when the result arrives, so this must follow
        // setChecked. The static showKeyboard flag shows what was read.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(Brivorio_main.showKeyboard);
    }

    // S8
    @Test
    public void infoScreenShowsContentAndContacts() {
        MainActivity main = TestApp.start();
        click(main, R.id.info);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        BrivorioInfo info = Robolectric.buildActivity(BrivorioInfo.class, intent).setup().get();

        WebView content = info.findViewById(R.id.information_content);
        // The info text is loaded as data into the WebView, so the check looks for the string
        // resource inside the last loaded data.
        assertTrue(shadowOf(content).getLastLoadData().data.contains(app.getString(R.string.info_content)));
        assertEquals("Hanyou 2.2", ((TextView) info.findViewById(R.id.copyright)).getText().toString());
        info.findViewById(R.id.contact_us).performClick();
        Intent mail = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
    }

    // S9
    @Test
    public void privacyScreenShowsBundledPage() throws Exception {
        MainActivity main = TestApp.start();
        click(main, R.id.privacy);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        WebView content = privacy.findViewById(R.id.information_content);
        assertEquals("file:///android_asset/privacy-android.html", content.getUrl());
        // open throws if the asset is missing, so this proves the page the WebView points at is
        // bundled.
        app.getAssets().open("privacy-android.html").close();
    }

    // S10
    @Test
    public void browserLoadsSearchesInjectsScriptAndGivesRuby() throws Exception {
        MainActivity main = TestApp.start();
        click(main, R.id.drawer_browser_button);
        Intent intent = shadowOf(main).getNextStartedActivity();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        WebView web = browser.findViewById(R.id.browser_view);
        assertEquals("https://www.google.com", web.getUrl());

        ((TextView) browser.findViewById(R.id.browser_url)).setText("你好");
        browser.findViewById(R.id.browser_search).performClick();
        // The search box text goes into the q parameter, percent-encoded as UTF-8.
        assertEquals("https://www.google.com/search?q=%E4%BD%A0%E5%A5%BD", web.getUrl());
        // an address without a scheme
        ((TextView) browser.findViewById(R.id.browser_url)).setText("example.org/page");
        browser.findViewById(R.id.browser_search).performClick();
        assertEquals("http://example.org/page", web.getUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Calling the client's commit callback by hand makes the browser run its script, which
        // calls into JSInterface.getRuby.
        client.onPageCommitVisible(web, web.getUrl());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("JSInterface.getRuby"));

        Object bridge = shadowOf(web).getJavascriptInterface("JSInterface");
        // The bridge's class is not visible from here, so getRuby is found and called by
        // reflection. setAccessible lets the call through even if that class is not public.
        Method getRuby = bridge.getClass().getMethod("getRuby", String.class);
        getRuby.setAccessible(true);
        String ruby = (String) getRuby.invoke(bridge, "你好");
        // The ruby markup for the Chinese text must open with a ruby element and include rt
        // annotations.
        assertTrue(ruby, ruby.startsWith("<ruby>"));
        assertTrue(ruby, ruby.contains("<rt>"));
    }

    // S11
    @Test
    public void sharedTextGoesToTranslateScreenAndUrlToBrowser() {
        IntentAnalyserActivity text = Robolectric.buildActivity(IntentAnalyserActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "学生")).setup().get();
        Intent translate = shadowOf(text).getNextStartedActivity();
        // Shared plain text goes on to the translate screen unchanged in EXTRA_TEXT, and the
        // analyser finishes itself.
        assertEquals(HanyouTranslateActivity.class.getName(), translate.getComponent().getClassName());
        assertEquals("学生", translate.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(text.isFinishing());

        IntentAnalyserActivity url = Robolectric.buildActivity(IntentAnalyserActivity.class,
                new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "http://127.0.0.1/page"))
                .setup().get();
        Intent browser = shadowOf(url).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // Selected text that is an address goes to the browser as the intent's data.
        assertEquals("http://127.0.0.1/page", browser.getDataString());

        // styled text, shared or selected (a read-only selection only adds a flag), and an address without a scheme
        IntentAnalyserActivity styled = Robolectric.buildActivity(IntentAnalyserActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                        new SpannableString("学生"))).setup().get();
        // Styled CharSequence extras arrive as plain strings. The read-only flag on a selection
        // does not change where the text goes.
        assertEquals("学生", shadowOf(styled).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        IntentAnalyserActivity selected = Robolectric.buildActivity(IntentAnalyserActivity.class,
                new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, new SpannableString("学生"))
                        .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)).setup().get();
        assertEquals("学生", shadowOf(selected).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        IntentAnalyserActivity domain = Robolectric.buildActivity(IntentAnalyserActivity.class,
                new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "example.org/page"))
                .setup().get();
        assertEquals("http://example.org/page", shadowOf(domain).getNextStartedActivity().getDataString());

        IntentAnalyserActivity other = Robolectric.buildActivity(IntentAnalyserActivity.class,
                new Intent(Intent.ACTION_VIEW)).setup().get();
        // An intent with neither text nor data still falls through to the translate screen.
        assertEquals(HanyouTranslateActivity.class.getName(),
                shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }

    // S12
    @Test
    public void feedbackOpensMailToContactAddress() {
        MainActivity main = TestApp.start();
        click(main, R.id.feedback);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Feedback starts a chooser wrapping the ACTION_SEND mail, so the mail is read from the
        // chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(app.getString(R.string.contact_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hanyou 2.2", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // S13
    @Test
    public void hintIsShownOnceAndRemembered() {
        MainActivity main = TestApp.start();
        click(main, R.id.drawer_draw_button);
        assertTrue(TestApp.currentFragment(main) instanceof DrawFragment);
        assertEquals(app.getString(R.string.hint_drawing), dialogMessage());
        // The hint flag is stored while the dialog is still showing, before any button is pressed.
        assertTrue(prefs().getBoolean("drawing_hint", false));
        press(latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        TestApp.idle();

        click(main, R.id.drawer_dictionary_button);
        click(main, R.id.drawer_draw_button);
        // Coming back to the drawing screen shows the next hint instead of repeating the first.
        assertEquals(app.getString(R.string.hint_vertical_button), dialogMessage());
    }

    // S14
    @Test
    public void imageIntentAsksStoragePermissionAndDenialFallsBack() throws Exception {
        // Here launch is used instead of start, and no permission is granted, so the image intent
        // must first ask for storage access.
        MainActivity main = TestApp.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(imageUri(), "image/png")).get();
        // The request is recorded at some later point, so the test polls for it instead of
        // asserting right after launch.
        TestApp.waitUntil(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestCode);
        // No screen is chosen while the permission answer is pending.
        assertNull(TestApp.currentFragment(main));

        // Feeding a denial under request code 4 makes the shell fall back to the dictionary and
        // explain that the permission is needed.
        main.onRequestPermissionsResult(4, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        TestApp.idle();
        assertTrue(TestApp.currentFragment(main) instanceof SearchFragment);
        assertEquals(app.getString(R.string.need_permission_message, "Hanyou"), dialogMessage());
    }

    @Test
    public void cameraPermissionRequestedBeforeCameraScreen() {
        MainActivity main = TestApp.start();
        main.startTrial();
        click(main, R.id.to_camera);
        // The camera permission was not granted, so the click requests it with code 1 and stays on
        // the dictionary until it is answered.
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        assertTrue(TestApp.currentFragment(main) instanceof SearchFragment);
    }
}
