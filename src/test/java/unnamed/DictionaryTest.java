/*
 * Robolectric tests that drive the dictionary through its UI and read back what lists, entry
 * pages, dialogs and speech calls show. Each test starts the app through start(), then uses search
 * to type a query, results or rows to read the list as plain strings, and tapRow to open a row.
 * installExamples writes a small example-sentence database into the app's database directory, and
 * must run before start so the app finds it. Speech tests shut SpeechPlayer down before and after,
 * because its statics outlive a single test in the shared process.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivorio.Views.FuriganaViewLegacy;
import com.brivorio.auxiliaryActivities.DatabasesActivity;
import com.brivorio.auxiliaryActivities.SvgActivity;
import com.brivorio.dictionary.KanjiWritingCell;
import com.brivorio.drawing.SuggestionView;
import com.brivorio.hanyou.HanyouTranslateActivity;
import com.brivorio.hanyou.MainActivity;
import com.brivorio.hanyou.R;
import com.brivorio.hanyou.RadicalSearchViewCn;
import com.brivorio.hanyou.TestApp;
import com.brivorio.popups.TranslationListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The dictionary jobs (B1, D1-D9) from the app's start, on the sample databases that ship in
 * assets (and a small example-sentence database written here where a job needs one).
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

    /** Starts the app; its background tasks then run at once on the thread that starts them. */
    private static MainActivity start() {
        MainActivity main = TestApp.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return main;
    }

    private static void search(Activity activity, String query) {
        // Setting the text is what triggers the search; idling then runs the work the search
        // posted to the main looper.
        EditText text = activity.findViewById(R.id.dictionary_search_text);
        text.setText(query);
        TestApp.idle();
    }

    /**
     * The rows of a list as they are shown: the texts of each row's views (an example sentence,
     * drawn with its pinyin, by its text). Hidden rows are left out.
     */
    private static List<String> rows(ListView list) {
        // Each row's texts are joined into one string, so tests compare whole rows such as "狗 gou3
        // dog".
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView is called with no convertView, so every row is inflated fresh and reading
            // never depends on what the list has laid out.
            String row = TestApp.text(adapter.getView(i, null, list));
            // Example rows get their plain sentence put in front of their other texts, e.g. "我爱狗"
            // followed by its translation; trim drops the space when no other text is shown.
            if (adapter.getItem(i) instanceof TatoebaPanel) {
                row = (((TatoebaPanel) adapter.getItem(i)).plainText + " " + row).trim();
            }
            // Rows whose views carry no text are dropped, so an index into this list counts only
            // rows that show something.
            if (!row.isEmpty()) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<String> results(Activity activity) {
        return rows((ListView) activity.findViewById(R.id.search_fragment_listview));
    }

    /** Taps the shown row whose text starts with the given text. */
    private static void tapRow(ListView list, String start) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Example rows match on their plain sentence, other rows on all their texts joined, so
            // a start like "狗 gou3" picks the entry row and not a longer word.
            String shown = adapter.getItem(i) instanceof TatoebaPanel ? ((TatoebaPanel) adapter.getItem(i)).plainText : TestApp.text(row);
            if (shown.startsWith(start)) {
                row.performClick();
                TestApp.idle();
                return;
            }
        }
        // The message lists the rows that were shown, to make clear what the query produced
        // instead.
        throw new AssertionError("no row " + start + " in " + rows(list));
    }

    /**
     * Returns the first row that starts with the text, or -1 when none does.
     */
    private static int indexOf(List<String> rows, String start) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(start)) {
                return i;
            }
        }
        return -1;
    }

    private static Fragment current(Activity activity) {
        return TestApp.currentFragment(activity);
    }

    private static String shown(Activity activity, int id) {
        return TestApp.text(current(activity).getView().findViewById(id));
    }

    /**
     * A small tatoeba_zh.db: sentences segmented with U+200B, English translations, the links of
     * the translations back to their sentences (one to a sentence that is missing) and the example
     * ids of the entry 狗.
     */
    private static void installExamples() {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath("tatoeba_zh.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Full-text tables, so sentences and translations can be matched by word; their docids are
        // the ids every other table refers to.
        db.execSQL("CREATE VIRTUAL TABLE translations_zh USING fts4(content, tokenize=unicode61)");
        db.execSQL("CREATE VIRTUAL TABLE translations_en USING fts4(content, tokenize=unicode61)");
        db.execSQL("CREATE TABLE source_sentences(parsing_info TEXT, en BLOB)");
        db.execSQL("CREATE TABLE translations_to_source(source_sentences BLOB)");
        db.execSQL("CREATE TABLE jmdict_to_tatoeba(jmdict_id TEXT, tatoeba_ids BLOB)");
        // Each row holds the segmented sentence, its parsing_info and its English translation or
        // null; sentence 7 has empty parsing_info and sentence 8 has no translation.
        String[][] sentences = {
                {"我\u200b爱\u200b狗", "1,2", "I love dogs."},
                {"狗\u200b是\u200b好\u200b狗", "1,2,3", "Dogs are good."},
                {"小狗\u200b是\u200b我\u200b的", "2,3,4", "The puppy is mine."},
                {"我\u200b是\u200b学生", "1,2", "I am a student."},
                {"我\u200b是\u200b中国人", "1,2", "I am Chinese."},
                {"我\u200b爱\u200b你", "1,2", "I love you."},
                {"你好", "", "Hello!"},
                {"我\u200b爱\u200bTom", "1,2", null},
                {"汤姆\u200b是\u200b学生", "2,3", "Tom is a student."},
        };
        // Translation ids are counted apart from sentence ids, so they fall behind once a sentence
        // has none: sentences 1 to 7 get translations 1 to 7, sentence 8 gets none, and sentence 9
        // gets translation 8.
        int translation = 0;
        for (int i = 0; i < sentences.length; i++) {
            int id = i + 1;
            // The docid fixes each sentence's full-text row to its position plus one, the same id
            // used as the rowid in source_sentences.
            db.execSQL("INSERT INTO translations_zh(docid, content) VALUES (?, ?)", new Object[]{id, sentences[i][0]});
            ContentValues source = new ContentValues();
            source.put("rowid", id);
            source.put("parsing_info", sentences[i][1]);
            if (sentences[i][2] != null) {
                translation++;
                db.execSQL("INSERT INTO translations_en(docid, content) VALUES (?, ?)", new Object[]{translation, sentences[i][2]});
                // The sentence refers to its translation through a packed id blob from ids().
                source.put("en", ids(translation));
                ContentValues link = new ContentValues();
                link.put("rowid", translation);
                // Only sentence 9's translation links to 99 as well; the example-search test
                // expects that id, which has no sentence, to add no row.
                link.put("source_sentences", id == 9 ? ids(9, 99) : ids(id));
                db.insert("translations_to_source", null, link);
            }
            db.insert("source_sentences", null, source);
        }
        ContentValues dog = new ContentValues();
        // The key joins simplified form, traditional form and pinyin with tabs, the same form the
        // entry text takes in the recognised-text test.
        dog.put("jmdict_id", "狗\t狗\tgou3");
        // Example ids in order 2, 1, 99: the entry page shows sentence 2 first, and 99 has no
        // sentence behind it.
        dog.put("tatoeba_ids", ids(2, 1, 99));
        db.insert("jmdict_to_tatoeba", null, dog);
        db.close();
    }

    private static byte[] ids(int... ids) {
        // Each id becomes a big-endian four-byte int, ByteBuffer's default order; ids(2, 1) gives
        // the eight bytes 0,0,0,2,0,0,0,1.
        ByteBuffer buffer = ByteBuffer.allocate(4 * ids.length);
        for (int id : ids) {
            buffer.putInt(id);
        }
        return buffer.array();
    }

    // B1

    @Test
    public void bundledDatabasesAreCopiedAtStartAndAgainWhenTheirVersionChanges() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File cedict = context.getDatabasePath("cedict.db");
        cedict.getParentFile().mkdirs();
        // An old copy under an older version: the start replaces it.
        java.nio.file.Files.write(cedict.toPath(), new byte[]{1, 2, 3});
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With version 1.0 stored and a three-byte file in place, the start has to copy cedict
        // over it.
        prefs.edit().putString("cedict_version", "1.0").apply();

        start();

        // All three copies must be larger than 4096 bytes, which the three-byte file is not, so
        // each one was really copied.
        for (String name : new String[]{"cedict.db", "rad_cn.db", "strokes_cn.db"}) {
            assertTrue(name, context.getDatabasePath(name).length() > 4096);
        }
        // The stored versions follow what was installed: cedict moves to 2.0, and the other two,
        // stored nowhere before, are written as 1.0.
        assertEquals("2.0", prefs.getString("cedict_version", null));
        assertEquals("1.0", prefs.getString("radicals_version", null));
        assertEquals("1.0", prefs.getString("strokes_version", null));
    }

    @Test
    public void aCopyOfTheCurrentVersionIsKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File strokes = context.getDatabasePath("strokes_cn.db");
        strokes.getParentFile().mkdirs();
        java.nio.file.Files.write(strokes.toPath(), new byte[]{1, 2, 3});
        // The file is marked with the version the start would install, so it must be left alone.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("strokes_version", "1.0").apply();

        start();

        // Still three bytes long: the copy was skipped because the stored and bundled versions
        // match.
        assertEquals(3, strokes.length());
    }

    // D1

    @Test
    public void typedSearchFindsHanziPinyinAndEnglish() {
        MainActivity main = start();

        search(main, "你好");
        List<String> rows = results(main);
        // Row 0 is a section header; entry rows read as word, pinyin and glosses joined by spaces.
        assertEquals("Exact matches", rows.get(0));
        assertTrue(rows.toString(), rows.get(1).startsWith("你好 ni3 hao3 hello"));
        // Each character of the query on its own, then the words of the query.
        int hanzi = rows.indexOf("Hanzi");
        // Greater than 1 means the Hanzi header comes after the exact-match row.
        assertTrue(rows.toString(), hanzi > 1);
        assertTrue(rows.get(hanzi + 1).startsWith("你 ni3 you"));
        assertTrue(rows.get(hanzi + 2).startsWith("好 hao3 good"));

        // Spaced, unspaced, tone-numbered and tone-marked pinyin in mixed case all lead to the
        // same first result.
        for (String pinyin : new String[]{"ni hao", "nihao", "ni3 hao3", "Nǐ hǎo"}) {
            search(main, pinyin);
            assertTrue(pinyin + ": " + results(main), results(main).get(1).startsWith("你好 ni3 hao3"));
        }

        search(main, "dog");
        rows = results(main);
        assertEquals("Exact matches", rows.get(0));
        // Shortest gloss first, each with the glosses that hold the query.
        assertEquals("狗粮 gou3 liang2 dog food", rows.get(1));
        assertEquals("热狗 re4 gou3 hot dog", rows.get(2));
        assertEquals("狗 gou3 dog", rows.get(3));
        // Suggestions: words that start with the query but are not the query.
        int suggestions = rows.indexOf("Suggestions");
        assertTrue(rows.toString(), suggestions > 0);
        assertEquals("狗窝 gou3 wo1 doghouse", rows.get(suggestions + 1));
        // Nothing follows the one suggestion: no further section and no Show more row.
        assertEquals(suggestions + 2, rows.size());

        // A suggestion of more than one word: the last word is a prefix.
        search(main, "hot do");
        rows = results(main);
        assertTrue(rows.toString(), rows.contains("热狗 re4 gou3 hot dog"));
    }

    @Test
    public void aQueryOfUnknownWordsShowsTheWordsItHolds() {
        MainActivity main = start();

        // The whole string is no entry, so it is shown as the known words it holds, 我爱你 then 中国,
        // in text order.
        search(main, "我爱你中国");

        List<String> rows = results(main);
        int words = rows.indexOf("Words");
        assertTrue(rows.toString(), words >= 0);
        assertTrue(rows.get(words + 1).startsWith("我爱你 wo3 ai4 ni3"));
        assertTrue(rows.get(words + 2).startsWith("中国 Zhong1 guo2"));
    }

    @Test
    public void wordsSectionKeepsItsWordsWhenShowingMore() {
        MainActivity main = start();

        // Thirty 的 fill the Hanzi section, so the 31 words after them all go to Words: a full page.
        search(main, "的".repeat(30) + "你好，热狗，狗粮，小狗，狗窝，中国人，中文，学生，学习，大学生，好人，人口，十分，分子，"
                + "我爱你，你们，个，只，条，名，位，是，爱，们，热，粮，口，文，习，大，小");
        // The query is long enough that the Words section fills a page and ends with Show more.
        List<String> rows = results(main);
        int words = rows.indexOf("Words");
        assertTrue(rows.toString(), words >= 0);
        // The last shown row offers more because the Words page is full.
        assertEquals(rows.toString(), "Show more", rows.get(rows.size() - 1));

        ListView list = main.findViewById(R.id.search_fragment_listview);
        // The adapter's last item is the Show more row; a freshly built row carries the click
        // handler that loads the next page.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        TestApp.idle();

        // The section is loaded again with its own words.
        rows = results(main);
        words = rows.indexOf("Words");
        assertTrue(rows.toString(), words >= 0);
        assertTrue(rows.get(words + 1).startsWith("你好 ni3 hao3"));
        // The header plus the 31 words make words + 32 rows, so Words is last and no Show more
        // follows it.
        assertEquals(words + 32, rows.size());
    }

    @Test
    public void recognisedTextWhoseLastCharacterAloneIsAWordLooksItUp() throws Exception {
        MainActivity main = start();
        BaseFragment data = main.getDataFragment();

        // 猫 is no entry here, 狗 is: the lookup of the text read from a picture starts at 狗.
        SearchResult result = data.getLookupSource().getQueryStrategy().resultFromTranslation(data, "猫狗");
        // Usable means a match was found even though the text's first character has no entry.
        assertTrue(result.isUsable());
        // Entry text joins simplified form, traditional form and pinyin with tabs.
        assertEquals("狗\t狗\tgou3", result.getItems().get(0).getText());
        // offset 1 is the index in "猫狗" where the matched word starts.
        assertEquals(1, result.offset);
    }

    @Test
    public void exampleSectionShowsMoreOnRequest() {
        installExamples();
        MainActivity main = start();

        // Six of the nine sentences hold 我: 1, 3, 4, 5, 6 and 8.
        search(main, "我");
        List<String> rows = results(main);
        int examples = rows.indexOf("Example sentences");
        assertTrue(rows.toString(), examples >= 0);
        assertEquals(rows.toString(), "Show more", rows.get(rows.size() - 1));
        // The first page holds five of them between the header and Show more.
        assertEquals(5, rows.size() - examples - 2);
        // Sentence 1, 我爱狗, leads the page.
        assertTrue(rows.get(examples + 1).startsWith("我爱狗"));

        tapRow((ListView) main.findViewById(R.id.search_fragment_listview), "Show more");

        rows = results(main);
        // After more, all six follow the header with nothing after them, ending with sentence 8,
        // which has no translation and still shows.
        assertEquals(6, rows.size() - rows.indexOf("Example sentences") - 1);
        assertTrue(rows.get(rows.size() - 1).startsWith("我爱Tom"));
    }

    @Test
    public void exampleSearchAddsTranslationMatchesToSentenceMatches() {
        installExamples();
        MainActivity main = start();

        // "Tom" is a word of sentence 8 and of the translation of sentence 9, whose translation
        // also points at a sentence the database does not hold.
        search(main, "Tom");

        List<String> rows = results(main);
        int examples = rows.indexOf("Example sentences");
        assertTrue(rows.toString(), examples >= 0);
        // Exactly two rows: sentence 8 found by its own text and sentence 9 by its translation;
        // the link to 99 adds nothing.
        assertEquals(rows.toString(), examples + 3, rows.size());
        assertTrue(rows.get(examples + 1).startsWith("我爱Tom"));
        assertTrue(rows.get(examples + 2).startsWith("汤姆是学生"));
        // The row found through its translation shows that English text too.
        assertTrue(rows.get(examples + 2).contains("Tom is a student."));
    }

    // D2

    @Test
    public void emptyQueryShowsHistoryAndWordLists() throws Exception {
        MainActivity main = start();
        // The word list is created so the Lists section has an entry to show and to tap.
        WordListManager.getInstance().createList(new WordList("Animals", "zh", new Date()), main, false);

        // The five entries opened last, newest first.
        String[] opened = {"人 ren2", "十 shi2", "口 kou3", "大 da4", "狗 gou3"};
        // Each entry is found by its first character and opened, then the app goes back to the
        // dictionary, so every entry is recorded as opened.
        for (String entry : opened) {
            search(main, entry.substring(0, 1));
            tapRow((ListView) main.findViewById(R.id.search_fragment_listview), entry);
            // to_dictionary returns to the search list, checked before the next round begins.
            main.findViewById(R.id.to_dictionary).performClick();
            TestApp.idle();
            assertTrue(current(main) instanceof SearchFragment);
        }
        // An empty query turns the list into history and word lists.
        search(main, "");

        List<String> rows = results(main);
        assertEquals("History", rows.get(0));
        // Newest first, so row 1 is the last one opened, 狗 gou3, and row 5 is the first, 人 ren2.
        for (int i = 0; i < opened.length; i++) {
            assertTrue(rows.toString(), rows.get(1 + i).startsWith(opened[opened.length - 1 - i]));
        }
        // A full page of history offers more.
        assertEquals(rows.toString(), "Show more", rows.get(6));
        int lists = rows.indexOf("Lists");
        // Lists sits right after Show more at index 7: the History header, five entries, then Show
        // more.
        assertEquals(rows.toString(), 7, lists);
        assertEquals("Animals", rows.get(lists + 1));

        // Tapping the list opens its export page, which gets the list name in its arguments.
        tapRow((ListView) main.findViewById(R.id.search_fragment_listview), "Animals");
        assertTrue(current(main) instanceof WordlistExportFragment);
        assertEquals("Animals", current(main).getArguments().getString("Wordlist name"));
    }

    // D3

    @Test
    public void entryPageShowsTheWordItsCharactersAndMeasureWords() {
        MainActivity main = start();
        search(main, "学生");
        // The row start includes the pinyin, so the two-character word is opened and not one of
        // its characters.
        tapRow((ListView) main.findViewById(R.id.search_fragment_listview), "学生 xue2 sheng5");

        assertTrue(current(main) instanceof EntryDetailsFragment);
        assertEquals("学生", shown(main, R.id.dictionary_view_simplified));
        assertEquals("學生", shown(main, R.id.dictionary_view_traditional));
        assertEquals("xue2 sheng5", shown(main, R.id.dictionary_view_alphabet));
        // Glosses are numbered one to a line, and the measure-word gloss is kept as written.
        assertEquals("1) student\n2) schoolchild\n3) CL:個|个[ge4],名[ming2],位[wei4]",
                shown(main, R.id.dictionary_view_translations));
        // A word of two characters has no stroke order of its own.
        assertEquals("", shown(main, R.id.character_information_layout));
        String characters = shown(main, R.id.dictionary_view_characters_simplified);
        // Each character is listed with its own reading, so 生 shows sheng1 although the word reads
        // sheng5.
        assertTrue(characters, characters.startsWith("学 xue2 to learn") && characters.contains("生 sheng1"));
        String classifiers = shown(main, R.id.dictionary_view_classifiers);
        // The measure words come from the CL: gloss, with 个 shown beside its traditional form 個.
        assertTrue(classifiers, classifiers.contains("个 個 ge4") && classifiers.contains("名 ming2")
                && classifiers.contains("位 wei4"));

        // A character of the word opens its own entry, with its strokes and radicals.
        ViewGroup list = current(main).getView().findViewById(R.id.dictionary_view_characters_simplified);
        // The first child is the row of 学.
        list.getChildAt(0).performClick();
        TestApp.idle();
        assertEquals("学", shown(main, R.id.dictionary_view_simplified));
        View strokes = current(main).getView().findViewById(R.id.kanji_view_svg);
        assertEquals(View.VISIBLE, strokes.getVisibility());
        // Measured with no width (an unspecified pass), the stroke grid keeps one column.
        strokes.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(strokes.getMeasuredHeight() > 0);
        String info = shown(main, R.id.character_information_layout);
        // The character panel lists the radicals of 学 and its stroke count.
        assertTrue(info, info.contains("Radicals: ⺌冖子") && info.contains("8 strokes"));
        // The traditional form 學 has no stroke data here: its panel stays hidden.
        assertEquals("", shown(main, R.id.traditional_character_information_layout));

        // The favourite star stands for this entry.
        assertEquals(View.VISIBLE, main.findViewById(R.id.favorite_button).getVisibility());
    }

    // D4

    @Test
    public void withoutExampleDatabaseTheEntryPageOffersTheDownload() {
        MainActivity main = start();
        search(main, "狗");
        tapRow((ListView) main.findViewById(R.id.search_fragment_listview), "狗 gou3");

        // With no example database installed, this view offers the download, its size given in
        // brackets.
        TextView offer = current(main).getView().findViewById(R.id.dictionary_view_download_tatoeba);
        assertTrue(offer.getText().toString(), offer.getText().toString().startsWith("Download example sentences ("));
        // The click starts DatabasesActivity; the intent is read from the shadow instead of the
        // activity being launched.
        offer.performClick();
        TestApp.idle();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DatabasesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void entryPageShowsAnExampleAndAllExamplesOnRequest() {
        installExamples();
        MainActivity main = start();
        search(main, "狗");
        tapRow((ListView) main.findViewById(R.id.search_fragment_listview), "狗 gou3");

        // The first example of the entry, with its translation (the sentence is drawn with its pinyin).
        String example = shown(main, R.id.dictionary_view_tatoeba_example);
        // The example of sentence 2 comes first because the entry lists ids 2, 1, 99.
        assertTrue(example, example.contains("Dogs are good."));
        TextView all = current(main).getView().findViewById(R.id.dictionary_view_download_tatoeba);
        // With examples installed, the same view offers all of them instead of the download.
        assertEquals("Show all example sentences", all.getText().toString());
        all.performClick();
        TestApp.idle();

        assertTrue(current(main) instanceof TatoebaFragment);
        ListView list = (ListView) current(main).getView();
        List<String> sentences = rows(list);
        // Only two sentences, because id 99 has no sentence and is left out.
        assertEquals(sentences.toString(), 2, sentences.size());
        assertTrue(sentences.get(0).startsWith("狗是好狗"));
        assertTrue(sentences.get(1).startsWith("我爱狗"));

        // A word of a sentence opens its entry.
        View sentence = list.getAdapter().getView(1, null, list);
        // The drawn sentence is the first child of its container.
        FuriganaViewLegacy words = (FuriganaViewLegacy) ((ViewGroup) sentence.findViewById(R.id.tatoeba_japanese)).getChildAt(0);
        // Moving from -1, no selection, by one word selects the first word, 我, and that opens its
        // entry.
        words.moveSelection(-1, 1);
        TestApp.idle();
        assertTrue(current(main) instanceof EntryDetailsFragment);
        assertEquals("我", shown(main, R.id.dictionary_view_simplified));
    }

    @Test
    public void anExampleSentenceIsLaidOutAtAnyWidth() throws Exception {
        installExamples();
        MainActivity main = start();
        search(main, "Tom");

        ListView list = main.findViewById(R.id.search_fragment_listview);
        View row = null;
        // Walks the adapter items until the example whose plain text is 我爱Tom; past the end
        // getItem fails, so a missing row fails the test.
        for (int i = 0; row == null; i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof TatoebaPanel && ((TatoebaPanel) item).plainText.equals("我爱Tom")) {
                row = list.getAdapter().getView(i, null, list);
            }
        }
        View sentence = ((ViewGroup) row.findViewById(R.id.tatoeba_japanese)).getChildAt(0);
        // Measured with no width (an unspecified pass), each word is still placed, "Tom" whole.
        Thread measure = new Thread(() -> sentence.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)));
        // A daemon thread, so a measure that never returns does not keep the JVM alive; join gives
        // it ten seconds.
        measure.setDaemon(true);
        measure.start();
        // The measure runs off the test thread so a loop that never ends becomes a failure here
        // instead of a hung run.
        measure.join(10000);
        assertFalse("measuring without width does not end", measure.isAlive());
        assertTrue(sentence.getMeasuredHeight() > 0);
    }

    // D5

    @Test
    public void radicalsPickCharactersIntoTheQuery() {
        MainActivity main = start();
        // The radicals button shows the radical table and the suggestion strip.
        main.findViewById(R.id.radicals_button).performClick();
        TestApp.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.radicals_container).getVisibility());

        RadicalSearchViewCn radicals = main.findViewById(R.id.radical_input_view);
        SuggestionView suggestions = main.findViewById(R.id.radical_suggestion_view);
        // 亻 narrows the suggestions to the three characters with it in this data; adding 立 leaves
        // only 位.
        tapRadical(radicals, "亻");
        assertEquals(List.of("们", "位", "你"), suggestionTexts(suggestions));
        tapRadical(radicals, "立");
        assertEquals(List.of("位"), suggestionTexts(suggestions));

        RecyclerView.Adapter adapter = suggestions.getAdapter();
        // Position 0 is bound into a new holder and clicked, as a tap on the first suggestion
        // would be.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(suggestions, 0);
        adapter.bindViewHolder(holder, 0);
        holder.itemView.performClick();
        TestApp.idle();

        // The picked character replaces the query text.
        assertEquals("位", ((EditText) main.findViewById(R.id.dictionary_search_text)).getText().toString());
        // The picked radicals are cleared for the next character.
        assertEquals(0, suggestionTexts(suggestions).size());
        // Row 1, because row 0 is the section header.
        assertTrue(results(main).get(1).startsWith("位 wei4"));
    }

    private static void tapRadical(RadicalSearchViewCn view, String radical) {
        // The radical table is taken as square cells 40dp wide, filled row by row from the left.
        float cell = 40 * view.getResources().getDisplayMetrics().density;
        // Columns that fit the laid-out width; zero while the view has no width yet.
        int columns = (int) (view.getWidth() / cell);
        assertTrue("radical table not laid out", columns > 0);
        int index = 0;
        // An anonymous subclass reaches getRadicalCharacters through rows(), giving the groups in
        // the order the table draws them.
        for (String[] row : new RadicalSearchViewCn(view.getContext()) {
            String[][] rows() {
                return getRadicalCharacters();
            }
        }.rows()) {
            // Each group takes one cell before its radicals, so the first radical of the first
            // group is cell 1.
            index++;
            for (String r : row) {
                if (r.equals(radical)) {
                    // The centre of the cell: column index % columns, row index / columns; index
                    // 12 with 10 columns gives column 2, row 1.
                    float x = (index % columns + 0.5f) * cell, y = (index / columns + 0.5f) * cell;
                    long now = SystemClock.uptimeMillis();
                    // A down and an up at the same point and time make a tap.
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
                    TestApp.idle();
                    return;
                }
                index++;
            }
        }
        throw new AssertionError("no radical " + radical);
    }

    private static List<String> suggestionTexts(SuggestionView view) {
        List<String> texts = new ArrayList<>();
        // Every position is bound into a fresh holder, and cells with no text are skipped.
        RecyclerView.Adapter adapter = view.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(view, 0);
            adapter.bindViewHolder(holder, i);
            String text = ((TextView) holder.itemView).getText().toString();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return texts;
    }

    // D6

    @Test
    public void strokeOrderOfTheEntryPlaysInSvgActivity() {
        MainActivity main = start();
        search(main, "狗");
        tapRow((ListView) main.findViewById(R.id.search_fragment_listview), "狗 gou3");

        View panel = current(main).getView().findViewById(R.id.character_information_layout);
        // The stroke panel's paths view starts SvgActivity with the strokes in the intent.
        panel.findViewById(R.id.paths).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SvgActivity.class.getName(), intent.getComponent().getClassName());
        // Strokes are joined by "|", and 狗 has eight.
        assertEquals(8, intent.getStringExtra("svg_data").split("\\|").length);

        SvgActivity svg = Robolectric.buildActivity(SvgActivity.class, intent).setup().get();
        assertFalse(svg.isFinishing());
        assertNotNull(svg.findViewById(R.id.svg_main_view));

        // Without svg_data the activity finishes during setup.
        SvgActivity empty = Robolectric.buildActivity(SvgActivity.class, new Intent(main, SvgActivity.class)).setup().get();
        assertTrue(empty.isFinishing());
    }

    /**
     * Stroke data with a line by relative steps, a smooth curve after a line (whose first control
     * point is its start, so it is straight) and a second line after a close and a move: each is
     * drawn across the middle (x 50) of its height, in the animation and in an entry's stroke grid.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void strokesOfRelativeAndSmoothCommandsAreDrawnWhereTheyLead() {
        // Three strokes separated by "|", the third holding two lines; each stroke is checked at x
        // 50 and its own height.
        String strokes = "M10,20 l80,0|M10,50 S90,50 90,50|M10,70 L90,70 Z M10,90 L90,90";
        // The heights of the first, second and last lines; the line at y 70 is not checked.
        int[] heights = {20, 50, 90};

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SvgActivity.class).putExtra("svg_data", strokes);
        SvgActivity svg = Robolectric.buildActivity(SvgActivity.class, intent).setup().get();
        TestApp.idle();
        View animation = svg.findViewById(R.id.svg_main_view);
        Bitmap drawn = drawn(animation);
        // Strokes live in a 109-unit box scaled to the view's width.
        float scale = animation.getWidth() / 109f;
        for (int y : heights) {
            // A pixel that is not white at x 50 and the stroke's height shows a line was drawn
            // there.
            assertNotEquals("y " + y, Color.WHITE, drawn.getPixel((int) (50 * scale), (int) (y * scale)));
        }

        // The character panel of the entry page.
        View panel = svg.getLayoutInflater().inflate(R.layout.character_information, null);
        KanjiWritingCell grid = panel.findViewById(R.id.kanji_view_svg);
        grid.setPath(strokes);
        // 320 pixels exactly in width and unbounded in height, so the grid picks its own columns
        // and grows downward.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, grid.getMeasuredWidth(), grid.getMeasuredHeight());
        drawn = drawn(grid);
        // The move after the close starts a fourth stroke; the fourth cell shows them all (cells
        // 48dp, 3dp apart, centred in rows).
        float density = grid.getResources().getDisplayMetrics().density, size = 48 * density, gap = 3 * density;
        // Columns that fit after a leading gap; at density 1, (320 - 3) / 51 gives 6 columns.
        int columns = (int) ((320 - gap) / (size + gap));
        // The left edge of cell 3: the grid is centred by its leftover width, plus one gap, plus
        // three cells; at density 1, (320 - 306 - 3) / 2 + 3 + 153 = 161.5.
        float left = (320 - columns * (size + gap) - gap) / 2 + gap + (3 % columns) * (size + gap);
        // At density 1 cell 3 is still in row 0, so its top is one gap down.
        float top = gap + (3 / columns) * (size + gap);
        // Each cell scales the 109-unit box down to its 48dp size.
        scale = size / 109;
        for (int y : heights) {
            assertNotEquals("y " + y, Color.WHITE, drawn.getPixel((int) (left + 50 * scale), (int) (top + y * scale)));
        }
    }

    private static Bitmap drawn(View view) {
        // The bitmap takes the view's laid-out size; a view with zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // D7

    @Test
    public void analyserTextIsSpokenOrTheVoiceIsOffered() {
        // Shut down first so this test makes its own engine instead of reusing one left from an
        // earlier test.
        SpeechPlayer.shutdown();
        MainActivity main = start();
        main.findViewById(R.id.to_analyser).performClick();
        TestApp.idle();
        ((EditText) main.findViewById(R.id.analyser_edit_text)).setText("你好");

        // No Chinese voice: the install offer.
        main.findViewById(R.id.text_to_speech_analyser_button).performClick();
        TestApp.idle();
        // The shadow engine never reports that it is ready on its own, so initSpeech calls its
        // init listener.
        initSpeech();
        // Any hint dialogs shown first are dismissed until the install offer is found.
        AlertDialog offer = dialogTitled("Language not available");
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // Accepting the offer starts the platform's install-voice-data action.
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(main).getNextStartedActivity().getAction());

        // With Chinese now available, the second tap speaks instead of offering the install.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        main.findViewById(R.id.text_to_speech_analyser_button).performClick();
        TestApp.idle();
        initSpeech();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("你好", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.SIMPLIFIED_CHINESE, shadowOf(tts).getCurrentLanguage());
        SpeechPlayer.shutdown();
    }

    @Test
    public void exampleSentenceIsSpokenInChineseAtTheFirstTap() throws Exception {
        // As in a new process: no engine and no language read yet.
        SpeechPlayer.shutdown();
        // defaultLocale is set to null so the first tap starts with no language read, as in a new
        // process.
        Field defaultLocale = SpeechPlayer.class.getDeclaredField("defaultLocale");
        defaultLocale.setAccessible(true);
        defaultLocale.set(null, null);
        installExamples();
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        MainActivity main = start();
        search(main, "我");

        ListView list = main.findViewById(R.id.search_fragment_listview);
        List<String> rows = results(main);
        // The row right after the header is sentence 1, 我爱狗.
        View sentence = list.getAdapter().getView(rows.indexOf("Example sentences") + 1, null, list);
        sentence.findViewById(R.id.text_to_speech_tatoeba_jp_button).performClick();
        TestApp.idle();
        initSpeech();

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The sentence is spoken, in Chinese, by the first tap once init has run.
        assertEquals("我爱狗", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.SIMPLIFIED_CHINESE, shadowOf(tts).getCurrentLanguage());
        SpeechPlayer.shutdown();
    }

    /** Closes the dialogs shown before the one with the title (hints) and returns that one. */
    private static AlertDialog dialogTitled(String title) {
        // At most ten dialogs; each dismissal lets the one below it become the latest.
        for (int i = 0; i < 10; i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(dialog);
            // String.valueOf turns a missing title into "null", which never equals the title
            // sought.
            if (title.equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                return dialog;
            }
            dialog.dismiss();
            TestApp.idle();
        }
        throw new AssertionError("no dialog " + title);
    }

    private static void initSpeech() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // onInit is fired only for an engine that has spoken nothing and is still running, so a
        // call after speech has already happened does nothing.
        if (tts != null && shadowOf(tts).getLastSpokenText() == null && !shadowOf(tts).isShutdown()) {
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            TestApp.idle();
        }
    }

    // D8

    @Test
    public void sharedTextIsTranslated() {
        // The text arrives as EXTRA_TEXT, the way a share from another app delivers it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HanyouTranslateActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "dog");
        HanyouTranslateActivity translate = Robolectric.buildActivity(HanyouTranslateActivity.class, intent).setup().get();
        TestApp.idle();

        ListView list = translate.findViewById(R.id.translator_listview);
        List<String> rows = rows(list);
        // This list has no section headers and places 狗窝 among the other matches, unlike the
        // search list.
        assertEquals(List.of("狗粮 gou3 liang2 dog food", "狗窝 gou3 wo1 doghouse", "热狗 re4 gou3 hot dog",
                "狗 gou3 dog"), rows);
        // Four results fit, so the Show more button stays gone.
        assertEquals(View.GONE, translate.findViewById(R.id.show_more_button).getVisibility());

        tapRow(list, "狗 gou3");
        assertTrue(TestApp.currentFragment(translate) instanceof EntryDetailsFragment);
        assertEquals("狗", shown(translate, R.id.dictionary_view_simplified));
    }

    @Test
    public void textWithoutEntriesIsEchoed() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HanyouTranslateActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "xyzzy");
        HanyouTranslateActivity translate = Robolectric.buildActivity(HanyouTranslateActivity.class, intent).setup().get();
        TestApp.idle();

        ListView list = translate.findViewById(R.id.translator_listview);
        List<String> rows = rows(list);
        // A text with no entries comes back as a single row holding the text itself.
        assertEquals(1, rows.size());
        assertTrue(rows.toString(), rows.get(0).startsWith("xyzzy"));

        // The echo is no entry: its page stays empty and offers no star.
        tapRow(list, "xyzzy");
        assertTrue(TestApp.currentFragment(translate) instanceof EntryDetailsFragment);
        assertEquals("", shown(translate, R.id.dictionary_view_simplified));
        // INVISIBLE keeps the star's space in the layout while hiding it.
        assertEquals(View.INVISIBLE, translate.findViewById(R.id.favorite_button).getVisibility());
    }

    // D9

    @Test
    public void analyserSplitsTextIntoWordsAndShowsTheirEntries() {
        MainActivity main = start();
        main.findViewById(R.id.to_analyser).performClick();
        TestApp.idle();
        AnalyserFragment analyser = (AnalyserFragment) current(main);

        ((EditText) main.findViewById(R.id.analyser_edit_text)).setText("我爱你中国");
        main.findViewById(R.id.analyser_analyse_button).performClick();
        TestApp.idle();
        // The analysed text appears in its scroll view once analysis has run.
        assertEquals(View.VISIBLE, main.findViewById(R.id.analyser_furigana_scroll).getVisibility());

        // Each arrow press moves to the next word and opens its popup.
        assertEquals("我爱你", nextWord(main));
        assertEquals("中国", nextWord(main));
        // Stepping through words keeps the analyser on screen instead of opening an entry page.
        assertEquals(analyser, current(main));
    }

    @Test
    public void analyserBreaksTheLinesWhereTheTextDoes() {
        MainActivity main = start();
        main.findViewById(R.id.to_analyser).performClick();
        TestApp.idle();
        ((EditText) main.findViewById(R.id.analyser_edit_text)).setText("我爱你\n中国\n你好");
        main.findViewById(R.id.analyser_analyse_button).performClick();
        TestApp.idle();

        // The top of each word as the arrows step through them: one word a line.
        FuriganaViewLegacy text = main.findViewById(R.id.analysed_text_view);
        List<String> words = new ArrayList<>();
        List<Float> tops = new ArrayList<>();
        // The popup listener records each selected word and the top of its box.
        text.setPopupListener((bounds, token) -> {
            words.add(token.surface);
            tops.add(bounds.top);
        });
        for (int i = 0; i < 3; i++) {
            // Each call moves one word on from the current selection, starting from no selection.
            text.moveSelection(text.selectedIndex, 1);
        }
        assertEquals(List.of("我爱你", "中国", "你好"), words);
        // Strictly rising tops show that each word sits on a line of its own, following the line
        // breaks.
        assertTrue(tops.toString(), tops.get(0) < tops.get(1) && tops.get(1) < tops.get(2));
    }

    @Test
    public void wordsOfAQueryAreTheSplitWithFewerPieces() {
        MainActivity main = start();

        // 十分 + 子 would leave 子, which is no word here; 十 + 分子 are both words. 十 is shown
        // already among the characters of the query.
        search(main, "十分子");

        List<String> rows = results(main);
        int words = rows.indexOf("Words");
        assertTrue(rows.toString(), words >= 0);
        // Only one word row: 十 is not repeated under Words.
        assertEquals(rows.toString(), words + 2, rows.size());
        assertTrue(rows.get(words + 1).startsWith("分子 fen1 zi3 molecule"));
    }

    @Test
    public void analysedTextAnswersTapsBeforeAnalysisAndAfterARestore() {
        MainActivity main = start();
        main.findViewById(R.id.to_analyser).performClick();
        TestApp.idle();
        FuriganaViewLegacy text = main.findViewById(R.id.analysed_text_view);
        TranslationListView popup = main.findViewById(R.id.analyser_translationView);
        // A tap or an arrow before any text is analysed shows nothing.
        tap(text, 10, 20);
        main.findViewById(R.id.analyser_right_arrow).performClick();
        // The popup stays gone because no words exist yet.
        assertEquals(View.GONE, popup.getVisibility());

        ((EditText) main.findViewById(R.id.analyser_edit_text)).setText("我爱你中国");
        main.findViewById(R.id.analyser_analyse_button).performClick();
        TestApp.idle();

        // The words come back from a saved state, as after the process had ended: the arrow does
        // nothing before they are laid out again, and after that a tap on the first word shows it.
        restoreFromParcel(text);
        main.findViewById(R.id.analyser_right_arrow).performClick();
        assertEquals(View.GONE, popup.getVisibility());
        // requestLayout and a measure at the current width lay the restored words out again before
        // the tap.
        text.requestLayout();
        text.measure(View.MeasureSpec.makeMeasureSpec(text.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tap(text, 10, 20);
        // After the new layout the tap at the start of the text hits the first word.
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("我爱你", ((ResultElement) popup.getAdapter().getItem(0)).getKeywords()[0]);
    }

    private static void tap(View view, float x, float y) {
        // A down and an up at one point and time, then an idle so the click handling runs.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.idle();
    }

    /** Saves the view's state through a parcel, as the system does when a process ends, and restores it. */
    private static void restoreFromParcel(View view) {
        SparseArray<Parcelable> state = new SparseArray<>();
        view.saveHierarchyState(state);
        Bundle saved = new Bundle();
        saved.putSparseParcelableArray("views", state);
        // The state passes through a real Parcel, so only what the view's saved state writes
        // survives.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        // The parcel is rewound to its start before reading.
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The class loader lets the bundle rebuild the view's own saved-state class when it is
        // read.
        read.setClassLoader(view.getClass().getClassLoader());
        view.restoreHierarchyState(read.getSparseParcelableArray("views"));
    }

    /** Steps to the next word with the arrow and returns the headword its popup shows first. */
    private static String nextWord(Activity main) {
        main.findViewById(R.id.analyser_right_arrow).performClick();
        TestApp.idle();
        TranslationListView popup = main.findViewById(R.id.analyser_translationView);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // The first item of the popup is the first entry found for the selected word.
        ResultElement first = (ResultElement) popup.getAdapter().getItem(0);
        // The first keyword is the headword, e.g. "我爱你" for the first word of "我爱你中国".
        return first.getKeywords()[0];
    }
}
