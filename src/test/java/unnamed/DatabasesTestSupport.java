/*
 * Drives the app from its launcher start into the databases screen and back, for tests that check
 * downloads and installs. startApp must be called first: it empties the static state earlier tests
 * left behind, launches and waits for loading, then makes background tasks run inline.
 * openDatabases pauses the main controller before building the databases controller, and
 * closeDatabases reverses that. The two controllers and the mainPaused flag are the shared state
 * that closeAll reads to tear down whatever a test left open. tagged, shown and download find and
 * press rows of the databases screen by their view tags.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivorio.auxiliaryActivities.DatabasesActivity;
import com.brivorio.hanyou.MainActivity;
import com.brivorio.hanyou.R;
import com.brivorio.hanyou.TestApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;


/**
 * Shared by the databases tests: the setting that points the downloads at the replacement server,
 * the app started from the launcher with its databases screen opened from the drawer (the main
 * screen paused below it, as the system does), and the rows of that screen found by their tags.
 * The AWS library's statics and CallbackRegistry's list outlive a test under Robolectric (one
 * process for many applications), so each start begins with them empty, as a new process does.
 */
final class DatabasesTestSupport {

    /**
     * Set by startApp and null until then, which closeAll checks before touching it.
     */
    ActivityController<MainActivity> main;
    ActivityController<DatabasesActivity> databases;
    /**
     * True while main sits paused under the databases screen, so closeAll does not pause it a
     * second time; closeDatabases clears it when main resumes.
     */
    private boolean mainPaused;

    /**
     * The AWS transfer library keeps its transfer database, its status updater (with its handler
     * on the main thread) and its listeners in statics, made for one application per process;
     * Robolectric starts a new application for each test in the same process, so the library
     * starts afresh as it would in a new process.
     */
    static void forgetEarlierTransfers() {
        try {
            String pkg = "com.amazonaws.mobileconnectors.s3.transferutility.";
            // Setting these singleton references to null makes the library build new ones, bound
            // to the current application, on its next use.
            setStatic(Class.forName(pkg + "TransferDBUtil"), "transferDBBase", null);
            Class<?> updater = Class.forName(pkg + "TransferStatusUpdater");
            setStatic(updater, "transferStatusUpdater", null);
            setStatic(updater, "dbUtil", null);
            // The listener map is emptied in place rather than set to null, so the library keeps
            // the same map object.
            Field listeners = updater.getDeclaredField("LISTENERS");
            listeners.setAccessible(true);
            ((Map<?, ?>) listeners.get(null)).clear();
            setStatic(Class.forName(pkg + "TransferNetworkLossHandler"), "transferNetworkLossHandler", null);
            // activities that earlier tests left resumed are still registered as ready
            Field ready = CallbackRegistry.class.getDeclaredField("listeners");
            ready.setAccessible(true);
            ((List<?>) ready.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field turns into a test failure instead of a checked exception
            // the callers would have to declare.
            throw new AssertionError(e);
        }
    }

    /**
     * Writes a static field by reflection, past private access; the null receiver works only
     * because the field is static.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    MainActivity startApp() {
        forgetEarlierTransfers();
        // The main action with the launcher category makes the start look like a tap on the app
        // icon.
        main = TestApp.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Waits until the app reports its data loaded, so no later step touches half-loaded
        // screens.
        TestApp.waitUntil(() -> TestApp.isLoaded(main.get()));
        // Set only after the launch has settled; from here on an AsyncTask runs at once on the
        // thread that executes it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return main.get();
    }

    /** Opens the databases screen from the drawer. */
    DatabasesActivity openDatabases() {
        main.get().findViewById(R.id.databases_button).performClick();
        // Under Robolectric the click only records the start request; the intent is read from the
        // shadow and the activity is built by hand below.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DatabasesActivity.class.getName(), next.getComponent().getClassName());
        return openDatabases(next);
    }

    DatabasesActivity openDatabases(Intent intent) {
        // Main is paused before the new activity is created, the order the system keeps when one
        // screen opens over another.
        main.pause();
        mainPaused = true;
        // setup() drives create, start, post-create, resume and visible, so the screen can be
        // queried at once.
        databases = Robolectric.buildActivity(DatabasesActivity.class, intent).setup();
        return databases.get();
    }

    /** Leaves the databases screen with the back key; the main screen comes back. */
    void closeDatabases() {
        // onBackPressed only asks the activity to finish; the controller still has to drive pause,
        // stop and destroy.
        databases.get().onBackPressed();
        databases.pause().stop().destroy();
        // Main is resumed after the databases screen is gone, then the looper is idled so work
        // posted on resume runs.
        main.resume();
        mainPaused = false;
        TestApp.idle();
    }

    /** Pauses and destroys the activities this test started, as leaving the app does. */
    void closeAll() {
        // isDestroyed is checked so a screen that closeDatabases already destroyed is not
        // destroyed twice.
        if (databases != null && !databases.get().isDestroyed()) {
            databases.pause().stop().destroy();
        }
        if (main != null && !main.get().isDestroyed()) {
            (mainPaused ? main : main.pause()).stop().destroy();
        }
    }

        /**
         * Searches only inside the databases frame; returns null when no view carries the tag.
         */
        View tagged(String tag) {
        return databases.get().findViewById(R.id.databases_frame).findViewWithTag(tag);
    }

    /**
     * False both when the row is absent and when it is invisible or gone.
     */
    boolean shown(String tag) {
        View view = tagged(tag);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Checks the message of the dialog shown last and presses its positive button. */
    static void confirm(String expectedMessage) {
        // Takes the dialog Robolectric recorded last; the isShowing check fails if it was already
        // dismissed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(expectedMessage, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /** Presses a row's download button and confirms the size prompt. */
    void download(String key, String expectedPrompt) {
        // A row's download button is tagged with the row's key followed by "0".
        tagged(key + "0").performClick();
        confirm(expectedPrompt);
    }

    /** Idles the main looper while the transfer threads and the server go on for a while. */
    static void idleFor(long millis) {
        // Uses wall-clock time, because the transfer threads and the server run in real time while
        // the main looper only advances when idled; the loop keeps idling until the deadline
        // passes.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            TestApp.idle();
        }
    }

    boolean installed(String fileName) {
        // Checks only that the file exists in the app's database directory, not what it holds.
        return RuntimeEnvironment.getApplication().getDatabasePath(fileName).exists();
    }
}
