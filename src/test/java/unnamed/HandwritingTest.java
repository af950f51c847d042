package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.brivorio.popups.ManualListLayout;
import com.brivorio.popups.TranslationListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Handwriting: the draw screen (H1) and the search pad (H2), from the app's start. Drawing is real
 * only in Robolectric's native graphics mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandwritingTest {

    /** Strokes of 十 and 人 in a unit square (x, y pairs, one array per stroke). */
    private static final float[][] TEN = {{0.1f, 0.5f, 0.9f, 0.5f}, {0.5f, 0.1f, 0.5f, 0.9f}};
    private static final float[][] PERSON = {{0.5f, 0.1f, 0.45f, 0.45f, 0.1f, 0.9f}, {0.48f, 0.4f, 0.9f, 0.9f}};

    /** Draws the strokes by touch events, scaled to a square of side size at (left, top). */
    private static void write(View view, float[][] strokes, float left, float top, float size) {
        for (float[] stroke : strokes) {
            long down = SystemClock.uptimeMillis();
            for (int i = 0; i < stroke.length; i += 2) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN
                        : i == stroke.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                if (action == MotionEvent.ACTION_UP) {
                    touch(view, down, MotionEvent.ACTION_MOVE, left + stroke[i] * size, top + stroke[i + 1] * size);
                }
                touch(view, down, action, left + stroke[i] * size, top + stroke[i + 1] * size);
            }
        }
        TestApp.idle();
    }

    private static void touch(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void click(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
        TestApp.idle();
    }

    /** Draws the screen as the display would, frame by frame for the given time. */
    private static Bitmap frames(View root, long millis) {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (long t = 0; t <= millis; t += 20) {
            root.draw(new Canvas(bitmap));
            SystemClock.sleep(20);
            TestApp.idle();
        }
        return bitmap;
    }

    /** Columns of the view's picture holding a pixel of the given colour. */
    private static int columnsWith(View view, int color) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int columns = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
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
        float size = Math.min(draw.getWidth() / 2f, draw.getHeight() / 2f) * 0.8f;
        write(draw, TEN, draw.getWidth() / 2f - size - 10, draw.getHeight() / 4f, size);
        write(draw, PERSON, draw.getWidth() / 2f + 10, draw.getHeight() / 4f, size);

        Button action = root.findViewById(R.id.draw_recognition);
        click(root, R.id.draw_recognition);
        assertEquals(main.getString(R.string.manual), action.getText().toString());
        // a red box around each character
        int red = main.getResources().getColor(R.color.BaseRed);
        assertTrue(columnsWith(draw, red) > 4);

        // the strokes shrink, then the popup shows the dictionary entries of what was written
        frames(root, 500);
        assertEquals(View.VISIBLE, root.findViewById(R.id.scroller).getVisibility());
        TranslationListView popup = root.findViewById(R.id.translationView);
        assertTrue(popup.getAdapter().getCount() > 0);
        assertEquals("十", ((ResultElement) popup.getAdapter().getItem(0)).getTitle());

        // manual correction: the candidates of each character, the recognised one first
        click(root, R.id.draw_recognition);
        ViewGroup manual = root.findViewById(R.id.manual);
        assertEquals(View.VISIBLE, manual.getVisibility());
        assertEquals(2, manual.getChildCount());
        String ten = ((ManualListLayout) manual.getChildAt(0).findViewById(R.id.manual_linear)).getText().toString();
        String person = ((ManualListLayout) manual.getChildAt(1).findViewById(R.id.manual_linear)).getText().toString();
        assertEquals('十', ten.charAt(0));
        assertEquals('人', person.charAt(0));
    }

    // H2
    @Test
    public void padSuggestsWhatIsDrawnAndThePickedOneIsSearched() {
        MainActivity main = TestApp.start();
        View root = main.getWindow().getDecorView();
        click(root, R.id.handwriting_button);
        assertEquals(View.VISIBLE, root.findViewById(R.id.ime_container).getVisibility());
        DrawInputView pad = root.findViewById(R.id.input_view);
        float size = pad.getHeight() * 0.8f;

        write(pad, TEN, 20, 10, size);
        List<String> ten = suggestions(root);
        assertEquals("十", ten.get(0));

        click(root, R.id.input_eraser);
        write(pad, PERSON, 20, 10, size);
        List<String> person = suggestions(root);
        assertEquals("人", person.get(0));
        assertNotEquals(ten, person);

        RecyclerView list = root.findViewById(R.id.input_method_suggestion_view);
        assertTrue(list.getChildAt(0).performClick());
        TestApp.idle();
        EditText field = root.findViewById(R.id.dictionary_search_text);
        assertEquals("人", field.getText().toString());
        assertTrue(pad.paths.isEmpty());
        ListView results = root.findViewById(R.id.search_fragment_listview);
        TestApp.waitUntil(() -> results.getAdapter().getCount() > 0);
    }
}
