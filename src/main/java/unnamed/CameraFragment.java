/*
 * Runs the live camera page of text detection on top of DetectionFragment. `attachRenderer`
 * creates one FrameProcessor that is both the renderer's scene and the analyser `getAnalyser`
 * returns. `setupViews` adds the camera button bars and hands the buttons to the detection
 * renderer's HUD. The preview is created in `onResume` and released in `onPause`.
 * `cameraController` is set to null in `onDestroyView`, so every later use checks for null first.
 * The static `torchOn` decides whether the flash button is shown and wired.
 */
package unnamed;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.brivorio.activities.BrivorioActivity;
import com.brivorio.activities.BrivorioWithOrientation;
import com.brivorio.activities.Brivorio_main;

import java.util.LinkedList;
import java.util.List;

/**
 * Fragment showing the live camera preview used for text detection.
 */

public final class CameraFragment extends DetectionFragment
{
	/**
	 * Shared by all instances. When false, `onResume` hides the flash button and attaches no
	 * listener.
	 */
	public static boolean torchOn = false;

	public CameraPreviewPresenter cameraController;

	private String tag = "Camera fragment";

	@Override
	public final int getPageType()
	{
		return BaseFragment.ModeId.CAMERA;
	}

	public static boolean liveDetection = true;

	@Override
	protected final int computeOrientation(final BaseFragment oldFragment)
	{
		final SurfaceSnapshot cameraData = oldFragment.currentMode;
		final int orientation;
		if (cameraData == null || !oldFragment.preferredSettings)
			orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
		else
		{
			// orientation here holds an ActivityInfo orientation constant.
			final int cameraOrientation = cameraData.orientation;
			orientation = cameraOrientation;
			new StringBuilder("Camera frozen, orientation ").append(cameraOrientation).append(", ").append(OrientationTracker.orientationName(cameraOrientation));
		}
		return orientation;
	}

	@Override
	public final List<HintItem> getMessages(final BrivorioActivity activity)
	{
		// The camera hint comes first, followed by every hint from the superclass.
		final List<HintItem> list = new LinkedList<>();
		list.add(new HintItem(activity, "hint_camera", AppResources.Strings.hint_camera));
		list.addAll(super.getMessages(activity));
		return list;
	}

	@Override
	public final DetectionRenderer getAnalyser()
	{
		return cameraController;
	}

	@Override
	protected final void setupViews(final LayoutInflater layoutInflater, final ViewGroup viewGroup)
	{
		try
		{
			final ViewGroup layoutContainer = (ViewGroup) ViewUtils.findViewOrThrow(viewGroup, AppResources.Ids.ocr_layout_container);
			// Both bars are inflated with attachToRoot false and then added by hand, so the
			// inflate calls return the bars themselves for the lookups below.
			final View buttonBar = layoutInflater.inflate(AppResources.Layouts.camera_button_bar, layoutContainer, false);
			layoutContainer.addView(buttonBar);
			final ViewGroup cameraButtons = (ViewGroup) ViewUtils.findViewOrThrow(viewGroup, AppResources.Ids.ocr_upperbar_container);
			final View upperBar = layoutInflater.inflate(AppResources.Layouts.upper_bar_camera, cameraButtons, false);
			cameraButtons.addView(upperBar);

			final Button manualButton = (Button) ViewUtils.findViewOrThrow(buttonBar, AppResources.Ids.manual_button_ocr);
			final Button freezeButton = (Button) ViewUtils.findViewOrThrow(buttonBar, AppResources.Ids.freeze);
			final View horizontal = ViewUtils.findViewOrThrow(upperBar, AppResources.Ids.horizontal_button);
			final Button cameraModeButton = (Button) ViewUtils.findViewOrThrow(upperBar, AppResources.Ids.live_detection_button);
			// The mode button starts invisible. `onResume` later shows it or removes it, depending
			// on reading mode.
			cameraModeButton.setVisibility(View.INVISIBLE);

			final SpannableStringBuilder textButton = new SpannableStringBuilder(cameraModeButton.getText());
			final Resources resources = getResources();
			// The first character gets the buy colour and the rest get white. For example, "Live"
			// shows "L" in buy and "ive" in white. The label needs at least one character, or the
			// first span's range is invalid.
			textButton.setSpan(new ForegroundColorSpan(resources.getColor(AppResources.Colors.white)), 1, textButton.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textButton.setSpan(new ForegroundColorSpan(resources.getColor(AppResources.Colors.buy)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			cameraModeButton.setText(textButton);
			detectionRenderer.updateHud(horizontal, manualButton, freezeButton, cameraModeButton, textButton);
		}
		catch (ViewNotFoundException ignored)
		{
		}

		// Runs even when a view was missing, so the superclass always sets up its own views.
		super.setupViews(layoutInflater, viewGroup);
	}

	@Override
	protected final void attachRenderer(final GameRenderer renderer)
	{
		// One object serves as both scene and analyser, so frames drawn and frames analysed come
		// from the same controller.
		cameraController = new FrameProcessor(renderer, this);
		renderer.scene = cameraController;
	}

	/**
	 * Only releases the preview. A new one is created by the next `onResume`.
	 */
	public final void restartCamera()
	{
		if (cameraController != null)
		{
			cameraController.releasePreview();
		}
	}

	@Override
	protected final void clearKeepScreenOn()
	{
		// With screenMaySleep set the screen may sleep; otherwise it is kept on.
		if (BrivorioWithOrientation.screenMaySleep)
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public final void onDestroyView()
	{
		// Cleared before the superclass tears down the view, so callbacks that run later see null
		// and skip the controller.
		cameraController = null;
		super.onDestroyView();
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		// Frees the camera while the page is paused. `onResume` builds the preview again.
		if (cameraController != null)
			restartCamera();
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		new StringBuilder("onResume, has_focus ").append(Brivorio_main.hasFocus);

		try
		{
			final ViewGroup layoutContainer = getLayoutContainer();
			if (!torchOn)
			{
				ViewUtils.setVisibility(layoutContainer, AppResources.Ids.flash_button, View.INVISIBLE);
			}
			else
			{
				final ImageButton flashButton = (ImageButton) ViewUtils.findViewOrThrow(layoutContainer, AppResources.Ids.flash_button);
				flashButton.setVisibility(View.VISIBLE);
				// Each resume installs a new listener whose state starts at false. The first click
				// therefore sets the preview flag to true and shows the flash-off icon.
				flashButton.setOnClickListener(new View.OnClickListener()
				{
					boolean flashOff = false;

					@Override
					public final void onClick(final View view)
					{
						flashOff = !flashOff;
						if (cameraController != null)
						{
							cameraController.setPreviewFlag(flashOff);
						}
						final int drawable;
						if (flashOff)
						{
							drawable = AppResources.Drawables.ic_flash_off;
						}
						else
						{
							drawable = AppResources.Drawables.ic_flash_on;
						}
						flashButton.setImageResource(drawable);
					}
				});
			}
			final View view = getView();
			if (view != null && cameraController != null)
			{
				// In reading mode the live detection button is removed from the layout; otherwise
				// it is shown.
				ViewUtils.setVisibility(view, AppResources.Ids.live_detection_button, cameraController.isReadingMode() ? View.GONE : View.VISIBLE);
			}
		}
		catch (ViewNotFoundException ignore)
		{
		}
		// This sits outside the try, so a missing view does not stop the preview from being
		// created. Focus starts only when the main activity reports focus.
		if (cameraController != null)
		{
			cameraController.createPreview();
			if (Brivorio_main.hasFocus)
				cameraController.startFocus();
		}
	}

	@Override
	public final void onStop()
	{
		super.onStop();
	}
}
