/*
 * Runs the drawing page, where a DrawView takes the user's strokes for recognition. `onCreateView`
 * frees the orientation, inflates the layout and wires the DrawView to its buttons, its
 * translation popup views, the data fragment and a new CharacterSegmenter. The popup views start
 * hidden. `onDestroyView` undoes that wiring so the DrawView no longer points to the fragment or
 * the old views. The page type MODE_15 is the same number as ModeId.DRAW.
 */
package unnamed;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.brivorio.activities.DrawView;
import com.brivorio.activities.BrivorioActivity;
import com.brivorio.activities.Brivorio_main;
import com.brivorio.popups.TranslationListView;
import com.brivorio.popups.TranslationPopupContainer;

import java.util.LinkedList;
import java.util.List;

public final class DrawFragment extends ClosableFragment {

    @Override
    protected final int getPageType() {
        return BaseFragment.ModeId.MODE_15;
    }

    @Override
    protected final List<HintItem> getMessages(final BrivorioActivity activity) {
        final List<HintItem> list = new LinkedList<>();
        list.add(new HintItem(activity, "drawing_hint", AppResources.Strings.hint_drawing));
        list.add(HintItem.createVerticalButtonHint(activity));
        return list;
    }

    @Override
    public final void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);
        // The host must be Brivorio_main; any other activity fails this cast.
        final BrivorioActivity activity = (Brivorio_main) getActivity();
        new StringBuilder("onCreate, activity = ").append(activity);
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle)
    {
        // Frees any orientation lock left by an earlier page, letting the user rotate the drawing
        // page.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        final View view = layoutInflater.inflate(AppResources.Layouts.drawing_layout, viewGroup, false);
        // If any view is missing, the rest of the wiring is skipped, but the inflated view is
        // still returned.
        try
        {
            final DrawView drawView = (DrawView) ViewUtils.findViewOrThrow(view, AppResources.Ids.drawView);
            final Button recogniseButton = (Button) ViewUtils.findViewOrThrow(view, AppResources.Ids.draw_recognition);
            final ImageButton eraserButton = (ImageButton) ViewUtils.findViewOrThrow(view, AppResources.Ids.eraser);
            final ImageButton undoButton = (ImageButton) ViewUtils.findViewOrThrow(view, AppResources.Ids.undo);
            final TranslationPopupContainer scroller = (TranslationPopupContainer) ViewUtils.findViewOrThrow(view, AppResources.Ids.scroller);
            final FrameLayout manual = (FrameLayout) ViewUtils.findViewOrThrow(view, AppResources.Ids.manual);
            final TranslationListView translation = (TranslationListView) ViewUtils.findViewOrThrow(view, AppResources.Ids.translationView);
            final View horizontal = ViewUtils.findViewOrThrow(view, AppResources.Ids.horizontal_button);
            // The view is registered with the data side before the popup views are hidden.
            addViewToData(view);
            scroller.setVisibility(View.INVISIBLE);
            manual.setVisibility(View.INVISIBLE);
            new StringBuilder("drawView height : ").append(drawView.getHeight());
            new StringBuilder("drawView width : ").append(drawView.getWidth());
            new StringBuilder("drawView Y : ").append(drawView.getY());
            new StringBuilder("drawView X : ").append(drawView.getX());
            // If no data fragment is available, neither field is set. The buttons and context
            // views are still wired below.
            try
            {
                drawView.dataFragment = getDataFragment();
                drawView.imageData = new CharacterSegmenter();
            }
            catch (final DataFragmentProvider.DataFragmentException ignore)
            {
            }
            drawView.setButtons(recogniseButton, eraserButton, undoButton, horizontal);
            drawView.setContextViews(scroller, translation, manual);
        }
        catch (final ViewNotFoundException ignore)
        {
        }
        return view;
    }

    @Override
    public final void onDestroyView()
    {
        // Runs after the superclass, then clears the DrawView's links to the popup views, the data
        // fragment and the action button.
        super.onDestroyView();
        try
        {
            final View view = getView();
            if (view != null)
            {
                final DrawView drawView = view.findViewById(AppResources.Ids.drawView);
				if (drawView != null)
				{
					drawView.setContextViews(null, null, null);
                    drawView.dataFragment = null;
                    // The click listener is removed before the field is cleared, so the button no
                    // longer calls back into this page.
                    if (drawView.actionButton != null)
                    {
                        drawView.actionButton.setOnClickListener(null);
                        drawView.actionButton = null;
                    }
                }
                else
                {
                    // The exception only jumps out of the method: with no view or no DrawView,
                    // there is nothing to unwire.
                    throw new DrawViewMissingException();
                }
            }
            else
            {
                throw new DrawViewMissingException();
            }
        }
        catch (final DrawViewMissingException ignore)
        {
        }
    }

    /**
	 * Thrown when the draw view cannot be found
	 */
	final class DrawViewMissingException extends Exception {
	}
}
