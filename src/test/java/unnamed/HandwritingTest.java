/*
 * Robolectric tests that start the app through TestApp, open either the draw screen or the search
 * pad, and write 十 and 人 as synthetic touch strokes. write scales the unit-square stroke arrays
 * into a box and sends them as down, move and up events; click, write and frames each call
 * TestApp.idle afterwards so the app can react before anything is checked. Results are read from
 * view state: button text, visibility, suggestion and candidate lists, and pixel colours got by
 * drawing a view into a bitmap. After recognition or undo, frames must run before positions or the
 * popup are checked, since the strokes shrink on screen first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivorio.activities.DrawView;
import com.brivorio.drawing.DrawInputView;
import com.brivorio.hanyou.MainActivity;
import com.brivorio.hanyou.R;
import com.brivorio.hanyou.TestApp;
import com.brivorio.popups.TranslationListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handwriting: the draw screen (H1) and the search pad (H2), from the app's start. Drawing is real
 * only in Robolectric's native graphics mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandwritingTest {

    /** Strokes of 十 and 人 in a unit square (x, y pairs, one array per stroke). */
    private static final float[][] TEN = {{0.1f, 0.42f, 0.9f, 0.42f}, {0.5f, 0.1f, 0.5f, 0.9f}};
    /**
     * The first stroke bends at (0.45, 0.45) from top middle to lower left; the second starts at
     * (0.48, 0.4), beside that bend, and runs to the lower right.
     */
    private static final float[][] PERSON = {{0.5f, 0.1f, 0.45f, 0.45f, 0.1f, 0.9f}, {0.48f, 0.4f, 0.9f, 0.9f}};

    /** Draws the strokes by touch events, scaled to a square of side size at (left, top). */
    private static void write(View view, float[][] strokes, float left, float top, float size) {
        // All events of one stroke share the down time taken here, as one gesture; the next stroke
        // starts a new gesture.
        for (float[] stroke : strokes) {
            long down = SystemClock.uptimeMillis();
            for (int i = 0; i < stroke.length; i += 2) {
                // For TEN's four-value strokes, i = 0 gives DOWN and i = 2 gives UP. For PERSON's
                // six-value first stroke, i = 0, 2 and 4 give DOWN, MOVE and UP.
                int action = i == 0 ? MotionEvent.ACTION_DOWN
                        : i == stroke.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                // A MOVE to the last point goes out just before UP, so even a two-point stroke has
                // a move between its down and up.
                if (action == MotionEvent.ACTION_UP) {
                    touch(view, down, MotionEvent.ACTION_MOVE, left + stroke[i] * size, top + stroke[i + 1] * size);
                }
                touch(view, down, action, left + stroke[i] * size, top + stroke[i + 1] * size);
            }
        }
        // Idles once, after all strokes, not after each one.
        TestApp.idle();
    }

    private static void touch(View view, long down, int action, float x, float y) {
        // Event time is the current uptime, down time is the stroke's; the meta state is 0.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void click(View root, int id) {
        // performClick returns true only when a click listener ran, so this also fails when the id
        // has no listener.
        assertTrue(root.findViewById(id).performClick());
        TestApp.idle();
    }

    /** Draws the screen as the display would, frame by frame for the given time. */
    private static void frames(View root, long millis) {
        // The root must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // t steps 0, 20, …, millis inclusive, so 500 gives 26 draws, each followed by a 20 ms
        // sleep and an idle.
        for (long t = 0; t <= millis; t += 20) {
            root.draw(new Canvas(bitmap));
            SystemClock.sleep(20);
            TestApp.idle();
        }
    }

    /** Columns from x = from to x = to of the view's picture holding a pixel of the given colour. */
    private static int columnsWith(View view, int color, int from, int to) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int columns = 0;
        // Counts columns, not pixels: the inner loop breaks at the first match, and x runs from
        // from up to but not including to. Colours must match exactly, alpha included.
        for (int x = from; x < to; x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    columns++;
                    break;
                }
            }
        }
        return columns;
    }

    private static List<String> suggestions(View root) {
        RecyclerView list = root.findViewById(R.id.input_method_suggestion_view);
        List<String> texts = new ArrayList<>();
        // getChildCount covers only the item views laid out now, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    // H1
    @Test
    public void drawnCharactersAreBoxedRecognisedAndLookedUp() {
        MainActivity main = TestApp.start();
        click(main.getWindow().getDecorView(), R.id.drawer_draw_button);
        View root = main.getWindow().getDecorView();
        DrawView draw = root.findViewById(R.id.drawView);
        // A box of 0.8 of half the smaller side: for a 1080×1920 view, min(540, 960) × 0.8 = 432.
        float size = Math.min(draw.getWidth() / 2f, draw.getHeight() / 2f) * 0.8f;
        // With those numbers 十 spans x 98 to 530 and 人 spans 550 to 982, 20 px apart on either
        // side of the centre line.
        write(draw, TEN, draw.getWidth() / 2f - size - 10, draw.getHeight() / 4f, size);
        write(draw, PERSON, draw.getWidth() / 2f + 10, draw.getHeight() / 4f, size);

        Button action = root.findViewById(R.id.draw_recognition);
        click(root, R.id.draw_recognition);
        // After recognition the button offers manual correction instead.
        assertEquals(main.getString(R.string.manual), action.getText().toString());
        // a red box around each character
        int red = main.getResources().getColor(R.color.BaseRed);
        // Each half must hold red, so each character got its own box.
        assertTrue(columnsWith(draw, red, 0, draw.getWidth() / 2) > 0);
        assertTrue(columnsWith(draw, red, draw.getWidth() / 2, draw.getWidth()) > 0);

        // the strokes shrink, then the popup shows the dictionary entries of what was written
        frames(root, 500);
        assertEquals(View.VISIBLE, root.findViewById(R.id.scroller).getVisibility());
        TranslationListView popup = root.findViewById(R.id.translationView);
        assertTrue(popup.getAdapter().getCount() > 0);
        // The popup lists the entries of the first character first.
        assertEquals("十", ((ResultElement) popup.getAdapter().getItem(0)).getTitle());

        // manual correction: the candidates of each character, the recognised one first
        click(root, R.id.draw_recognition);
        List<String> candidates = manualLists(root);
        assertEquals(2, candidates.size());
        // Each list's text begins with the recognised character.
        assertEquals('十', candidates.get(0).charAt(0));
        assertEquals('人', candidates.get(1).charAt(0));

        // back to the popup, then to the lists again: still one list per character
        click(root, R.id.draw_recognition);
        assertEquals(View.VISIBLE, root.findViewById(R.id.scroller).getVisibility());
        click(root, R.id.draw_recognition);
        assertEquals(2, manualLists(root).size());
    }

    @Test
    public void strokesSpanningMoreThanTheirShareShrinkToIt() {
        MainActivity main = TestApp.start();
        View root = main.getWindow().getDecorView();
        click(root, R.id.drawer_draw_button);
        DrawView draw = root.findViewById(R.id.drawView);
        View manual = root.findViewById(R.id.manual);
        // the layout's max_pop_up_height; the popup margin follows the shrunk strokes
        float share = 0.3f;
        float margin = main.getResources().getDimension(R.dimen.pop_up_margin);

        // a character about 0.7 of the view high keeps 0.3 of the height; the lists start below
        float size = draw.getHeight() * 0.85f;
        write(draw, PERSON, (draw.getWidth() - size) / 2, (draw.getHeight() - size) / 2, size);
        recogniseAndCorrect(root);
        assertEquals(share * draw.getHeight() + margin, manual.getY(), 1);

        // written in columns, one about 0.7 of the view wide keeps 0.3 of the width
        click(root, R.id.eraser);
        click(root, R.id.horizontal_button);
        // TEN's horizontal stroke spans 0.1 to 0.9, so again 0.68 of the width.
        size = draw.getWidth() * 0.85f;
        write(draw, TEN, (draw.getWidth() - size) / 2, (draw.getHeight() - size) / 2, size);
        recogniseAndCorrect(root);
        float listWidth = main.getResources().getDimension(R.dimen.manual_size);
        // The lists sit at the right, so the strokes' share is measured from the right edge less
        // the list width.
        assertEquals(share * draw.getWidth() + margin, draw.getWidth() - listWidth - manual.getX(), 1);
    }

    // H2
    @Test
    public void padSuggestsWhatIsDrawnAndThePickedOneIsSearched() {
        MainActivity main = TestApp.start();
        View root = main.getWindow().getDecorView();
        click(root, R.id.handwriting_button);
        assertEquals(View.VISIBLE, root.findViewById(R.id.ime_container).getVisibility());
        DrawInputView pad = root.findViewById(R.id.input_view);
        // The box is 0.8 of the pad height and written 20 px in and 10 px down.
        float size = pad.getHeight() * 0.8f;

        write(pad, TEN, 20, 10, size);
        List<String> ten = suggestions(root);
        assertEquals("十", ten.get(0));

        click(root, R.id.input_eraser);
        write(pad, PERSON, 20, 10, size);
        List<String> person = suggestions(root);
        assertEquals("人", person.get(0));
        // The suggestions must change with the drawing, not just keep the same head.
        assertNotEquals(ten, person);

        RecyclerView list = root.findViewById(R.id.input_method_suggestion_view);
        // Picking the first suggestion fills the search field, empties the pad's paths and starts
        // a search.
        assertTrue(list.getChildAt(0).performClick());
        TestApp.idle();
        EditText field = root.findViewById(R.id.dictionary_search_text);
        assertEquals("人", field.getText().toString());
        assertTrue(pad.paths.isEmpty());
        ListView results = root.findViewById(R.id.search_fragment_listview);
        // The search may finish later, so its list is polled until it holds the entry.
        TestApp.waitUntil(() -> lists(results, "人"));
    }

    /** Whether the list holds the dictionary entry of the word. */
    private static boolean lists(ListView list, String word) {
        // Items that are not ResultElement are skipped; an empty adapter gives false.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ResultElement && word.equals(((ResultElement) item).getTitle())) {
                return true;
            }
        }
        return false;
    }

    /** The candidates offered for each character in manual mode. */
    private static List<String> manualLists(View root) {
        ViewGroup manual = root.findViewById(R.id.manual);
        // The lists must be showing before they are read.
        assertEquals(View.VISIBLE, manual.getVisibility());
        List<String> lists = new ArrayList<>();
        for (int i = 0; i < manual.getChildCount(); i++) {
            // Each child holds its candidates in one TextView, read whole.
            lists.add(((TextView) manual.getChildAt(i).findViewById(R.id.manual_linear)).getText().toString());
        }
        return lists;
    }

    /** Recognises (the strokes shrink on screen), then opens the candidate lists. */
    private static List<String> recogniseAndCorrect(View root) {
        // The second click only opens the lists once the first has given a result and frames has
        // let the strokes shrink.
        click(root, R.id.draw_recognition);
        frames(root, 500);
        click(root, R.id.draw_recognition);
        return manualLists(root);
    }

    @Test
    public void drawScreenUndoClearAndVerticalWriting() {
        MainActivity main = TestApp.start();
        View root = main.getWindow().getDecorView();
        click(root, R.id.drawer_draw_button);
        DrawView draw = root.findViewById(R.id.drawView);
        Button action = root.findViewById(R.id.draw_recognition);
        String translate = main.getString(R.string.translate);
        // Two boxes stacked: 十 at y 20, 人 20 px below its box, both centred on the same left edge.
        float size = Math.min(draw.getWidth(), draw.getHeight() / 2f) * 0.4f;
        float left = draw.getWidth() / 2f - size / 2;
        write(draw, TEN, left, 20, size);
        write(draw, PERSON, left, 40 + size, size);

        // written in a row, characters one above the other share a column: one character
        assertEquals(1, recogniseAndCorrect(root).size());

        // undo plays the shrinking back and drops the result; the strokes stay
        click(root, R.id.undo);
        frames(root, 500);
        // The button returns to translate; the popup and lists hide but are not gone.
        assertEquals(translate, action.getText().toString());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.scroller).getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.manual).getVisibility());

        // written in columns, each is a character of its own
        click(root, R.id.horizontal_button);
        // The mode button stays selected after the click.
        assertTrue(root.findViewById(R.id.horizontal_button).isSelected());
        List<String> column = recogniseAndCorrect(root);
        assertEquals(2, column.size());
        assertEquals('十', column.get(0).charAt(0));
        assertEquals('人', column.get(1).charAt(0));

        // clear leaves nothing to recognise
        click(root, R.id.eraser);
        click(root, R.id.draw_recognition);
        // With no strokes, recognition gives nothing and the button keeps its text.
        assertEquals(translate, action.getText().toString());

        // without a result, undo takes back the last stroke only
        write(draw, TEN, left, 20, size);
        // A bottom horizontal stroke under 十; undo must drop just this one.
        write(draw, new float[][] {{0.1f, 0.9f, 0.9f, 0.9f}}, left, 20, size);
        click(root, R.id.undo);
        List<String> undone = recogniseAndCorrect(root);
        assertEquals(1, undone.size());
        assertEquals('十', undone.get(0).charAt(0));
    }

    @Test
    public void padUndoClearDeleteKeyboardAndClearQuery() {
        MainActivity main = TestApp.start();
        View root = main.getWindow().getDecorView();
        click(root, R.id.handwriting_button);
        DrawInputView pad = root.findViewById(R.id.input_view);
        float size = pad.getHeight() * 0.8f;

        // undoing a stroke recognises again what is left
        write(pad, TEN, 20, 10, size);
        write(pad, new float[][] {{0.1f, 0.9f, 0.9f, 0.9f}}, 20, 10, size);
        // The extra stroke changes what comes first, so undo has something to restore.
        assertNotEquals("十", suggestions(root).get(0));
        click(root, R.id.input_undo);
        assertEquals("十", suggestions(root).get(0));

        // an empty pad offers one blank item
        click(root, R.id.input_eraser);
        // A cleared pad shows one item with empty text, not an empty list.
        assertEquals(Collections.singletonList(""), suggestions(root));

        // the picked character goes in at the cursor, the delete key removes the one before it
        EditText field = root.findViewById(R.id.dictionary_search_text);
        field.setText("中国");
        // The cursor sits between 中 and 国.
        field.setSelection(1);
        write(pad, PERSON, 20, 10, size);
        assertTrue(((RecyclerView) root.findViewById(R.id.input_method_suggestion_view)).getChildAt(0).performClick());
        TestApp.idle();
        // The pick goes in at index 1; the cursor then follows 人, so delete removes it.
        assertEquals("中人国", field.getText().toString());
        click(root, R.id.input_delete);
        assertEquals("中国", field.getText().toString());

        // the keyboard replaces the pad; hiding closes both
        click(root, R.id.keyboard_button);
        // The keyboard hides the pad container and is marked selected.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.ime_container).getVisibility());
        assertTrue(root.findViewById(R.id.keyboard_button).isSelected());
        click(root, R.id.handwriting_button);
        // Reopen the pad first, so hiding closes an open input.
        click(root, R.id.keyboard_hide_button);
        assertEquals(View.INVISIBLE, root.findViewById(R.id.ime_container).getVisibility());

        // clearing the query reopens the input in use
        click(root, R.id.dictionary_erase_button);
        assertEquals("", field.getText().toString());
        // The pad was the input last in use, so clearing the query shows it again.
        assertEquals(View.VISIBLE, root.findViewById(R.id.ime_container).getVisibility());
    }
}
