/*
 * Keeps pools of popup and character views for an OCR overlay, growing them on demand inside the
 * subclass's layout container. Views are handed out by index: an index past the end of a pool
 * inflates a new view, adds it to the container and appends it to the pool, while other indexes
 * reuse the stored view. The pools are created in onCreate and emptied in onDestroyView, and the
 * Hide runnables read them directly.
 */
package unnamed;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivorio.popups.ManualHorizontal;
import com.brivorio.popups.ManualVertical;

import java.util.ArrayList;
import java.util.List;

public abstract class OcrFragmentBase extends ClosableFragment {
    List<ManualHorizontal> horizontalViews;
    List<ManualVertical> verticalViews;
    List<TextView> characterViews;

    protected abstract ViewGroup getLayoutContainer()
            throws ViewNotFoundException;

    public final ManualHorizontal getHorizontalView(int id)
            throws ViewNotFoundException {
        ManualHorizontal view;
        // Only one view is appended per call: with a pool of 2, id 4 gets a new view stored at
        // position 2, so a later call with 4 inflates yet another.
        if (id >= horizontalViews.size()) {
            ViewGroup parent = getLayoutContainer();
            LayoutInflater inflater = getActivity().getLayoutInflater();
            view = (ManualHorizontal)inflater.inflate(
                    AppResources.Layouts.list_layout_horizontal_ocr, parent, false);
            // New popups start invisible and stay so until the caller shows them.
            view.setVisibility(View.INVISIBLE);
            parent.addView(view);
            horizontalViews.add(view);
        } else
            view = horizontalViews.get(id);
        // Scroll is reset on every hand-out, so a reused view never keeps the offset from its
        // previous use.
        view.setScrollX(0);
        return view;
    }

    public final ManualVertical getVerticalView(int id)
            throws ViewNotFoundException {
        ManualVertical view;
        if (id >= verticalViews.size()) {
            ViewGroup parent = getLayoutContainer();
            LayoutInflater inflater = getActivity().getLayoutInflater();
            view = (ManualVertical)inflater.inflate(
                    AppResources.Layouts.list_layout_ocr, parent, false);
            view.setVisibility(View.INVISIBLE);
            parent.addView(view);
            verticalViews.add(view);
        } else
            view = verticalViews.get(id);
        view.setScrollY(0);
        return view;
    }

    /**
     * Delegates to the activity, which getActivity returns as null once the fragment is detached,
     * so this needs an attached fragment.
     */
    public final void runOnUiThread(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }

    public final void showCharacter(String text, int characterViewId,
            final BoxRect box, final boolean selected)
            throws ViewNotFoundException {
        final TextView target;
        // Lookup and inflation run on the calling thread, while text, size and position are
        // applied in the posted runnable on the UI thread.
        if (characterViewId < characterViews.size())
            target = characterViews.get(characterViewId);
        else {
            ViewGroup parent = getLayoutContainer();
            LayoutInflater inflater = getActivity().getLayoutInflater();
            target = (TextView)inflater
                    .inflate(AppResources.Layouts.single_character_view,
                            parent, false);
            parent.addView(target);
            characterViews.add(target);
        }
        // The text is used only when a data fragment is available; otherwise the view gets null
        // text but is still placed and shown.
        String charText = null;
        try {
            getDataFragment();
            charText = text;
        } catch (DataFragmentProvider.DataFragmentException ignored) {
        }
        final String finalCharText = charText;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Text size in pixels equals the box width, so a box 40 px wide gives 40 px glyphs
                // placed at the box's left and top.
                target.setTextSize(TypedValue.COMPLEX_UNIT_PX, box.width);
                target.setText(finalCharText);
                target.setSelected(selected);
                target.setX(box.left);
                target.setY(box.top);
                target.setVisibility(View.VISIBLE);
            }
        });
    }

    public final void hideCharacterViews() {
        // Unlike HideCharacterViewsRunnable, this hides every character view, and the loop is
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (View view : characterViews)
                    view.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        horizontalViews = new ArrayList<>();
        verticalViews = new ArrayList<>();
        characterViews = new ArrayList<>();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing drops references to views from the destroyed hierarchy, so after a new view is
        // created the getters inflate fresh ones into the new container.
        if (horizontalViews != null) {
            horizontalViews.clear();
        }
        if (verticalViews != null) {
            verticalViews.clear();
        }
        if (characterViews != null)
            characterViews.clear();
    }
}
