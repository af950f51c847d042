/*
 * Turns an SVG-style path string into Android Path strokes and animates drawing them in the view.
 * Strokes are separated by "|" and their coordinates are scaled from a 109-unit box to the view
 * size. buildPaths parses each stroke into the shared paths list; the current point and the
 * reflected control point are kept in fields while parsing. onDraw compares the time since
 * startTimeNanos with the running total of stroke lengths: finished strokes are drawn fully, one
 * stroke is drawn partly, and the rest stay faint. buildPaths and setPath lock on the view itself.
 */
package com.brivorio.dictionary;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StyleableAttributes;
import unnamed.ViewClickListener;
import unnamed.ViewLayoutListener;

public class SvgView extends View {
	/**
	 * Matches one command letter, or a run of digits and dots with an optional leading minus;
	 * commas and spaces between tokens are skipped by find().
	 */
	private static final Pattern PATH_TOKEN_PATTERN = Pattern.compile("[MmCcLlZzSs]|\\-?[\\d\\.]+");

	/**
	 * Static and shared by every instance; onDraw overwrites both entries for each stroke on each
	 * frame.
	 */
	private static final float[] DASH_INTERVALS = new float[] { 0f, 0f };

	public SvgView(Context context) {
		super(context);
		initPaints();
	}

	public SvgView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		readAttributes(attributeSet, context);
	}

	public SvgView(Context context, AttributeSet attributeSet, int style) {
		super(context, attributeSet, style);
		readAttributes(attributeSet, context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SvgView(
			Context context,
			AttributeSet attributeSet,
			int defStyleAttr,
			int defStyleRes
	) {
		super(context, attributeSet, defStyleAttr, defStyleRes);
		readAttributes(attributeSet, context);
	}

	/**
	 * With first true, the number the matcher already holds is the first coordinate of a repeated
	 * command; otherwise the matcher advances, giving 0 when no token is left and throwing
	 * NumberFormatException if the next token is a command letter.
	 */
	private static float parseNumber(Matcher m, boolean first) {
		return (first || m.find()) ? Float.valueOf(m.group()) : 0f;
	}

	/**
	 * Paint colours are copied from the fields here, so attributes must already be read; the
	 * Context-only constructor skips that, leaving colours and brush size at zero and no path set.
	 */
	private void initPaints() {
		basePaint = getNewPaint();
		basePaint.setColor(strokedColor);
		strokedPaint = getNewPaint();
		strokedPaint.setColor(strokedColor);
		unstrokedPaint = getNewPaint();
		unstrokedPaint.setColor(notStrokedColor);

		setOnClickListener(new ViewClickListener(this));

		addOnLayoutChangeListener(new ViewLayoutListener(this));

		// Builds paths at a 200×200 size so there is something to show before the first layout.
		buildPaths(200, 200);
	}

	/**
	 * Defaults: brush size 3, white background, opaque black for drawn strokes and black at 0x88
	 * alpha for strokes not yet drawn.
	 */
	private void readAttributes(AttributeSet attributeSet, Context context) {
		TypedArray attrs = context.getTheme().obtainStyledAttributes(
				attributeSet,
				StyleableAttributes.kanjiViews,
				0,
				0
		);
		try {
			svgPath = attrs.getString(StyleableAttributes.kanjiViews_svg);

			brushSize = attrs.getInteger(
					StyleableAttributes.kanjiViews_brushSizeInt,
					3
			);

			backgroundColor = attrs.getColor(
					StyleableAttributes.kanjiViews_backgroundColor,
					0xFFFFFFFF
			);

			strokedColor = attrs.getColor(
					StyleableAttributes.kanjiViews_strokedColor,
					0xFF000000
			);

			notStrokedColor = attrs.getColor(
					StyleableAttributes.kanjiViews_notStrokedColor,
					0x88000000
			);
		} finally {
			// Recycled in finally so the TypedArray is released even if a read throws.
			attrs.recycle();
		}

		initPaints();
	}

	public static void restartAnimation(SvgView view) {
		view.resetStartTime();
	}

	/**
	 * postInvalidate can be called from any thread, so the timer can be reset outside the UI
	 * thread.
	 */
	private void resetStartTime() {
		startTimeNanos = System.nanoTime();
		postInvalidate();
	}

	/**
	 * Each paint is an anti-aliased outline with bevel joins, butt caps and corners rounded at
	 * radius 20.
	 */
	private Paint getNewPaint() {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.BEVEL);
		p.setStrokeCap(Paint.Cap.BUTT);
		p.setPathEffect(new CornerPathEffect(20));
		return p;
	}

	/**
	 * The ratio is the horizontal scale, so brush size 3 in a 218-pixel-wide view gives a 6-pixel
	 * stroke.
	 */
	private void setBrushSize(float ratio) {
		float width = brushSize * ratio;
		basePaint.setStrokeWidth(width);
		unstrokedPaint.setStrokeWidth(width);
		strokedPaint.setStrokeWidth(width);
	}

	/**
	 * Scale example: width 218 gives scaleX 2, so point (54.5, 10) becomes (109, 20 × scaleY); the
	 * brush width follows only scaleX.
	 */
	public final void buildPaths(int width, int height) {
		synchronized (this) {
			if (svgPath == null) {
				return;
			}

			paths.clear();

			float scaleX = width / 109f;
			float scaleY = height / 109f;
			setBrushSize(scaleX);

			// Each "|"-separated part starts its own Path, added to paths before parsing, so an
			// empty part still adds an empty stroke.
			String[] characterPaths = svgPath.split("\\|");

			for (int id = 0; id < characterPaths.length; id++) {
				Matcher matcher = PATH_TOKEN_PATTERN.matcher(characterPaths[id]);
				// Starts empty so numbers before the first command match no branch and are
				// ignored.
				String svgCommand = "";
				Path currentPath = new Path();
				paths.add(currentPath);

				while (matcher.find()) {
					String token = matcher.group();
					// a number without a command repeats the previous command
					boolean isNumber = !(
							token.equals("M")
							|| token.equals("m")
							|| token.equals("L")
							|| token.equals("l")
							|| token.equals("C")
							|| token.equals("c")
							|| token.equals("S")
							|| token.equals("s")
							|| token.equals("Z")
							|| token.equals("z")
					);
					// A bare number takes the last command, and parseNumber is then told to use
					// this number as the first coordinate instead of finding a new one.
					if (isNumber) {
						token = svgCommand;
					} else {
						svgCommand = token;
					}

					// Both M and m take the coordinates as absolute; the current point carries
					// over from earlier strokes because it is a field.
					if (svgCommand.equals("M") || svgCommand.equals("m")) {
						float x = parseNumber(matcher, isNumber) * scaleX;
						float y = parseNumber(matcher, false) * scaleY;
						currentX = x;
						currentY = y;
						// A move after Z starts a new stroke path.
						if (currentPath == null) {
							currentPath = new Path();
							paths.add(currentPath);
						}
						currentPath.moveTo(x, y);
						hasPreviousControl = false;

					/*
					Adds a line from the current last point to the given point.
					*/
					} else if (svgCommand.equals("L") || svgCommand.equals("l")) {
						// While no path is open, coordinates are not consumed; each leftover
						// number repeats the command and is skipped the same way.
						if (currentPath != null) {
							float x = parseNumber(matcher, isNumber) * scaleX;
							float y = parseNumber(matcher, false) * scaleY;
							// The lowercase form is relative to the current point.
							if (svgCommand.equals("l")) {
								x += currentX;
								y += currentY;
							}

							currentPath.lineTo(x, y);
							currentX = x;
							currentY = y;
							hasPreviousControl = false;
						}

					/*
					Adds a cubic Bezier from the current point, with absolute
					or relative coordinates.
					*/
					} else if (svgCommand.equals("C") || svgCommand.equals("c")) {
						if (currentPath != null) {
							boolean absolute = svgCommand.equals("C");

							float cpx1 = parseNumber(matcher, isNumber) * scaleX;
							float cpy1 = parseNumber(matcher, false) * scaleY;
							float cpx2 = parseNumber(matcher, false) * scaleX;
							float cpy2 = parseNumber(matcher, false) * scaleY;
							float px = parseNumber(matcher, false) * scaleX;
							float py = parseNumber(matcher, false) * scaleY;

							if (absolute) {
								currentPath.cubicTo(cpx1, cpy1, cpx2, cpy2, px, py);
								currentX = px;
								currentY = py;
							} else {
								currentPath.rCubicTo(cpx1, cpy1, cpx2, cpy2, px, py);
								currentX += px;
								currentY += py;
							}

							// This is the offset from the second control point to the end point,
							// valid in both forms; after C 10 0 20 10 30 10 at scale 1 it is (10,
							// 0), so a following S starts from control point (40, 10).
							reflectX = px - cpx2;
							reflectY = py - cpy2;
							hasPreviousControl = true;
						}

					/*
					Adds a smooth cubic Bezier whose first control point is
					taken from the previous curve.
					*/
					} else if (svgCommand.equals("S") || svgCommand.equals("s")) {
						if (currentPath != null) {
							boolean absolute = svgCommand.equals("S");

							float cpx2 = parseNumber(matcher, isNumber) * scaleX;
							float cpy2 = parseNumber(matcher, false) * scaleY;
							float px = parseNumber(matcher, false) * scaleX;
							float py = parseNumber(matcher, false) * scaleY;

							float cpx1, cpy1;
							if (hasPreviousControl) {
								cpx1 = reflectX;
								cpy1 = reflectY;
							} else {
								// Without a curve before it, the first control point is the
								// current point.
								cpx1 = 0;
								cpy1 = 0;
							}
							// For S the reflected offset is added to the current point; for s it
							// is already relative, as rCubicTo expects.
							if (absolute) {
								currentPath.cubicTo(cpx1 + currentX, cpy1 + currentY, cpx2, cpy2, px, py);
								currentX = px;
								currentY = py;
							} else {
								currentPath.rCubicTo(cpx1, cpy1, cpx2, cpy2, px, py);
								currentX = currentX + px;
								currentY = currentY + py;
							}
							reflectX = px - cpx2;
							reflectY = py - cpy2;
							hasPreviousControl = true;
						}

					/*
					Ends the current stroke; the following drawing commands
					are skipped until a move starts a new one.
					*/
					} else if (svgCommand.equals("Z") || svgCommand.equals("z")) {
						// No closing segment is added; the stroke just ends and later drawing
						// commands are skipped until an M.
						currentPath = null;
					} else if (!svgCommand.isEmpty()) {
						throw new RuntimeException(
								"unknown command [" + svgCommand + "]"
						);
					}
					// In both branches token equals svgCommand here, so the command carries on to
					// the next bare number.
					svgCommand = token;
				}
			}
			// Restarts the animation so the new strokes are drawn from the first one.
			resetStartTime();
		}
	}

	public double getCurrentLength() {
		// Elapsed nanoseconds × 0.0000005 gives 500 length units per second; after 0.2 s the drawn
		// length is 100, compared against path lengths in pixels.
		return (System.nanoTime() - startTimeNanos) * 0.0000005;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final double timeRegister = getCurrentLength();
		float currentTotal = 0;
		// True until the stroke being drawn has been found; later strokes are then skipped and
		// only their faint copy shows.
		boolean hasSearched = true;

		canvas.drawColor(backgroundColor);

		// Every stroke is first drawn in the faint paint, so parts not yet animated still show.
		for (Object path : paths) {
			canvas.drawPath((Path) path, unstrokedPaint);
		}

		for (int i = 0; i < paths.size(); i++) {
			Path path = (Path) paths.get(i);
			pathMeasure.setPath(path, false);
			DASH_INTERVALS[0] = 0;
			DASH_INTERVALS[1] = pathMeasure.getLength();
			currentTotal += DASH_INTERVALS[1];

			Paint paint;

			if (timeRegister <= currentTotal) {
				if (hasSearched) {
					hasSearched = false;
					pathMeasure.setPath(path, false);
					// Strokes of length 100 and 200 at time 150: the first ends at 100 and is
					// drawn fully, then pct = (300 − 150) / 200 = 0.75, so the dash shows 200 ×
					// 0.25 = 50 pixels of the second.
					float pct = (float) ((currentTotal - timeRegister) / DASH_INTERVALS[1]);
					float len = pathMeasure.getLength();
					DASH_INTERVALS[0] = len * (1 - pct);
					DASH_INTERVALS[1] = len;
					strokedPaint.setPathEffect(
							new DashPathEffect(DASH_INTERVALS, 0)
					);
					paint = strokedPaint;
					// Asks for another frame only while a stroke is still in progress, so
					// redrawing stops once the whole length has elapsed.
					postInvalidate();
				} else {
					continue;
				}
			} else {
				paint = basePaint;
			}

			canvas.drawPath(path, paint);
		}
	}

	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		// The view is square, sized by the larger dimension whatever the spec mode; 300×500
		// becomes 500×500.
		int widthSize = MeasureSpec.getSize(widthSpec);
		int heightSize = MeasureSpec.getSize(heightSpec);

		if (widthSize > heightSize) {
			heightSize = widthSize;
		} else {
			widthSize = heightSize;
		}

		setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * Rebuilds at the current size; before layout getWidth() and getHeight() are 0, so every point
	 * scales to 0 until buildPaths runs again.
	 */
	public void setPath(String svgPath) {
		synchronized (this) {
			this.svgPath = svgPath;
			buildPaths(getWidth(), getHeight());
		}
	}

	/**
	 * Current point in view pixels, shared by all strokes while parsing.
	 */
	private float currentX;

	private float currentY;

	/**
	 * Offset from the current point to the reflected control point for a following S or s.
	 */
	private float reflectX;

	private float reflectY;

	/**
	 * True only right after a C, c, S or s; M and L clear it so a following S uses the current
	 * point.
	 */
	private boolean hasPreviousControl = false;

	/**
	 * System.nanoTime() value when the animation was last restarted.
	 */
	private long startTimeNanos;

	// the list containing all the strokes of the character
	private final List paths = new LinkedList<>();

	/**
	 * Reused by onDraw to measure each stroke.
	 */
	private final PathMeasure pathMeasure = new PathMeasure();

	private int backgroundColor;

	private int strokedColor;

	private int notStrokedColor;

	/**
	 * Width in 109-unit coordinates, scaled by setBrushSize.
	 */
	private int brushSize;

	/**
	 * Strokes separated by "|"; null makes buildPaths return without touching paths.
	 */
	private String svgPath = null;

	/**
	 * Draws strokes whose full length has already elapsed.
	 */
	private Paint basePaint;

	private Paint unstrokedPaint;

	/**
	 * Draws the stroke in progress; its dash effect is replaced on every frame.
	 */
	private Paint strokedPaint;
}
