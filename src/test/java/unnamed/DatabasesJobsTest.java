/*
 * Drives the databases screen through DatabasesTestSupport against the replacement bucket. The
 * bucket's static chunkDelayMillis slows downloads so that rows can be watched mid-transfer. Each
 * test starts the app, opens the screen, downloads through the confirmation prompt and waits on
 * row views found by tag, whose digit suffix names a state of the row. search types into the
 * dictionary search and reads the result list. The delay is shared with the server, so @After
 * resets it for the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.brivorio.auxiliaryActivities.DatabasesActivity;
import com.brivorio.hanyou.R;
import com.brivorio.hanyou.TestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
    private final DatabasesTestSupport ui = new DatabasesTestSupport();

    @After
    public void stopSlowingTheServer() {
        ui.closeAll();
        DictionaryBucket.chunkDelayMillis = 0;
    }

    private View tagged(String tag) {
        return ui.tagged(tag);
    }

    private boolean shown(String tag) {
        return ui.shown(tag);
    }

    private boolean installed(String fileName) {
        return ui.installed(fileName);
    }

    private List<String> search(String query) {
        // Setting the text starts the search, and idle lets its posted work fill the adapter.
        EditText text = ui.main.get().findViewById(R.id.dictionary_search_text);
        text.setText(query);
        TestApp.idle();
        ListView list = ui.main.get().findViewById(R.id.search_fragment_listview);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Each row is built fresh with a null convertView, so text reads what the adapter
            // shows for that item, not a recycled view.
            String row = TestApp.text(adapter.getView(i, null, list));
            // Example-sentence items carry plainText besides their row view; it is put first and
            // the result trimmed, so their sentences can be matched too.
            rows.add(item instanceof TatoebaPanel ? (((TatoebaPanel) item).plainText + " " + row).trim() : row);
        }
        return rows;
    }

    /**
     * Substring match against any row; false for an empty list.
     */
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
        ui.startApp();
        DatabasesActivity screen = ui.openDatabases();
        // one row per translation language and one for the example sentences
        assertEquals(4, ((ViewGroup) screen.findViewById(R.id.databases_tranlsation_list)).getChildCount());
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.databases_auxiliary_list)).getChildCount());
        // Before any download only the prompt (0) shows; the progress bar (1), cancel button (2),
        // installed mark (3) and the language check box are hidden.
        assertTrue(shown("french0") && !shown("french1") && !shown("french3") && !shown("checkbox_fr"));

        // French, sent slowly: the row shows its progress bar and cancel button while it runs,
        // the bar reaches 90 (the rest is the unpacking) and the row then shows it installed
        DictionaryBucket.chunkDelayMillis = 300;
        // At 300 ms per chunk the first look after confirming still finds the bar at 0 and no file
        // installed.
        ui.download("french", "Download the french database (1 MB)?");
        ProgressBar bar = (ProgressBar) tagged("french1");
        assertTrue(shown("french1") && shown("french2") && !shown("french0") && bar.getProgress() == 0);
        assertFalse(installed("cfdict.db"));
        TestApp.waitUntil(() -> shown("french3"));
        assertEquals(90, bar.getProgress());
        assertTrue(installed("cfdict.db") && shown("checkbox_fr") && !shown("french1") && !shown("french2"));
        // Reset so that the next download runs at full speed.
        DictionaryBucket.chunkDelayMillis = 0;

        // the example sentences
        ui.download("tatoeba", "Download the tatoeba database (1 MB)?");
        TestApp.waitUntil(() -> shown("tatoeba3"));
        assertTrue(installed("tatoeba_zh.db"));

        // German is cancelled mid-download: its prompt comes back and nothing is installed
        DictionaryBucket.chunkDelayMillis = 1000;
        ui.download("german", "Download the german database (1 MB)?");
        // At 1 s per chunk, 1.5 s of idling puts the transfer mid-way when cancel (2) is clicked.
        DatabasesTestSupport.idleFor(1500);
        tagged("german2").performClick();
        TestApp.idle();
        assertTrue(shown("german0") && !shown("german1") && !shown("german2") && !shown("german3"));
        // Idling longer shows that chunks still arriving after the cancel do not produce
        // handedict.db.
        DatabasesTestSupport.idleFor(3000);
        assertFalse(installed("handedict.db"));

        // French is chosen besides English
        ((CheckBox) tagged("checkbox_en")).setChecked(true);
        ((CheckBox) tagged("checkbox_fr")).setChecked(true);
        ui.closeDatabases();
        // With French chosen, the French word finds both the Chinese entry and the
        // example-sentence pair.
        List<String> rows = search("chien");
        assertTrue(rows.toString(), anyContains(rows, "狗 gou3") && anyContains(rows, "chien"));
        assertTrue(rows.toString(), anyContains(rows, "我有一只狗。") && anyContains(rows, "J'ai un chien."));
        rows = search("dog");
        assertTrue(rows.toString(), anyContains(rows, "狗 gou3"));
        // accents are folded in the query and in the dictionary alike
        for (String student : new String[]{"étudiant", "etudiant"}) {
            assertTrue(student, anyContains(search(student), "学生 xue2 sheng5"));
        }

        // English is no longer read once only French is chosen
        ui.openDatabases();
        ((CheckBox) tagged("checkbox_en")).setChecked(false);
        ui.closeDatabases();
        // search runs twice here, once for the failure message and once for the check.
        assertFalse(search("dog").toString(), anyContains(search("dog"), "狗 gou3"));
        assertTrue(anyContains(search("chien"), "狗 gou3"));

        // French is deleted after confirmation: back to its prompt, and the search no longer finds it
        ui.openDatabases();
        tagged("french3").performClick();
        // Confirms the dialog that shows this message.
        DatabasesTestSupport.confirm("The files will be removed from this device. You can download them again later.");
        assertFalse(installed("cfdict.db"));
        assertTrue(shown("french0") && !shown("french3") && !shown("checkbox_fr"));
        ui.closeDatabases();
        assertFalse(anyContains(search("chien"), "狗 gou3"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The default is true, so the assertion passes only if the record exists and is false.
        assertFalse(prefs.getBoolean("French_downloaded", true));
    }

    // B3

    @Test
    public void aLookupNeedingTheMissingExamplesLeadsToTheirDownload() {
        ui.startApp();
        // The search fills the list so the entry row can be found and clicked.
        search("狗");
        ListView list = ui.main.get().findViewById(R.id.search_fragment_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Opens the first row whose text starts with the entry; if none matches, nothing is
            // clicked.
            if (TestApp.text(row).startsWith("狗 gou3")) {
                row.performClick();
                break;
            }
        }
        TestApp.idle();

        // the entry page offers the example sentences, and the offer opens the databases screen
        View offer = TestApp.currentFragment(ui.main.get()).getView().findViewById(R.id.dictionary_view_download_tatoeba);
        offer.performClick();
        TestApp.idle();
        // The offer starts the databases screen by intent; that recorded intent is handed to
        // openDatabases to create the screen.
        ui.openDatabases(shadowOf(ui.main.get()).getNextStartedActivity());
        ui.download("tatoeba", "Download the tatoeba database (1 MB)?");
        TestApp.waitUntil(() -> shown("tatoeba3"));
        assertTrue(installed("tatoeba_zh.db"));
    }
}
