package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brivorio.hanyou.MainActivity;
import com.brivorio.hanyou.R;
import com.brivorio.hanyou.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The word-list jobs (W1-W5), each from the app's start, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class WordListsTest {

    private static final String NIHAO = "你好\t你好\tni3 hao3";
    private static final String GOU = "狗\t狗\tgou3";

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void freshManager() throws Exception {
        // The manager is a process-wide singleton caching the lists of an earlier test's files.
        Field instance = WordListManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    // --- helpers ---

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog is shown", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void press(AlertDialog dialog, int button) {
        assertTrue(dialog.getButton(button).performClick());
        TestApp.idle();
    }

    private static EditText field(AlertDialog dialog) {
        return (EditText) shadowOf(dialog).getView();
    }

    /** Types the name into the shown name dialog and presses OK. */
    private static void answerName(String name) {
        AlertDialog dialog = dialog();
        field(dialog).setText(name);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private void click(int id) {
        View view = main.findViewById(id);
        assertNotNull(view);
        assertTrue(view.performClick());
        TestApp.idle();
    }

    private WordListPickerFragment openLists() {
        click(R.id.drawer_wordlist_button);
        return (WordListPickerFragment) TestApp.currentFragment(main);
    }

    /** Goes to the dictionary and back to the lists screen, which then shows what changed meanwhile. */
    private void reopenLists() {
        click(R.id.drawer_dictionary_button);
        openLists();
    }

    private void createList(String name) throws Exception {
        click(R.id.word_list_picker_add_list);
        answerName(name);
        Thread.sleep(2); // lists created in the same millisecond sort as one
    }

    /** The labels of the list rows, in their shown order. */
    private List<String> rows() {
        List<String> labels = new ArrayList<>();
        ViewGroup rows = main.findViewById(R.id.word_list_picker_linearlayout);
        for (int i = 0; i < rows.getChildCount(); i++)
            labels.add(((TextView) rows.getChildAt(i).findViewById(R.id.word_list_name)).getText().toString());
        return labels;
    }

    private View row(String label) {
        ViewGroup rows = main.findViewById(R.id.word_list_picker_linearlayout);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.word_list_name)).getText().toString().equals(label))
                return rows.getChildAt(i);
        throw new AssertionError("no row " + label + " in " + rows());
    }

    private void longPressMenu(String label, int itemId) {
        assertTrue(row(label).performLongClick());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        TestApp.idle();
    }

    private void sort(int mode) {
        click(R.id.sort_lists);
        AlertDialog dialog = dialog();
        shadowOf(dialog).clickOnItem(mode);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private ResultElement entry(String id) throws Exception {
        BaseFragment data = main.getDataFragment();
        return data.getLookupSource().getSearchable().lookup(id, data);
    }

    /** Opens the entry's page the way a tapped search result does: shown and added to the history. */
    private void openEntry(String id) throws Exception {
        main.getDataFragment().recordResult(entry(id), true);
        TestApp.idle();
    }

    private static JSONObject readJson(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private JSONObject readJson(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private File listsDir() {
        return new File(app.getFilesDir(), "word_lists");
    }

    private static List<String> strings(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        return list;
    }

    /** Taps the star of the shown entry page and picks the row at position in its list popup. */
    private void star(int position) {
        click(R.id.favorite_button);
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(popup.performItemClick(position));
        TestApp.idle();
    }

    private void putWords(String list, String... ids) throws Exception {
        WordList wordList = WordListManager.getInstance().getList(app, list);
        for (String id : ids) try {
            wordList.addWord(app, entry(id));
        } catch (SavedWordList.WordAlreadyListedError e) {
            throw new AssertionError(id + " is already in " + list);
        }
    }

    /** Opens the list from the lists screen and returns its entry list. */
    private ListView browse(String label) {
        assertTrue(row(label).performClick());
        TestApp.idle();
        assertTrue(TestApp.currentFragment(main) instanceof WordlistExportFragment);
        return main.findViewById(R.id.word_list_linearlayout);
    }

    private static void tapRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        assertTrue(row.performClick());
        TestApp.idle();
    }

    /** Presses Export, picks the format and presses Send or Save. */
    private void export(int format, boolean save) {
        click(R.id.export_list_button);
        AlertDialog dialog = dialog();
        shadowOf(dialog).clickOnItem(format);
        press(dialog, save ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE);
    }

    /** The mail the export handed to the e-mail chooser. */
    private Intent sentMail() {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertNotNull("the e-mail chooser opened", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        return mail;
    }

    private static List<String> ankiNotes(InputStream apkg, File scratch) throws Exception {
        List<String> entries = new ArrayList<>();
        File collection = new File(scratch, "collection.anki2");
        try (ZipInputStream zip = new ZipInputStream(apkg)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.add(e.getName());
                if (e.getName().equals("collection.anki2")) Files.write(collection.toPath(), zip.readAllBytes());
                if (e.getName().equals("media")) assertEquals("{}", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(entries.contains("collection.anki2"));
        assertTrue(entries.contains("media"));
        List<String> notes = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(collection.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT n.flds, c.did, col.decks FROM notes n JOIN cards c ON c.nid = n.id, col ORDER BY c.due", null)) {
            while (c.moveToNext()) {
                assertTrue(new JSONObject(c.getString(2)).has(String.valueOf(c.getLong(1))));
                notes.add(c.getString(0));
            }
        } finally {
            db.close();
        }
        return notes;
    }

    // --- W1 ---

    @Test
    public void listsScreenCreatesSortsRenamesAndDeletes() throws Exception {
        main = TestApp.start();
        WordListPickerFragment picker = openLists();
        assertNotNull(picker);
        assertEquals(View.GONE, main.findViewById(R.id.word_list_picker_linearlayout).getVisibility());

        createList("verbs");
        createList("animals");
        assertEquals(List.of("verbs (0)", "animals (0)"), rows());

        sort(2);
        assertEquals(List.of("animals (0)", "verbs (0)"), rows());
        sort(1);
        assertEquals(List.of("animals (0)", "verbs (0)"), rows());
        sort(3);
        assertEquals(List.of("verbs (0)", "animals (0)"), rows());

        longPressMenu("verbs (0)", 1);
        assertEquals(app.getString(R.string.rename_list_message, "verbs"), message(dialog()));
        answerName("actions");
        assertEquals(List.of("animals (0)", "actions (0)"), rows());
        assertTrue(new File(listsDir(), "actions.ymwlist").exists());
        assertFalse(new File(listsDir(), "verbs.ymwlist").exists());

        longPressMenu("animals (0)", 0);
        assertEquals(List.of("actions (0)"), rows());
        assertFalse(new File(listsDir(), "animals.ymwlist").exists());
    }

    @Test
    public void newListNamesAreCheckedWithTheirMessages() throws Exception {
        main = TestApp.start();
        openLists();
        createList("verbs");

        // characters a file name can't hold: the dialog comes back with them stripped
        click(R.id.word_list_picker_add_list);
        answerName("my/li*st?");
        assertEquals(app.getString(R.string.bad_name_title), String.valueOf(shadowOf(dialog()).getTitle()));
        assertEquals("mylist", field(dialog()).getText().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        // an empty name is refused too
        click(R.id.word_list_picker_add_list);
        answerName("");
        assertEquals(app.getString(R.string.bad_name_message, ""), message(dialog()));
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);

        // an existing name asks again
        click(R.id.word_list_picker_add_list);
        answerName("verbs");
        assertEquals(app.getString(R.string.list_already_exists_message, "verbs"), message(dialog()));
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);

        // renaming onto an existing list is refused and leaves both
        longPressMenu("mylist (0)", 1);
        answerName("verbs");
        assertEquals(app.getString(R.string.rename_list_already_message, "mylist"), message(dialog()));
        TestApp.idle();
        assertTrue(rows().containsAll(List.of("verbs (0)", "mylist (0)")));

        WordListManager manager = WordListManager.getInstance();
        for (String bad : new String[]{"a\u0001b", "a<b", "a>b", "a:b", "a'b", "a\"b", "a\\b", "a|b", "a[b", "a]b", "a\u007fb"}) {
            try {
                manager.validateName(bad);
                throw new AssertionError("accepted " + bad);
            } catch (WordListManager.InvalidNameException expected) {
            }
            assertEquals("ab", WordListManager.stripInvalidChars(bad));
        }
        manager.validateName("中文 words (2)");
    }

    @Test
    public void aTakenNameIsReplacedOnlyWhenKeptAndAListThatCannotBeWrittenIsReported() throws Exception {
        main = TestApp.start();
        openLists();
        createList("food");
        createList("pets");
        putWords("food", "1", "4");
        putWords("pets", "4");
        WordListManager manager = WordListManager.getInstance();

        // the 'already exists' dialog checks another name as a new one and keeps the taken one to replace
        click(R.id.word_list_picker_add_list);
        answerName("food");
        answerName("pets");
        assertEquals(app.getString(R.string.list_already_exists_message, "pets"), message(dialog()));
        assertEquals(1, readJson(new File(listsDir(), "pets.ymwlist")).getJSONArray("IDs").length());
        answerName("");
        assertEquals(app.getString(R.string.bad_name_message, ""), message(dialog()));
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        click(R.id.word_list_picker_add_list);
        answerName("food");
        answerName("food");
        assertEquals(0, readJson(new File(listsDir(), "food.ymwlist")).getJSONArray("IDs").length());
        assertEquals(0, manager.getList(app, "food").size());

        // asked to overwrite, the new list replaces the one of its name
        manager.createList(new WordList("pets", "Chinese", new Date()), main, true);
        assertEquals(0, readJson(new File(listsDir(), "pets.ymwlist")).getJSONArray("IDs").length());

        // a name too long for a file: the failure shows and the star is not lit
        openEntry("4");
        star(2);
        answerName("x".repeat(300));
        assertEquals(app.getString(R.string.unable_to_save), ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.favorite_button).isSelected());
    }

    @Test
    public void aDamagedListFileOrAWordTheDictionaryLacksBreaksNoScreen() throws Exception {
        main = TestApp.start();
        openLists();
        createList("food");
        createList("pets");
        putWords("pets", "4");
        WordList pets = WordListManager.getInstance().getList(app, "pets");
        pets.addId("99999");
        WordListManager.getInstance().saveItem(pets, app);
        Files.write(new File(listsDir(), "food.ymwlist").toPath(), "not a list".getBytes(StandardCharsets.UTF_8));

        // the star and its popup pass over the damaged list, and picking it adds nothing
        openEntry("4");
        assertTrue(main.findViewById(R.id.favorite_button).isSelected());
        click(R.id.favorite_button);
        assertEquals(3, ShadowListPopupWindow.getLatestListPopupWindow().getListView().getAdapter().getCount());
        ShadowListPopupWindow.getLatestListPopupWindow().dismiss();
        star(0);

        // the damaged list opens empty with nothing to export; the unknown word gets a blank row
        reopenLists();
        browse("food (0)");
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_list).getVisibility());
        export(0, false);
        assertNull(shadowOf(main).getNextStartedActivity());
        reopenLists();
        ListView words = browse("pets (2)");
        assertNotNull(words.getAdapter().getView(1, null, words));

        // deleting the damaged list frees its name
        reopenLists();
        longPressMenu("food (0)", 0);
        createList("food");
        assertTrue(rows().contains("food (0)"));
        assertEquals("food", readJson(new File(listsDir(), "food.ymwlist")).getString("Name"));
    }

    @Test
    public void wordsStoredByTheirDictionaryRowAreKnownAsTheirEntries() throws Exception {
        listsDir().mkdirs();
        File file = new File(listsDir(), "old.ymwlist");
        Files.write(file.toPath(), new JSONObject().put("Name", "old").put("IDs", new JSONArray().put(4).put("1"))
                .toString().getBytes(StandardCharsets.UTF_8));
        main = TestApp.start();
        WordList old = WordListManager.getInstance().getList(app, "old");
        try {
            old.addWord(main, entry("4"));
            throw new AssertionError("狗 was added twice");
        } catch (SavedWordList.WordAlreadyListedError expected) {
        }
        old.removeWord(main, entry("1"));
        assertEquals(List.of("4"), strings(readJson(file).getJSONArray("IDs")));
    }

    // --- W2 ---

    @Test
    public void browsingAListOrTheHistoryOpensEntriesAndRecordsHistory() throws Exception {
        main = TestApp.start();
        openLists();
        createList("food");
        putWords("food", "4", "1"); // 狗, 你好
        reopenLists();

        ListView words = browse("food (2)");
        assertEquals("food", ((TextView) main.findViewById(R.id.fragment_title)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.empty_list).getVisibility());
        assertEquals(2, words.getAdapter().getCount());
        assertEquals(GOU, ((ResultElement) words.getAdapter().getItem(0)).getText());

        tapRow(words, 0);
        assertTrue(TestApp.currentFragment(main) instanceof EntryDetailsFragment);
        reopenLists();
        tapRow(browse("food (2)"), 1);
        HistoryList history = WordListManager.getInstance().getHistory((com.brivorio.activities.BaseApplication) app);
        assertEquals(List.of(NIHAO, GOU), strings(history.getIds()));
        assertEquals(List.of(NIHAO, GOU), strings(readJson(new File(listsDir(), "History")).getJSONArray("IDs")));

        // the history screen: an entry opened from it keeps its place
        openLists();
        assertTrue(((ViewGroup) main.findViewById(R.id.history_list_container)).getChildAt(0).performClick());
        TestApp.idle();
        assertTrue(TestApp.currentFragment(main) instanceof HistoryFragment);
        ListView historyRows = main.findViewById(R.id.word_list_linearlayout);
        assertEquals(2, historyRows.getAdapter().getCount());
        tapRow(historyRows, 1);
        assertTrue(TestApp.currentFragment(main) instanceof EntryDetailsFragment);
        assertEquals(List.of(NIHAO, GOU), strings(history.getIds()));

        // an empty list shows its empty view
        openLists();
        createList("empty");
        browse("empty (0)");
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_list).getVisibility());
    }

    @Test
    public void historyKeepsNewestFirstWithoutRepeatingTheTopAndAtMost200() throws Exception {
        JSONArray old = new JSONArray();
        for (int i = 0; i < 200; i++) old.put("old " + i);
        listsDir().mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(listsDir(), "History"))) {
            out.write(new JSONObject().put("Language", "Chinese").put("Name", "History").put("IDs", old).toString().getBytes(StandardCharsets.UTF_8));
        }
        main = TestApp.start();

        openEntry("4");
        openEntry("4");
        List<String> ids = strings(readJson(new File(listsDir(), "History")).getJSONArray("IDs"));
        assertEquals(200, ids.size());
        assertEquals(GOU, ids.get(0));
        assertEquals("old 0", ids.get(1));
        assertEquals("old 198", ids.get(199));

        // the shared copy drops repeats, keeping each at its newest place
        openEntry("1");
        openEntry("4");
        HistoryList history = WordListManager.getInstance().getHistory((com.brivorio.activities.BaseApplication) app);
        List<String> shared = strings(readJson(history.exportFile(app)).getJSONArray("IDs"));
        assertEquals(List.of(GOU, NIHAO, "old 0"), shared.subList(0, 3));
        assertEquals(199, shared.size());
    }

    // --- W3 ---

    @Test
    public void favouriteStarAddsRemovesAndMakesANewList() throws Exception {
        main = TestApp.start();
        openLists();
        createList("food");
        createList("pets");

        openEntry("4");
        View star = main.findViewById(R.id.favorite_button);
        assertEquals(View.VISIBLE, star.getVisibility());
        assertFalse(star.isSelected());

        star(1); // pets
        assertTrue(star.isSelected());
        assertEquals(List.of(GOU), strings(readJson(new File(listsDir(), "pets.ymwlist")).getJSONArray("IDs")));

        // the popup greys the lists that hold the word
        click(R.id.favorite_button);
        ListAdapter rows = ShadowListPopupWindow.getLatestListPopupWindow().getListView().getAdapter();
        assertEquals(3, rows.getCount());
        assertEquals(app.getColor(R.color.light_gray), ((android.graphics.drawable.ColorDrawable) rows.getView(1, null, null).getBackground()).getColor());
        assertEquals(app.getColor(R.color.background_color), ((android.graphics.drawable.ColorDrawable) rows.getView(0, null, null).getBackground()).getColor());
        ShadowListPopupWindow.getLatestListPopupWindow().dismiss();

        // picking a list that has it asks to remove it
        star(1);
        assertEquals(app.getString(R.string.wordlist_word_delete_message, "pets"), message(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(star.isSelected());
        assertEquals(0, readJson(new File(listsDir(), "pets.ymwlist")).getJSONArray("IDs").length());

        // the last row makes a new list holding the word
        star(2);
        answerName("favourites");
        assertTrue(star.isSelected());
        assertEquals(List.of(GOU), strings(readJson(new File(listsDir(), "favourites.ymwlist")).getJSONArray("IDs")));
    }

    // --- slips ---

    @Test
    public void renameKeepsWordsAndADeletedListDoesNotComeBack() throws Exception {
        main = TestApp.start();
        openLists();
        createList("food");
        putWords("food", "1", "4");
        reopenLists();

        longPressMenu("food (2)", 1);
        answerName("dinner");
        assertEquals(List.of("dinner (2)"), rows());
        assertEquals(List.of(NIHAO, GOU), strings(readJson(new File(listsDir(), "dinner.ymwlist")).getJSONArray("IDs")));
        assertEquals("dinner", readJson(new File(listsDir(), "dinner.ymwlist")).getString("Name"));

        // deleted, then made again under the same name: the new list starts empty
        longPressMenu("dinner (2)", 0);
        createList("dinner");
        openEntry("1");
        star(0);
        assertEquals(List.of(NIHAO), strings(readJson(new File(listsDir(), "dinner.ymwlist")).getJSONArray("IDs")));
    }

    // --- W4 ---

    @Test
    public void exportSendsAndSavesEachFormatAndImportsTheListBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = TestApp.start();
        openLists();
        createList("food");
        putWords("food", "1", "4");
        reopenLists();
        browse("food (2)");
        String subject = app.getString(R.string.share_list_email_subject, main.getAppLabel(), "food");

        // list file, attached
        export(0, false);
        Intent mail = sentMail();
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri listUri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", listUri.getScheme());
        assertEquals(List.of(NIHAO, GOU), strings(readJson(listUri).getJSONArray("IDs")));

        // Anki deck, attached: a zip with its collection database, one note per word
        export(1, false);
        Uri deckUri = sentMail().getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> notes = ankiNotes(app.getContentResolver().openInputStream(deckUri), app.getCacheDir());
        assertEquals(2, notes.size());
        assertEquals(3, notes.get(0).split("\037").length);
        assertTrue(notes.get(0).contains("ni3 hao3"));

        // text, as the mail body
        export(2, false);
        String body = sentMail().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("List food created on "));
        assertTrue(body, body.contains("你好 | 你好\nni3 hao3"));
        assertTrue(body, body.contains("狗 | 狗\ngou3"));

        // saved to Downloads
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        export(0, true);
        assertEquals("Saved in " + new File(downloads, "food.ymwlist").getCanonicalPath(), ShadowToast.getTextOfLatestToast());
        export(1, true);
        assertEquals(2, ankiNotes(new java.io.FileInputStream(new File(downloads, "food.apkg")), app.getCacheDir()).size());
        export(2, true);
        assertTrue(new String(Files.readAllBytes(new File(downloads, "food.txt").toPath()), StandardCharsets.UTF_8).contains("狗 | 狗"));

        // with example sentences at hand, Anki and text exports ask first
        new File(app.getDatabasePath("tatoeba_zh.db").getParent()).mkdirs();
        app.getDatabasePath("tatoeba_zh.db").createNewFile();
        export(2, false);
        assertEquals(app.getString(R.string.export_example_message), message(dialog()));
        press(dialog(), AlertDialog.BUTTON_NEUTRAL); // abort
        assertNull(shadowOf(main).getNextStartedActivity());
        export(2, false);
        press(dialog(), AlertDialog.BUTTON_NEGATIVE); // no examples
        assertTrue(sentMail().getStringExtra(Intent.EXTRA_TEXT).contains("狗 | 狗"));

        // the sent list file opened from outside the app is imported under the name given
        File received = new File(app.getCacheDir(), "food.ymwlist");
        try (InputStream in = app.getContentResolver().openInputStream(listUri)) {
            Files.write(received.toPath(), in.readAllBytes());
        }
        main = TestApp.start(new Intent(Intent.ACTION_VIEW, TestApp.shareFile(received)));
        TestApp.idle();
        assertTrue(TestApp.currentFragment(main) instanceof WordListPickerFragment);
        assertEquals(app.getString(R.string.import_list_message, "food"), message(dialog()));
        answerName("food again");
        assertTrue(rows().contains("food again (2)"));
        assertEquals(List.of(NIHAO, GOU), strings(readJson(new File(listsDir(), "food again.ymwlist")).getJSONArray("IDs")));
    }

    @Test
    public void importStripsTheNameAndRefusesOtherFiles() throws Exception {
        File list = new File(app.getCacheDir(), "shared.ymwlist");
        Files.write(list.toPath(), new JSONObject().put("Name", "a/b:c").put("IDs", new JSONArray().put(GOU)).toString().getBytes(StandardCharsets.UTF_8));
        main = TestApp.start(new Intent(Intent.ACTION_VIEW, TestApp.shareFile(list)));
        TestApp.idle();
        assertEquals(app.getString(R.string.import_list_message, "abc"), message(dialog()));
        assertEquals("abc", field(dialog()).getText().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(GOU), strings(readJson(new File(listsDir(), "abc.ymwlist")).getJSONArray("IDs")));

        Files.write(list.toPath(), "not a list".getBytes(StandardCharsets.UTF_8));
        main = TestApp.start(new Intent(Intent.ACTION_VIEW, TestApp.shareFile(list)));
        TestApp.idle();
        assertEquals(app.getString(R.string.wrong_file_message), message(dialog()));
    }

    // --- W5 ---

    @Test
    public void legacyListsAreMigratedOnceAtLoad() throws Exception {
        File legacy = app.getDatabasePath("wordLists.db");
        legacy.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(legacy, null);
        db.execSQL("CREATE TABLE list_names (name TEXT, date INTEGER)");
        db.execSQL("CREATE TABLE lists (list_name TEXT, JMdict_id TEXT, date INTEGER)");
        db.execSQL("INSERT INTO list_names VALUES (?, ?)", new Object[]{"old words", 1500000000000L});
        db.execSQL("INSERT INTO list_names VALUES (?, ?)", new Object[]{"a?b", 1500000001000L});
        db.execSQL("INSERT INTO lists VALUES (?, ?, ?)", new Object[]{"old words", "4", 1});
        db.execSQL("INSERT INTO lists VALUES (?, ?, ?)", new Object[]{"old words", "1", 2});
        db.close();

        main = TestApp.start();
        TestApp.idle();
        assertEquals(List.of("4", "1"), strings(readJson(new File(listsDir(), "old words.ymwlist")).getJSONArray("IDs")));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("legacy lists restored", false));
        // a name a file can't hold is offered again, stripped
        assertEquals(app.getString(R.string.bad_name_message_legacy, "ab"), message(dialog()));
        answerName("ab");

        openLists();
        assertTrue(rows().containsAll(List.of("old words (2)", "ab (0)")));
        ListView words = browse("old words (2)");
        assertEquals(GOU, ((ResultElement) words.getAdapter().getItem(0)).getText());

        // a second start finds the flag and copies nothing again
        new File(listsDir(), "old words.ymwlist").delete();
        main = TestApp.start();
        TestApp.idle();
        assertFalse(new File(listsDir(), "old words.ymwlist").exists());
    }
}
