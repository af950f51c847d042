/*
 * Shared helpers that start MainActivity for tests and drive Robolectric's main looper. launch
 * clears static state (FileProvider's cache and the app's own statics via newProcess), points
 * storage and servers at test values, then runs setup; start adds a waitUntil on isLoaded. idle
 * and waitUntil are the two ways tests let posted and background work finish. shareFile feeds
 * files into the app, and text reads back what a view shows.
 */
package com.brivorio.hanyou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v4.content.FileProvider;

import com.brivorio.activities.Brivorio_main;
import com.brivorio.activities.BrivorioWithBilling;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import unnamed.BillingHelper;
import unnamed.CallbackRegistry;

/**
 * Starts the app the way the launcher does, for the tests of every area: MainActivity is created
 * (with HanyouApplication), its load task runs on its background thread and the main looper is
 * idled until the loaded screen (drawer and first screen) is shown.
 */
public final class TestApp {

    /**
     * The limit waitUntil allows before it fails: one minute.
     */
    private static final long TIMEOUT_MS = 60000;

    private TestApp() {
    }

    /** Starts the app from the launcher icon and waits until it has loaded. */
    public static MainActivity start() {
        // No component is set here, because launch sets it.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts the app with the given intent and waits until it has loaded. */
    public static MainActivity start(Intent intent) {
        ActivityController<MainActivity> controller = launch(intent);
        // The condition reads controller.get() on every round, so it checks the same activity
        // after its load task posts back.
        waitUntil(() -> isLoaded(controller.get()));
        return controller.get();
    }

    /** Creates, starts and resumes MainActivity with the intent, without waiting for the load. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        // Any component the intent already had is replaced, so every caller gets MainActivity.
        intent.setClassName("com.brivorio.hanyou", MainActivity.class.getName());
        // Cleared so that provider roots are read again from this test's app folders.
        forgetFileProviderRoots();
        // Run before the activity is created, so the new activity sees the cleared statics.
        newProcess();
        // one external storage, as on a device (the host gives its public folders another base)
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // the wall's server discovery and the news list go to the replacement server on 127.0.0.1
        unnamed.WallTestServer.pointApp();
        // Returns the controller so callers can drive later lifecycle steps themselves.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** True once the drawer layout and a screen fragment are shown. */
    public static boolean isLoaded(Activity activity) {
        // findViewById is null until the loaded layout is set, and findFragmentById is null until
        // a fragment sits in the container, so both must hold.
        return activity.findViewById(R.id.drawer_layout) != null && currentFragment(activity) != null;
    }

    /** The fragment shown in the screen container, or null. */
    public static Fragment currentFragment(Activity activity) {
        // Uses the framework FragmentManager, so it finds only android.app.Fragment instances.
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Hands a file to the app as another app would: a content Uri (here of a copy served by the
     * app's own FileProvider), whose provider also answers the display name.
     */
    public static Uri shareFile(File file) {
        Application app = RuntimeEnvironment.getApplication();
        // Copies go under cache/shared and keep the file name, so two files with the same name
        // replace each other's copy.
        File shared = new File(app.getCacheDir(), "shared/" + file.getName());
        shared.getParentFile().mkdirs();
        try {
            Files.copy(file.toPath(), shared.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AssertionError("cannot read " + file, e);
        }
        // Cleared again so the provider's roots are resolved against the current application's
        // folders before the Uri is built.
        forgetFileProviderRoots();
        // The authority is the package name plus .provider; getUriForFile throws
        // IllegalArgumentException if the copy lies outside the paths that provider serves.
        return FileProvider.getUriForFile(app, app.getPackageName() + ".provider", shared);
    }

    /**
     * The app's own process-wide state starts empty, as in a new process (one test process runs
     * many tests): screen flags, purchase flag, ready-listener registry, product details.
     */
    public static void newProcess() {
        Brivorio_main.resumed2 = false;
        Brivorio_main.fragmentPending = false;
        BrivorioWithBilling.hasPurchase = false;
        try {
            // Reflection reaches private static fields. A renamed field fails with an
            // AssertionError instead of leaving the old state in place.
            Field listeners = CallbackRegistry.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((List<?>) listeners.get(null)).clear();
            Field details = BillingHelper.class.getDeclaredField("details");
            details.setAccessible(true);
            // details is set to null, while the listener lists are emptied in place.
            details.set(null, null);
            Field productListeners = BillingHelper.class.getDeclaredField("listeners");
            productListeners.setAccessible(true);
            ((List<?>) productListeners.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * FileProvider keeps the folders it serves in a static cache; each test has other folders (one
     * process runs many tests), so the cache of the previous test is dropped.
     */
    private static void forgetFileProviderRoots() {
        try {
            // FileProvider's private static map of roots, keyed by authority.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is posted to the main looper (and what background tasks post to it) until idle. */
    public static void idle() {
        // Five idles with a 20 ms sleep between them give background threads about 100 ms to post
        // results back; work that takes longer is not waited for.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A final idle runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after a minute. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (true) {
                // Idles before each check, so a condition that holds after the first idle returns
                // at once, with no sleep.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // The deadline is tested after the condition, so the last round still gets its
                // check; the wait can overrun by one round.
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not reached in " + TIMEOUT_MS + " ms");
                }
                Thread.sleep(10);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the visible views, joined with spaces. */
    public static String text(View view) {
        // Only VISIBLE counts: INVISIBLE and GONE views give an empty string for themselves and
        // their children. Ancestors and position on screen are not checked, unlike
        // StartApp.isVisible.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // A TextView's text is returned whole, even when empty, and no children are walked.
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = text(group.getChildAt(i));
                if (!child.isEmpty()) {
                    // Non-empty child texts are joined with single spaces; for example, children
                    // 狗, empty and gou3 give 狗 gou3.
                    text.append(text.length() > 0 ? " " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
