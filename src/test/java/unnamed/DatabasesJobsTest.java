package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivorio.auxiliaryActivities.DatabasesActivity;
import com.brivorio.hanyou.MainActivity;
import com.brivorio.hanyou.R;
import com.brivorio.hanyou.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.DictionaryBucket;

/**
 * The databases jobs (B2, B3) from the app's start, downloading from the replacement server's
 * bucket (stubs/server) that the download endpoint setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabasesJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ActivityController<DatabasesActivity> databases;

    @Before
    public void pointAtServer() {
        DatabasesTestSupport.pointAppAtBucket();
    }

    @After
    public void stopSlowingTheServer() {
        DictionaryBucket.chunkDelayMillis = 0;
    }

    private MainActivity startApp() {
        main = TestApp.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        TestApp.waitUntil(() -> TestApp.isLoaded(main.get()));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return main.get();
    }

    /** Opens the databases screen from the drawer; the main screen goes to the background. */
    private DatabasesActivity openDatabases() {
        main.get().findViewById(R.id.databases_button).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DatabasesActivity.class.getName(), next.getComponent().getClassName());
        main.pause();
        databases = Robolectric.buildActivity(DatabasesActivity.class, next).setup();
        return databases.get();
    }

    /** Leaves the databases screen with the back key; the main screen comes back. */
    private void closeDatabases() {
        databases.get().onBackPressed();
        databases.pause().stop().destroy();
        main.resume();
        TestApp.idle();
    }

    private View tagged(String tag) {
        return databases.get().findViewById(R.id.databases_frame).findViewWithTag(tag);
    }

    private boolean shown(String tag) {
        View view = tagged(tag);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static AlertDialog confirm(String expectedMessage) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(expectedMessage, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        return dialog;
    }

    private void download(String key, String expectedPrompt) {
        tagged(key + "0").performClick();
        confirm(expectedPrompt);
    }

    private List<String> search(String query) {
        EditText text = main.get().findViewById(R.id.dictionary_search_text);
        text.setText(query);
        TestApp.idle();
        ListView list = main.get().findViewById(R.id.search_fragment_listview);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            String row = DatabasesTestSupport.text(adapter.getView(i, null, list));
            rows.add(item instanceof TatoebaPanel ? (((TatoebaPanel) item).plainText + " " + row).trim() : row);
        }
        return rows;
    }

    private boolean installed(String fileName) {
        return app.getDatabasePath(fileName).exists();
    }

    private static boolean anyContains(List<String> rows, String text) {
        for (String row : rows) {
            if (row.contains(text)) {
                return true;
            }
        }
        return false;
    }

    // B2

    @Test
    public void downloadsInstallsDeletesCancelsAndChoosesDictionaries() {
        startApp();
        DatabasesActivity screen = openDatabases();
        // one row per translation language and one for the example sentences
        assertEquals(4, ((ViewGroup) screen.findViewById(R.id.databases_tranlsation_list)).getChildCount());
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.databases_auxiliary_list)).getChildCount());
        assertTrue(shown("french0") && !shown("french1") && !shown("french3") && !shown("checkbox_fr"));

        // French, sent slowly enough to be watched: the bar moves, then the row shows it installed
        DictionaryBucket.chunkDelayMillis = 300;
        download("french", "Download the french database (1 MB)?");
        assertTrue(shown("french1") && shown("french2") && !shown("french0"));
        ProgressBar bar = (ProgressBar) tagged("french1");
        TestApp.waitUntil(() -> bar.getProgress() > 0);
        assertTrue(bar.getProgress() < 90 && !installed("cfdict.db"));
        TestApp.waitUntil(() -> shown("french3"));
        assertTrue(installed("cfdict.db") && shown("checkbox_fr") && !shown("french1") && !shown("french2"));
        DictionaryBucket.chunkDelayMillis = 0;

        // the example sentences
        download("tatoeba", "Download the tatoeba database (1 MB)?");
        TestApp.waitUntil(() -> shown("tatoeba3"));
        assertTrue(installed("tatoeba_zh.db"));

        // German is cancelled mid-download: its prompt comes back and nothing is installed
        DictionaryBucket.chunkDelayMillis = 2000;
        download("german", "Download the german database (1 MB)?");
        TestApp.waitUntil(() -> ((ProgressBar) tagged("german1")).getProgress() > 0);
        tagged("german2").performClick();
        TestApp.idle();
        assertTrue(shown("german0") && !shown("german1") && !shown("german2") && !shown("german3"));
        assertFalse(installed("handedict.db"));

        // French is chosen besides English
        ((CheckBox) tagged("checkbox_en")).setChecked(true);
        ((CheckBox) tagged("checkbox_fr")).setChecked(true);
        closeDatabases();
        List<String> rows = search("chien");
        assertTrue(rows.toString(), anyContains(rows, "狗 gou3") && anyContains(rows, "chien"));
        assertTrue(rows.toString(), anyContains(rows, "我有一只狗。") && anyContains(rows, "J'ai un chien."));
        rows = search("dog");
        assertTrue(rows.toString(), anyContains(rows, "狗 gou3"));

        // English is no longer read once only French is chosen
        openDatabases();
        ((CheckBox) tagged("checkbox_en")).setChecked(false);
        closeDatabases();
        assertFalse(search("dog").toString(), anyContains(search("dog"), "狗 gou3"));
        assertTrue(anyContains(search("chien"), "狗 gou3"));

        // French is deleted after confirmation: back to its prompt, and the search no longer finds it
        openDatabases();
        tagged("french3").performClick();
        confirm("The files will be removed from this device. You can download them again later.");
        assertFalse(installed("cfdict.db"));
        assertTrue(shown("french0") && !shown("french3") && !shown("checkbox_fr"));
        closeDatabases();
        assertFalse(anyContains(search("chien"), "狗 gou3"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(prefs.getBoolean("French_downloaded", true));
    }
}
