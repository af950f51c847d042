/*
 * A finger-drawing surface for characters. Each touch-down starts a new Path and each move extends
 * it. The action button turns the strokes into a binary image, splits it into character boxes,
 * recognizes each box and asks the data fragment for translations. The drawing then shrinks and
 * slides aside while a popup shows the results. The fields paths, characters, animation and
 * transposed are shared by the touch handler, draw and the button listeners, and a non-null
 * animation means results are on screen, which blocks drawing until undo or clear.
 * setContextViews, setButtons and the public dataFragment and imageData fields must be filled in
 * before the buttons are used.
 */
package com.brivorio.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.brivorio.popups.ManualListLayout;
import com.brivorio.popups.TranslationListView;
import com.brivorio.popups.TranslationPopupContainer;

import java.util.ArrayList;
import java.util.LinkedList;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import unnamed.AppResources;
import unnamed.BaseFragment;
import unnamed.CharacterLine;
import unnamed.CharacterRecognizer;
import unnamed.CharacterSegmenter;
import unnamed.CharacterText;
import unnamed.DataFragmentProvider;
import unnamed.DetectionFrame;
import unnamed.ImageUtils;
import unnamed.InvertedInterpolator;
import unnamed.SearchResult;
import unnamed.TextBlock;
import unnamed.ViewNotFoundException;
import unnamed.ViewUtils;

public class DrawView extends View implements View.OnTouchListener, DataFragmentProvider {

	/**
	 * Without attributes, brushSize, margin and maxPopupFraction stay 0, so the stroke paint gets
	 * width 0, which Android draws as a hairline.
	 */
	public DrawView(Context context) {
		super(context);
		initialize();
	}

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read first because initialize copies brushSize into the stroke width.
		readAttributes(attrs, context);
	}

	public DrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs, context);
	}

	/**
	 * When true, the image is transposed before line detection, the box coordinates are swapped
	 * back afterwards, and the popup goes beside the drawing instead of below it.
	 */
	private boolean transposed;
	private boolean manualMode;
	private float brushSize;
	/**
	 * One Path per stroke in drawing order; undo drops the last one and clear drops all of them.
	 */
	private LinkedList<Path> paths;
	private Path currentPath;
	private Paint strokePaint, boxPaint;
	private InvertedInterpolator interpolator;
	private int maxPopupHeight, popupWidth;
	private float scale;
	private float margin;
	public Button actionButton;
	/**
	 * Null until recognition succeeds; undo and clear empty it and set it back to null.
	 */
	private CharacterLine characters = null;
	/**
	 * Set by draw once per recognition result and cleared by undo or clear; while it is set,
	 * onTouch ignores input and the action button works in manual mode.
	 */
	private AnimationSet animation = null;
	/**
	 * When non-null, draw paints it once over black and then recycles and clears it.
	 */
	private Bitmap snapshot = null;
	/**
	 * The extent of all character boxes along the stacking axis, from computeDimensions; draw uses
	 * it as the animation pivot and offset.
	 */
	private int minCoordinate, maxCoordinate;

	private TranslationPopupContainer popupContainer;
	private TranslationListView translationList;
	private FrameLayout manualLayout;
	private float maxPopupFraction;
	/**
	 * Space taken by the scaled drawing plus the popup margin; the popup and the manual layout are
	 * offset by it.
	 */
	private int popupSize;

	private int getPopupHorizontalPadding() {
		return popupContainer.getPaddingLeft()+popupContainer.getPaddingRight();
	}

	private int getPopupVerticalPadding() {
		return popupContainer.getPaddingBottom()+popupContainer.getPaddingTop();
	}

	private int getPopupVerticalMargin() {
		// Assumes the popup's parent is a FrameLayout; any other params type fails this cast.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)popupContainer.getLayoutParams();
		return params.topMargin+params.bottomMargin;
	}

	private void initialize() {
		interpolator = new InvertedInterpolator();
		paths = new LinkedList<>();
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.BEVEL);
		strokePaint.setStrokeCap(Paint.Cap.SQUARE);
		strokePaint.setStrokeWidth(brushSize);
		// Rounds the corners between the straight segments of each stroke with radius 10.
		strokePaint.setPathEffect(new CornerPathEffect(10));
		transposed = false;
		manualMode = false;

		boxPaint = new Paint();
		boxPaint.setColor(getResources().getColor(AppResources.Colors.BaseRed));
		boxPaint.setStyle(Paint.Style.STROKE);
		boxPaint.setStrokeWidth(2);

		currentPath = null;
		setOnTouchListener(this);
	}

	@SuppressWarnings("ResourceType")
    private void readAttributes(AttributeSet attrs, Context context) {
		// The TypedArray is recycled in finally so it is returned even if a read throws.
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, AppResources.Styleables.kanjiViews, 0, 0);
		try {
			brushSize = a.getDimension(AppResources.Styleables.kanjiViews_brushSize, 0);
			maxPopupFraction = a.getFloat(AppResources.Styleables.kanjiViews_max_pop_up_height, 0);
			margin = a.getDimension(AppResources.Styleables.kanjiViews_margin, 0);
		} finally {
			a.recycle();
		}
		initialize();
	}

	/**
	 * Returns false when there are no strokes or no data fragment; otherwise it returns true, even
	 * when no characters are found.
	 */
	private boolean recognizeCharacters() {
		if (paths.isEmpty()) return false;

		long start = System.nanoTime();
		BaseFragment dataFragment = null;
		try {
			dataFragment = getDataFragment();
		} catch (DataFragmentException e) {
			return false;
		}

		if (characters != null)
			characters.getCharacters().clear();
		// getRawPixels gives a 0/1 mask of the strokes; imageData must already be set or this
		// throws.
		imageData.image = getRawPixels();

        // Transposing lets the same row-based line detection work along the other axis.
        if (transposed) Core.transpose(imageData.image, imageData.image);

		ArrayList<Rect> lineBoxes = new ArrayList<>();
		// detectLines fills lineBoxes, and mergeBoxes combines those boxes with its result into
		// the blocks of a single line.
		CharacterLine lineCharacters = new CharacterLine(
				CharacterSegmenter.mergeBoxes(lineBoxes, imageData.detectLines(lineBoxes)));

		for (TextBlock block: lineCharacters.getCharacters()) {
			// circumscribing each kana/kanji in a box
			Rect box = ImageUtils.squareWideRect(block.bounds, imageData.image);
			// submat takes rows top to bottom and columns left to right of the squared box.
			Mat box_image = imageData.image.submat(box.top, box.bottom, box.left, box.right);
			// The crop is transposed back so the recognizer sees the glyph the way it was drawn.
			if (transposed) Core.transpose(box_image, box_image);
			DetectionFrame frame = new DetectionFrame(box_image);
			// Up to CharacterRecognizer.MAX_RESULTS candidates are stored on each block.
			block.setGlyphs(dataFragment.getCharacterRecognizer().recognizeTop(frame, CharacterRecognizer.MAX_RESULTS));
		}
		characters = lineCharacters;

		if (characters != null) {
			// Bounds measured in the transposed image have x and y swapped. For example, left 10,
			// top 40, right 30, bottom 90 becomes the view rect left 40, top 10, right 90, bottom
			// 30.
			if (transposed) { // hack to switch coordinates if screen transposed
				for (TextBlock character: characters.getCharacters()) {
					Rect bounds = character.bounds;
					int tmp = bounds.right;
					bounds.right = bounds.bottom;
					bounds.bottom = tmp;
					tmp = bounds.left;
					bounds.left = bounds.top;
					bounds.top = tmp;
				}
			}
		}
		if (characters != null) {
			// Must run before layoutPopup, which reads popupWidth, popupSize and maxPopupHeight
			// from it.
			computeDimensions();
			CharacterText.toText(characters.getCharacters());
			layoutPopup();
			// Redrawing with characters set makes draw build and start the shrink animation.
			invalidate();
		}
		long end = System.nanoTime();
		StringBuilder s = new StringBuilder("time taken ")
				.append((end-start)/1e6f)
				.append("ms");
		s = new StringBuilder("Characters ")
				.append(characters);
		// Frees the native memory of the mask; the Mat is not kept between recognitions.
		if (imageData.image != null) imageData.image.release();
		imageData.image = null;
		return true;
	}

	/**
	 * Queries translations for the recognized characters and fits the popup. When transposed, the
	 * popup is popupWidth wide with no vertical offset. Otherwise it spans the view width and is
	 * pushed down by popupSize, below the shrunk drawing.
	 */
	private void layoutPopup() {
		BaseFragment dataFragment = null;
		try {
			dataFragment = getDataFragment();
		} catch (DataFragmentException e1) {
			return;
		}

		final SearchResult strokeGroup =
				dataFragment.getLookupSource()
				.getQueryStrategy()
				.queryFromWords(dataFragment, characters);
		// The params are changed in place and then reassigned so the container is laid out again.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) popupContainer.getLayoutParams();
		if (transposed) {
			params.width = popupWidth - params.leftMargin - params.rightMargin;
			popupContainer.setTranslationY(0);
		} else {
			popupContainer.setTranslationY(popupSize);
			params.width = getWidth() - getPopupHorizontalPadding()
					- params.leftMargin - params.rightMargin;
		}
		translationList.setTranslist(
				strokeGroup.getItems(), true);
		translationList.setMaxHeight(maxPopupHeight);
		StringBuilder s = new StringBuilder("maxPopupHeight ").append(maxPopupHeight);
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		popupContainer.setLayoutParams(params);
		popupContainer.invalidate();
	}

	/**
	 * Measures the span of the characters along the stacking axis: x when transposed, y otherwise.
	 * A span larger than maxPopupFraction of the view is scaled down to that fraction. Example:
	 * height 1000, fraction 0.3 and span 500 give scale 0.3 * (1000 / 500) = 0.6. That makes a 300
	 * px span, and popupSize is 300 plus Brivorio_main.popUpMargin.
	 */
	private void computeDimensions() {
		if(characters == null)
			return;
		// min starts at Integer.MAX_VALUE so the first box sets it; max starts at 0 because view
		// coordinates are not negative.
		minCoordinate = Integer.MAX_VALUE;
		maxCoordinate = 0;
		if (transposed) {
			for(TextBlock character: characters.getCharacters()) {
				Rect box = character.bounds;
				minCoordinate = (box.left<minCoordinate)?box.left:minCoordinate;
				maxCoordinate = (box.right>maxCoordinate)?box.right:maxCoordinate;
			}
			if ((maxCoordinate-minCoordinate)>maxPopupFraction*(getWidth())) {
				scale = maxPopupFraction*(getWidth()/(float)(maxCoordinate-minCoordinate));
			} else {
				scale = 1; // no compression
			}
			popupSize = (int)((maxCoordinate-minCoordinate)*scale+Brivorio_main.popUpMargin);
			// The width left beside the shrunk drawing.
			popupWidth = getWidth()-popupSize - getPopupHorizontalPadding();
			maxPopupHeight = getHeight() - getPopupVerticalPadding() - getPopupVerticalMargin();
		} else {
			for(TextBlock character: characters.getCharacters()) {
				Rect box = character.bounds;
				minCoordinate = (box.top<minCoordinate)?box.top:minCoordinate;
				maxCoordinate = (box.bottom>maxCoordinate)?box.bottom:maxCoordinate;
			}
			if ((maxCoordinate-minCoordinate)>maxPopupFraction*getHeight()) {
				scale = maxPopupFraction*(getHeight()/(float)(maxCoordinate-minCoordinate));
			} else {
				scale = 1; // no compression
			}
			popupSize = (int)((maxCoordinate-minCoordinate)*scale+Brivorio_main.popUpMargin);
			// The height left below the shrunk drawing, after padding, margins and the view
			// margin.
			maxPopupHeight = getHeight() - popupSize - getPopupVerticalPadding() - (int)margin - getPopupVerticalMargin();
			popupWidth = getWidth() - getPopupHorizontalPadding();
		}
		StringBuilder s = new StringBuilder("computeDimensions(), view height ")
				.append(getHeight());
	}

	/**
	 * The big font suits the short label shown before recognition.
	 */
	private void setTranslateButtonLabel() {
		actionButton.setText(AppResources.Strings.translate);
		actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(AppResources.Integers.draw_recognize_button_big_font_int));
	}

	private void setManualButtonLabel() {
		actionButton.setText(AppResources.Strings.manual);
		actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(AppResources.Integers.draw_recognize_button_small_font_int));
	}

	/**
	 * If results are shown, replays the same animation through the inverted interpolator so the
	 * drawing grows back, hides the popup and drops the characters while keeping the strokes.
	 * Otherwise it removes the last stroke; on an empty list pollLast returns null and nothing
	 * happens. Both paths leave manual mode.
	 */
	private void undo() {
		if(animation != null) {
			animation.setInterpolator(interpolator);
			animation.setFillBefore(true);
			animation.setFillAfter(false);
			animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
			this.setAnimation(animation);
			((View)getParent()).invalidate();
			// Clearing the field first makes the listener's onAnimationEnd skip showing the popup
			// for this reverse run.
			animation = null;
			popupContainer.setVisibility(View.INVISIBLE);
			characters.getCharacters().clear();
			characters = null;
		} else {
			paths.pollLast();
			currentPath = null;
			invalidate();
		}
		manualMode = false;
		manualLayout.removeAllViews();
		manualLayout.setVisibility(View.INVISIBLE);
		setTranslateButtonLabel();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// The normal path paints white, the strokes and the red character boxes; the snapshot path
		// is a one-shot frame.
		if (snapshot == null) {
			canvas.drawColor(Color.WHITE);
			for (Path p : paths) {
				canvas.drawPath(p, strokePaint);
			}
			if(characters != null) {
				for(TextBlock character: characters.getCharacters()) {
					Rect box = character.bounds;
					canvas.drawRect(box.left, box.top, box.right, box.bottom, boxPaint);
					StringBuilder s = new StringBuilder("Top, left, bottom, right : [ ")
							.append(box.top).append("; ")
							.append(box.left).append("; ")
							.append(box.bottom).append("; ")
							.append(box.right).append("]");
				}
				// draw runs on every animation frame, so the animation is built only once per
				// result set.
				if(animation != null)
					return;
				ScaleAnimation scaleAnimation;
				if (transposed) {
					// Scaling pivots on the edge of the characters nearest where they end up.
					// Example (not transposed): minCoordinate 200, span 500, scale 0.6 keeps the
					// top at 200, and the translate of -200 moves it to 0. The bottom ends at 300,
					// which matches popupSize without its margin.
					scaleAnimation = new ScaleAnimation(1f, scale, 1f, scale, maxCoordinate, getHeight()/2);
				} else {
					scaleAnimation = new ScaleAnimation(1f, scale, 1f, scale, getWidth()/2, minCoordinate);
				}
				animation = new AnimationSet(true);
				TranslateAnimation translateAnimation;
				if (transposed)	{
					// Moves the right edge of the characters to the view width minus margin,
					// leaving the left side for the popup.
					translateAnimation = new TranslateAnimation(0, getWidth()- maxCoordinate - margin, 0, 0);
				} else {
					translateAnimation = new TranslateAnimation(0, 0, 0, - minCoordinate);
				}
				animation.addAnimation(scaleAnimation);
				animation.addAnimation(translateAnimation);
				// 300 ms, started 10 ms after now.
				animation.setDuration(300);
				animation.setFillBefore(false);
				// fillAfter keeps the drawing shrunk once the animation ends.
				animation.setFillAfter(true);
				animation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 10);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation anim) {}
					@Override
					public void onAnimationRepeat(Animation anim) {}
					@Override
					public void onAnimationEnd(Animation anim) {
						if (animation != null)
							popupContainer.setVisibility(View.VISIBLE);
					}
				});
				this.setAnimation(animation);
				((View)getParent()).invalidate();
			}
		} else {
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(snapshot, 0, 0, null);
			snapshot.recycle();
			snapshot = null;
		}
	}

	/**
	 * Set by the owner; getDataFragment throws DataFragmentException while it is null.
	 */
	public BaseFragment dataFragment;
	public CharacterSegmenter imageData;

	@Override
	public BaseFragment getDataFragment() throws DataFragmentException {
		if (dataFragment == null) {
			throw new DataFragmentProvider.DataFragmentException();
		}
		return dataFragment;
	}

	/**
	 * Renders the view into its drawing cache, converts it to gray and thresholds it inversely at
	 * 2 with max value 1. Gray 0 (black ink) becomes 1 and gray 255 (white) becomes 0, giving a
	 * 0/1 mask rather than 0/255. The caller owns the returned Mat and must release it.
	 */
	public Mat getRawPixels() {
		setDrawingCacheEnabled(true);
		Bitmap b = this.getDrawingCache(true); // returns PixelFormat.RGBA_8888
		int width = b.getWidth();
		int height = b.getHeight();
		StringBuilder s = new StringBuilder("getRawPixels, ")
				.append("Height and width").append(" (")
                .append(height)
				.append(";")
				.append(width)
				.append(")");
		Mat inputMat =
                new Mat(b.getWidth() , b.getHeight(), CvType.CV_8UC1);
		Utils.bitmapToMat(b, inputMat);
		b.recycle();
		Mat grayMat = new Mat();
		Mat binaryMat = new Mat();
		Imgproc.cvtColor(inputMat, grayMat, Imgproc.COLOR_RGBA2GRAY, 1);
		Imgproc.threshold(grayMat, binaryMat, 2, 1, Imgproc.THRESH_BINARY_INV);
		inputMat.release();
		grayMat.release();
		this.destroyDrawingCache();
		setDrawingCacheEnabled(false);
		return binaryMat;
	}

	private float lastX, lastY;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While results are shown, the touch is not consumed and no stroke is added.
		if (animation != null)
			return false;
		int action = event.getActionMasked();
		// Multi-touch events are consumed but never drawn.
		if (event.getPointerCount() > 1)
			return true;
		StringBuilder s = new StringBuilder("The action is ");
		String actionString;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				actionString = "Down";
				break;
			case MotionEvent.ACTION_MOVE:
				actionString = "Move";
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				actionString = "Pointer Down";
				break;
			case MotionEvent.ACTION_UP:
				actionString = "Up";
				break;
			case MotionEvent.ACTION_POINTER_UP:
				actionString = "Pointer Up";
				break;
			case MotionEvent.ACTION_CANCEL:
				actionString = "Cancel";
				break;
			case MotionEvent.ACTION_OUTSIDE:
				actionString = "Outside";
				break;
			default:
				actionString = "";
		}
		s.append(actionString);
		float eventX = event.getX(0);
		float eventY = event.getY(0);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// The new path is appended at once so draw shows it from the first point.
				currentPath = new Path();
				paths.addLast(currentPath);
				currentPath.moveTo(eventX, eventY);
				break;
			case MotionEvent.ACTION_MOVE:
				// Batched historical points are added first so fast strokes keep their shape.
				int N = event.getHistorySize();
				// Starting the box at the previous point covers the segment that joins it to the
				// new points.
				float maxX = lastX, minX = lastX, maxY = lastY, minY = lastY;
				for (int i = 0; i < N; i++) {
					float x = event.getHistoricalX(i);
					float y = event.getHistoricalY(i);
					if (x > maxX) maxX = x;
					else if (x < minX) minX = x;
					if (y > maxY) maxY = y;
					else if (y < minY) minY = y;
					currentPath.lineTo(x, y);
				}
				if (eventX > maxX) maxX = eventX;
				else if (eventX < minX) minX = eventX;
				if (eventY > maxY) maxY = eventY;
				else if (eventY < minY) minY = eventY;
				currentPath.lineTo(eventX, eventY);
				// only redraw the area covered by the new segments
				invalidate((int)(minX - strokePaint.getStrokeWidth()),
						(int)(minY - strokePaint.getStrokeWidth()),
						(int)(maxX + strokePaint.getStrokeWidth()),
						(int)(maxY + strokePaint.getStrokeWidth()));
		}
		// Stored for every action, so the next move's box starts where this event ended.
		lastX = eventX;
		lastY = eventY;
		s = new StringBuilder("New path is ").append(currentPath);
		return true;
	}

	public void setButtons(Button actionButton, ImageButton clear, ImageButton undo, View rotateButton) {
		// Posted so that the hit rects are read after the buttons have been laid out.
		post(new Runnable() {
			@Override
			public void run() {
				Rect undoRect = new Rect();
				Rect clearRect = new Rect();
				// Each side of the undo and clear hit rects grows by this dimension.
				float padding = getResources().getDimension(AppResources.Dimens.expand_button);
				undo.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						undo();
					}
				});
				clear.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clearing all strokes also collapses any shown results. A duration of 1
						// ms snaps the drawing back almost at once, unlike the animated undo.
						paths.clear();
						if (animation != null) {
							animation.setInterpolator(interpolator);
							animation.setDuration(1);
							animation.setFillBefore(true);
							animation.setFillAfter(false);
							animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
							setAnimation(animation);
							animation = null;
							popupContainer.setVisibility(View.INVISIBLE);
							characters.getCharacters().clear();
							characters = null;
						}
						currentPath = null;
						animation = null;
						invalidate();
						manualMode = false;
						manualLayout.removeAllViews();
						manualLayout.setVisibility(View.INVISIBLE);
						setTranslateButtonLabel();
					}
				});
				// enlarge the touch areas of the small buttons
				undo.getHitRect(undoRect);
				clear.getHitRect(clearRect);
				undoRect.right += padding;
				undoRect.bottom += padding;
				undoRect.left -= padding;
				undoRect.top -= padding;
				clearRect.right += padding;
				clearRect.bottom += padding;
				clearRect.left -= padding;
				clearRect.top -= padding;
				TouchDelegate undoBounds = new TouchDelegate(undoRect, undo);
				TouchDelegate clearBounds = new TouchDelegate(clearRect, clear);
				if (View.class.isInstance(undo.getParent())) {
					((View) undo.getParent()).setTouchDelegate(undoBounds);
				}
				if (View.class.isInstance(clear.getParent())) {
					((View) clear.getParent()).setTouchDelegate(clearBounds);
				}
			}
		});
		this.actionButton = actionButton;
		actionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The button has three states: recognize when not in manual mode, a per-character
				// manual editor when the popup is showing, and back to the popup when the editor
				// is showing.
				if (manualMode) {
					if(manualLayout.getVisibility() == View.VISIBLE) { // if manual editing layout visible
						layoutPopup();
						popupContainer.setVisibility(View.VISIBLE);
						manualLayout.setVisibility(View.INVISIBLE);
						setManualButtonLabel();
					} else {
						FrameLayout topLayout = manualLayout;
						topLayout.removeAllViews();
						ViewGroup.LayoutParams params = topLayout.getLayoutParams();
						if (transposed) {
							// Transposed, the editor sits just left of the shrunk drawing, one
							// manual_size wide; otherwise it sits below it at popupSize.
							topLayout.setY(0);
							topLayout.setX(getWidth() - popupSize - topLayout.getResources().getDimension(AppResources.Dimens.manual_size));
						} else {
							topLayout.setY(popupSize);
							topLayout.setX(0);
						}
						StringBuilder s = new StringBuilder();
						s.append("Manual layout width ").append(params.width);
						s.append("Manual layout height ").append(params.height);
						LayoutInflater inflater = (LayoutInflater) topLayout.getContext()
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						for(TextBlock character : characters.getCharacters()) {
							FrameLayout newView;
							if(transposed) {
								newView = (HorizontalScrollView) inflater.inflate(
										AppResources.Layouts.list_layout_horizontal, topLayout, false);
								// Maps each character's position through the same centre-pivot
								// scale as the animation. Example: height 1000, top 300 and scale
								// 0.6 give 500 - 200 * 0.6 = 380.
								newView.setY(getHeight()/2 -
										(getHeight()/2 - character.bounds.top)*scale);
							} else {
								newView = (ScrollView) inflater.inflate(
										AppResources.Layouts.list_layout, topLayout, false);
								newView.setX(getWidth()/2 -
										(getWidth()/2 - character.bounds.left)*scale);
							}
							topLayout.addView(newView);
							ManualListLayout listView;
							try {
								listView = (ManualListLayout) ViewUtils.findViewOrThrow(
										newView, AppResources.Ids.manual_linear);
								listView.setCharacters(character);
							} catch (ViewNotFoundException e) {
								e.printStackTrace();
							}
							s = new StringBuilder("ListView x position ")
									.append(newView.getX());
							s = new StringBuilder("ListView y position ")
									.append(newView.getY());
							s = new StringBuilder("ListView width ")
									.append(newView.getLayoutParams().width);
							s = new StringBuilder("ListView height ")
									.append(newView.getLayoutParams().height);
						}
						setTranslateButtonLabel();
						manualLayout.setVisibility(View.VISIBLE);
						popupContainer.setVisibility(View.INVISIBLE);
					}
				} else {
					if (recognizeCharacters()) {
						setManualButtonLabel();
						manualMode = true;
					}
				}
			}
		});
		rotateButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shown results were laid out for the old orientation, so they are undone.
				transposed = !transposed;
				rotateButton.setSelected(transposed);
				// Undo
				if (animation != null)
					undo();
			}
		});
		rotateButton.setSelected(transposed);
	}

	/**
	 * Set the views required.
	 * @param popupContainer {@link TranslationPopupContainer},
	 *                        popup to show translations.
	 * @param popupList listView inside popup
	 * @param manualLayout layout for manual control of OCR
	 */
	public void setContextViews(TranslationPopupContainer popupContainer,
								TranslationListView popupList,
								FrameLayout manualLayout) {
		// These views must be set before recognition, undo or clear, which use them directly.
		this.popupContainer = popupContainer;
		this.translationList = popupList;
		this.manualLayout = manualLayout;
	}

}
