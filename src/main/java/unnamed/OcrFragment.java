/*
 * Gallery-mode detection screen that adds its own button bars and an OCR hint to the inherited
 * detection setup. setupViews inflates a bottom button bar and an upper bar into their containers,
 * hands the hint text and manual button to the detection renderer's HUD, and then runs the
 * superclass setup. attachRenderer creates an OrientedPictureView, installs it as the renderer's
 * scene and keeps it for getAnalyser, which returns null until attachRenderer has run.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brivorio.activities.BrivorioActivity;
import com.brivorio.activities.BrivorioWithOrientation;

import java.util.LinkedList;
import java.util.List;

public final class OcrFragment extends DetectionFragment {

    private OrientedPictureView ocrHandler;

    @Override
    public final int getPageType() {
        return BaseFragment.ModeId.GALLERY;
    }

    @Override
    protected final int computeOrientation (BaseFragment fragment) {
        // An orientation stored on the given fragment wins; otherwise the activity's preferred
        // orientation is used.
        if (fragment.orientationSetting != null) {
            return fragment.orientationSetting.value;
        } else {
            int newOrientation = BrivorioWithOrientation.getPreferredOrientation(getActivity());
            new StringBuilder().append("New orientation ")
                     .append(OrientationTracker.orientationName(newOrientation));
            return newOrientation;
        }
    }

    @Override
    public final List<HintItem> getMessages (BrivorioActivity activity) {
        List<HintItem> messageList = new LinkedList<HintItem>();
        // The OCR hint comes first, followed by the hints inherited from the detection screen.
        messageList.add(HintItem.createOcrHint(activity));
        messageList.addAll(super.getMessages(activity));
        return messageList;
    }

    @Override
    public final DetectionRenderer getAnalyser() {
        return ocrHandler;
    }

    @Override
    protected final void setupViews (LayoutInflater inflater, ViewGroup container) {
        try {
            ViewGroup bottomContainer =
                    (ViewGroup) ViewUtils.findViewOrThrow(container, AppResources.Ids.ocr_layout_container);

            View bottomButtonBar =
                    inflater.inflate(AppResources.Layouts.gallery_button_bar, bottomContainer, false);
            bottomContainer.addView(bottomButtonBar);

            ViewGroup topContainer =
                    (ViewGroup) ViewUtils.findViewOrThrow(container, AppResources.Ids.ocr_upperbar_container);


            View topButtonbar =
                    inflater.inflate(AppResources.Layouts.upper_bar_ocr, topContainer, false);
            topContainer.addView(topButtonbar);

            Button manualButton =
                    (Button) ViewUtils.findViewOrThrow(bottomButtonBar, AppResources.Ids.manual_button_ocr);

            View hintsText = ViewUtils.findViewOrThrow(topButtonbar, AppResources.Ids.horizontal_button);
            // Only the hint text and the manual button are handed to the HUD; the other three
            // slots are passed as null.
            detectionRenderer.updateHud(hintsText, manualButton, null, null, null);
        } catch (ViewNotFoundException ignored) {
        }
        // Runs even when a view above was missing, in which case the HUD update is skipped.
        super.setupViews(inflater, container);
    }

    @Override
    protected final void attachRenderer (GameRenderer renderer) {
        ocrHandler = new OrientedPictureView(renderer, this);
        renderer.scene = ocrHandler;
    }
}
