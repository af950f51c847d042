/*
 * Hosts the OCR screen. onCreateView asks the activity for the orientation the subclass computes
 * from the data fragment, then either returns an empty placeholder while a rotation is pending or
 * inflates the OCR layout and wires a new GameRenderer's scene to the GL surface, popup and
 * translation list. Subclasses supply the orientation, the analyser and how the renderer is
 * attached. onPause, onResume and onDestroyView take the fragment's monitor around detectionView,
 * and onDestroyView tears the scene down in a fixed order.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.brivorio.activities.BrivorioActivity;
import com.brivorio.activities.BrivorioWithOrientation;
import com.brivorio.activities.Brivorio_main;
import com.brivorio.gl.DetectionSurfaceView;
import com.brivorio.popups.TranslationListView;
import com.brivorio.popups.TranslationPopupContainer;

import java.util.LinkedList;
import java.util.List;

/**
 * Abstract OCR screen. It requests an orientation first and builds the detection layout only when
 * no rotation is still pending. It owns the GameRenderer for as long as its view exists.
 */
public abstract class DetectionFragment extends OcrFragmentBase {
    /**
     * Set only when the OCR layout is built and cleared in onDestroyView; pause and resume read it
     * under the fragment's monitor.
     */
    protected DetectionSurfaceView detectionView;
    /**
     * Null until onCreateView builds the OCR layout, and null again after onAttach or
     * onDestroyView; onResume re-attaches it only when non-null.
     */
    protected GameRenderer detectionRenderer = null;
    private String fragmentTag = "OCRFragment";
    /**
     * Read in onResume: false keeps the surface view paused after the fragment resumes.
     */
    public boolean resumeDetection = true;
    /**
     * Passed unchanged to pauseRendering in onPause.
     */
    public boolean keepRenderingOnPause = true;
    private ViewGroup layoutContainer;

    @Override
    protected final ViewGroup getLayoutContainer() throws ViewNotFoundException {
        // layoutContainer is set only when onCreateView inflates the OCR layout. It stays null
        // when the empty placeholder was returned, and it is cleared again in onDestroyView. In
        // both cases callers get ViewNotFoundException.
        if (layoutContainer == null)
            throw new ViewNotFoundException();
        else
            return (ViewGroup) ViewUtils.findViewOrThrow(layoutContainer,
                    AppResources.Ids.ocr_layout_container);
    }

    /**
     * Dereferences getActivity() without a check, so it needs an attached fragment; onCreateView
     * calls it during view creation.
     */
    public final void setOrientation(int orientation) {
        // With auto-rotate off, the computed orientation is ignored and SCREEN_ORIENTATION_USER is
        // requested instead.
        if (BrivorioWithOrientation.isAutoRotateEnabled()) {
            getActivity().setRequestedOrientation(orientation);
        } else {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Returns an ActivityInfo orientation constant; onCreateView uses landscape instead when
     * fetching the data fragment throws DataFragmentException.
     */
    protected abstract int computeOrientation(BaseFragment dataFragment);

    @Override
    public List<HintItem> getMessages(BrivorioActivity context) {
        // A new list on each call, holding only the vertical button hint.
        List<HintItem> messages = new LinkedList<>();
        messages.add(HintItem.createVerticalButtonHint(context));
        return messages;
    }

    /**
     * Read by the share button and by onResume, which treats a null result as a sign that the
     * renderer still needs attaching.
     */
    public abstract DetectionRenderer getAnalyser();

    /**
     * Called from onCreateView after the surface and popup views are found; it wires the close
     * button and the share button.
     */
    protected void setupViews(LayoutInflater inflater, ViewGroup container) {
        setupCloseButton(container);
        ViewUtils.setOnClick(container,
                AppResources.Ids.wall_share_button_ocr, new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // The picture or last camera frame turned to the current orientation; the
                        // host activity must be Brivorio_main for the cast below to succeed.
                        Bitmap bitmap = getAnalyser().captureRotatedBitmap();
                        Brivorio_main act = (Brivorio_main)getActivity();
                        act.saveWallShareImage(bitmap);
                    }
                });
    }

    /**
     * Shows or hides the analyse button for the recognised text and installs a listener that opens
     * the copy menu. Returns silently when the view is gone or the layout has no such button, as
     * with the empty placeholder. Each call replaces the listener with one that captures the
     * newest text.
     */
    public final void bindAnalyseButton(final String text) {
        View view = getView();
        if (view == null) return;
        View button;
        try {
            button = ViewUtils.findViewOrThrow(view,
                    AppResources.Ids.to_analyser_button);
        } catch (ViewNotFoundException e) {
            return;
        }
        // Null or empty text hides the button, so there is no menu for analysing or copying
        // nothing.
        if (text == null || text.isEmpty())
            button.setVisibility(View.GONE);
        else {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new popup is built on every click, anchored to the clicked button.
                    final PopupMenu popup = new PopupMenu(getActivity(), v);
                    popup.getMenuInflater().inflate(
                            AppResources.Menus.copy_menu,
                            popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu
                            .OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() ==
                                    AppResources.Ids.analyze_menu_entry) {
                                // The activity is read when the item is clicked and then checked,
                                // because getActivity() returns null once the fragment is
                                // detached. Analysis only works when the host is Brivorio_main.
                                Activity activity = getActivity();
                                if (activity instanceof Brivorio_main) {
                                    Brivorio_main main = (Brivorio_main) activity;
                                    main.showTextAnalyser(text);
                                }
                            } else if (item.getItemId() ==
                                    AppResources.Ids.copy_menu_entry) {
                                Activity activity = getActivity();
                                if (activity != null) {
                                    ClipboardManager clipboard =
                                            (ClipboardManager) activity
                                                    .getSystemService(
                                                            Activity.CLIPBOARD_SERVICE);
                                    // When the clipboard service is unavailable nothing is copied
                                    // and no toast appears.
                                    if (clipboard != null) {
                                        clipboard.setPrimaryClip(ClipData
                                                .newPlainText("Copied text", text));
                                        Toast.makeText(activity,
                                                AppResources.Strings.copied, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            // Every item, including unknown ids, is reported as handled.
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }
    }

    /**
     * Called in onCreateView after the surface view has the renderer, and again from onResume
     * while getAnalyser() returns null.
     */
    protected abstract void attachRenderer(GameRenderer renderer);

    public final void setShareButtonVisible(boolean visible) {
        // Does nothing before the view exists or after it is destroyed.
        if (getView() != null)
            ViewUtils.setVisibility(getView(),
                    AppResources.Ids.wall_share_button_ocr, visible ? View.VISIBLE : View.GONE);
    }

    public final void showOcrHint() {
        // Returns without a hint when the fragment is detached.
        BrivorioActivity context = (BrivorioActivity)getActivity();
        if (context == null) return;
        List<HintItem> list = new LinkedList<>();
        list.add(HintItem.createOcrHint(context));

        showPendingMessages(list);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Drops any renderer left from an earlier attachment; onCreateView creates a new one.
        detectionRenderer = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        // Read before setOrientation, so the placeholder decision compares against the screen
        // orientation at entry.
        int actOrientation = BrivorioWithOrientation.getScreenOrientation(getActivity());
        // The orientation requested before this view was built; a change is detected against it.
        int old = getActivity().getRequestedOrientation();

        // Landscape is the fallback when the data fragment is unavailable.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        try {
            orientation = computeOrientation(getDataFragment());
        } catch (DataFragmentProvider.DataFragmentException ignored) {
        }
        setOrientation(orientation);
        // Re-read after setOrientation so the checks below use what was really requested, which is
        // SCREEN_ORIENTATION_USER when auto-rotate is off.
        orientation = getActivity().getRequestedOrientation();
        new StringBuilder("New orientation ").append(orientation).append(", ")
                .append(OrientationTracker.orientationName(orientation));
        new StringBuilder("Old orientation ").append(old).append(", ")
                .append(OrientationTracker.orientationName(old));
        new StringBuilder("Current screen orientation ").append(actOrientation).append(", ")
                .append(OrientationTracker.orientationName(actOrientation));
        // SCREEN_ORIENTATION_USER is excluded because it is not a fixed orientation that could be
        // compared with the current screen orientation.
        boolean didOrientationChange =
                old != orientation && orientation != ActivityInfo.SCREEN_ORIENTATION_USER;
        // A different fixed orientation was just requested and the screen is not in it yet. An
        // empty placeholder is returned and the GL view and renderer are not built, so
        // layoutContainer and detectionRenderer stay null.
        if (didOrientationChange && orientation != actOrientation) {
            // Example: old is portrait, the subclass asks for landscape and the screen is still
            // portrait, so this branch runs; when onCreateView runs again with landscape already
            // requested and shown, old equals orientation and the else branch builds the layout.
            ViewGroup emptyRoot = (ViewGroup) getActivity().findViewById(
                    AppResources.Ids.fragment_container);
            // attachToRoot is false; the container only supplies layout params and the fragment
            // manager adds the returned view.
            return inflater.inflate(AppResources.Layouts.empty_layout, emptyRoot, false);
        } else {
            ViewGroup actContainer = (ViewGroup) getActivity().findViewById(
                    AppResources.Ids.fragment_container);
            layoutContainer = (ViewGroup) inflater.inflate(AppResources.Layouts.ocr_layout,
                    actContainer, false);
            // The renderer exists before the view lookups. If any lookup throws, the rest of the
            // setup is skipped, but the inflated layout is still returned.
            detectionRenderer = new GameRenderer();
            try {
                detectionView = (DetectionSurfaceView)ViewUtils
                        .findViewOrThrow(layoutContainer, AppResources.Ids.gl_surface_view);
                // Order: the surface view gets the renderer, the subclass attaches it, setupViews
                // wires the buttons, then the scene receives the views.
                detectionView.setDetectionRenderer(detectionRenderer);

                attachRenderer(detectionRenderer);

                TranslationPopupContainer scroller = (TranslationPopupContainer)ViewUtils
                        .findViewOrThrow(layoutContainer, AppResources.Ids.ocr_scroller);
                TranslationListView translationView = (TranslationListView)ViewUtils
                        .findViewOrThrow(layoutContainer, AppResources.Ids.ocr_translationView);
                setupViews(inflater, layoutContainer);

                // Hands the scene the popup container, translation list and surface view found
                // above.
                detectionRenderer.scene.setViews(scroller, translationView, detectionView);
                // The scale animation, with the easing below, is stored on the scene as
                // arrowAnimation.
                Animation animation = AnimationUtils.loadAnimation( getActivity(), AppResources.Animations.scale);
                // damped oscillation easing
                animation.setInterpolator(new Interpolator() {
                    // The envelope e^(-t/0.3) shrinks to about 0.036 at t = 1, which sets how fast
                    // the swing dies out.
                    double decay = 0.3;
                    // 20 radians per unit input gives about three full swings over the animation.
                    double frequency = 20.0;
                    @Override public float getInterpolation(float input) {
                        // Damped cosine that starts at 0 and settles toward 1. At input 0 it gives
                        // 0. Near 0.157, where 20·t = π, it overshoots to about 1.59. At input 1
                        // it gives about 0.985, not exactly 1.
                        double value = 1.0 - Math.pow( Math.E, -input / decay) * Math.cos( frequency * input);
                        return (float) value;
                    }
                });
                detectionRenderer.scene.arrowAnimation = animation;
            } catch (ViewNotFoundException e) {
            }

            return layoutContainer;
        }
    }

    @Override
    public void onDestroyView() {
        // Locks on the same monitor as onPause and onResume, so the surface view is not paused or
        // resumed while it is being cleared.
        synchronized (this) {
            // Cleared first, inside the lock, so a later onPause or onResume finds no surface to
            // touch.
            detectionView = null;
            if (detectionRenderer != null) {
                if (detectionRenderer.scene != null) {
                    // Order: stop, clear results and selection, release buffers, then release the
                    // controller.
                    detectionRenderer.scene.stop();
                    detectionRenderer.scene.clearResults();
                    detectionRenderer.scene.clearSelection();
                    detectionRenderer.scene.releaseBuffers();
                    detectionRenderer.scene.release();
                }
                detectionRenderer = null;
            }
            // Cleared so getLayoutContainer throws until a new layout is inflated.
            layoutContainer = null;
            super.onDestroyView();
        }
    }

    @Override
    public void onPause() {
        synchronized (this) {
            // keepRenderingOnPause is passed through so the surface view decides whether to keep
            // drawing while paused.
            if (detectionView != null)
                detectionView.pauseRendering(keepRenderingOnPause);
        }
        // super.onPause runs outside the lock, after rendering is paused.
        super.onPause();
    }

    @Override
    public void onResume() {
        // super.onResume runs first, before the surface view resumes.
        super.onResume();
        // When resumeDetection is false the surface view stays paused, but the analyser's renderer
        // below is still re-attached.
        if (resumeDetection) {
            synchronized (this) {
                if (detectionView != null)
                    detectionView.onResume();
            }
        }
        DetectionRenderer analyser = getAnalyser();
        // A scene is built only when none is attached yet, so the one wired in onCreateView stays.
        if (analyser == null && detectionRenderer != null) {
            attachRenderer(detectionRenderer);
        }
    }
}
