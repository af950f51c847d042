/*
 * Animates the drawing of stroke paths. A '|'-separated string of SVG path data is parsed into one
 * Android Path per stroke, scaled from a 109-unit square to the view size, and onDraw traces the
 * strokes one after another in list order. Every stroke is first drawn in the not-stroked paint.
 * Strokes whose cumulative length is behind the elapsed-time length get the stroked paint, and the
 * one in progress gets a dash effect that reveals only part of it. Paths are rebuilt on setPath
 * and on every layout change, each rebuild restarts the animation, and a click restarts it too;
 * the current point, reflection point and last command kind are fields shared across strokes.
 */
package com.brivorio.Views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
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

public class SvgView extends View {

	/**
	 * Strokes in drawing order; onDraw animates them in this order, and rebuildPaths clears and
	 * refills the list while holding the view's lock.
	 */
	private final List<Path> paths = new LinkedList<>();
	private final PathMeasure pathMeasure = new PathMeasure();
	private Paint strokedPaint, notStrokedPaint, dashedPaint;
	private int brushSize, strokedColor, notStrokedColor, backgroundColor;
	/**
	 * Value of System.nanoTime() at the last restart; onDraw derives how much path length to
	 * reveal from the time elapsed since this.
	 */
	private long animationStartNanos;
	private String svgData = null;
	/**
	 * The current point in scaled pixels, and the offset of the last curve's end from its second
	 * control point, which S/s uses to reflect that control point.
	 */
	private float currentX, currentY, reflectX, reflectY;
	/**
	 * Scratch dash pattern rewritten for each stroke in onDraw: index 0 is the drawn length and
	 * index 1 is the gap.
	 */
	private static final float dashIntervals[] = {0, 0};

	private boolean lastWasCurve = false;

	/**
	 * Without attributes no path data is set, so nothing is drawn until setPath is called; the
	 * colours and brush size keep their field defaults.
	 */
	public SvgView(Context context) {
		super(context);
		initPaints();
	}

	public SvgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs, context);
	}

	public SvgView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(attrs, context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SvgView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		readAttributes(attrs, context);
	}

	/**
	 * Returns the current match when the caller already holds a number token (an implicitly
	 * repeated command); otherwise it advances to the next token. Returns 0 when no token is left.
	 */
	private static float parseNumber(Matcher matcher, boolean alreadyFound) {
		if (alreadyFound || matcher.find()) {
			return Float.valueOf(matcher.group());
		}
		return 0;
	}

	/**
	 * The click listener restarts the animation, and the layout listener rescales the paths to the
	 * new size. The 200x200 rebuild returns at once when no path data is set yet.
	 */
	private void initPaints() {
		strokedPaint = getNewPaint();
		strokedPaint.setColor(strokedColor);
		dashedPaint = getNewPaint();
		dashedPaint.setColor(strokedColor);
		notStrokedPaint = getNewPaint();
		notStrokedPaint.setColor(notStrokedColor);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				restartAnimation();
			}
		});
		addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				rebuildPaths(right - left, bottom - top);
			}
		});
		rebuildPaths(200, 200); // initial size is 200x200 px
	}

	/**
	 * Reads the path data, brush size and colours from the styled attributes and recycles the
	 * array even if a read throws. It then builds the paints, which need the colours to be set
	 * already.
	 */
	private void readAttributes(AttributeSet attrs, Context context) {
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				attrs,
				unnamed.AppResources.Styleables.kanjiViews,
				0, 0
		);
		try {
			svgData = typedArray.getString(unnamed.AppResources.Styleables.kanjiViews_svg);
			brushSize = typedArray.getInteger(unnamed.AppResources.Styleables.kanjiViews_brushSizeInt, 3);
			backgroundColor = typedArray.getColor(unnamed.AppResources.Styleables.kanjiViews_backgroundColor, -1);
			strokedColor = typedArray.getColor(unnamed.AppResources.Styleables.kanjiViews_strokedColor, Color.BLACK);
			notStrokedColor = typedArray.getColor(unnamed.AppResources.Styleables.kanjiViews_notStrokedColor, 0x88000000);
		} finally {
			typedArray.recycle();
		}

		initPaints();
	}

	private void restartAnimation() {
		animationStartNanos = System.nanoTime();
		postInvalidate();
	}

	private Paint getNewPaint() {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.BEVEL);
		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setPathEffect(new CornerPathEffect(20));
		return paint;
	}

	/**
	 * Stroke width scales with the horizontal factor only: brushSize 3 at a 218 px width gives 3 *
	 * 218 / 109 = 6 px.
	 */
	private void setBrushSize(float scale) {
		float brushWidth = brushSize * scale;
		strokedPaint.setStrokeWidth(brushWidth);
		notStrokedPaint.setStrokeWidth(brushWidth);
		dashedPaint.setStrokeWidth(brushWidth);
	}

	/**
	 * Each '|' segment becomes at least one Path. A Z/z closes off the current stroke, so a later
	 * M/m in the same segment adds another Path. The restart at the end makes every rebuild replay
	 * the animation from the first stroke.
	 */
	public final void rebuildPaths(int newWidth, int newHeight) {
		synchronized (this) {
			if (null == svgData) {
				return;
			}
			paths.clear();
			// Path coordinates are in a 109x109 box: a 218x327 view gives xScale 2 and yScale 3,
			// so the point (10, 10) lands at (20, 30).
			float xScale = (float) newWidth / 109,
					yScale = (float) newHeight / 109;
			setBrushSize(xScale);
			String[] rawPathList = svgData.split("\\|");
			for (int rawPathIndex = 0; rawPathIndex < rawPathList.length; rawPathIndex++) {
				String rawPath = rawPathList[rawPathIndex];
				// Tokens are single command letters or signed decimal numbers; find() skips
				// separators such as commas and spaces.
				Matcher m = Pattern.compile("[MmCcLlZzSs]|\\-?[\\d\\.]+").matcher(rawPath);
				Path path = new Path();
				paths.add(path);
				String command = "";
				while (m.find()) {
					String token = m.group();
					// A number arriving where a command letter is expected reuses the previous
					// command, with that number as its first argument, so 'L 1 2 3 4' draws two
					// lines. Numbers before any command leave command empty and are ignored.
					boolean tokenIsNumber = !token.equals("M") && !token.equals("m")
							&& !token.equals("L") && !token.equals("l")
							&& !token.equals("C") && !token.equals("c")
							&& !token.equals("S") && !token.equals("s")
							&& !token.equals("Z") && !token.equals("z");

					if (!tokenIsNumber) {
						command = token;
					}
					if (command.equals("M") || command.equals("m")) {
						float x = parseNumber(m, tokenIsNumber) * xScale;
						float y = parseNumber(m, false) * yScale;
						currentX = x;
						currentY = y;
						if (null == path) { // a move after Z starts a new stroke path
							path = new Path();
							paths.add(path);
						}
						path.moveTo(x, y);
						lastWasCurve = false;
					} else if (command.equals("L") || command.equals("l")) {
						// Drawing commands after Z/z with no new move are skipped, since there is
						// no stroke to add them to.
						if (null == path) continue;
						float x = parseNumber(m, tokenIsNumber) * xScale;
						float y = parseNumber(m, false) * yScale;
						if (command.equals("l")) { // relative to the current point
							x += currentX;
							y += currentY;
						}
						path.lineTo(x, y);
						currentX = x;
						currentY = y;
						lastWasCurve = false;
					} else if (command.equals("C") || command.equals("c")) {
						if (null == path) continue;
						boolean absolute = command.equals("C");
						float xc1 = parseNumber(m, tokenIsNumber) * xScale;
						float yc1 = parseNumber(m, false) * yScale;
						float xc2 = parseNumber(m, false) * xScale;
						float yc2 = parseNumber(m, false) * yScale;
						float x = parseNumber(m, false) * xScale;
						float y = parseNumber(m, false) * yScale;
						if (absolute) {
							path.cubicTo(xc1, yc1, xc2, yc2, x, y);
							currentX = x;
							currentY = y;
						} else {
							path.rCubicTo(xc1, yc1, xc2, yc2, x, y);
							currentX += x;
							currentY += y;
						}
						// Stored as an offset from the end point, so S/s can place its first
						// control point as the mirror of this one through that end point.
						reflectX = x - xc2;
						reflectY = y - yc2;
						lastWasCurve = true;
					} else if (command.equals("S") || command.equals("s")) {
						if (null == path) continue;
						boolean absolute = command.equals("S");
						float xc2 = parseNumber(m, tokenIsNumber) * xScale;
						float yc2 = parseNumber(m, false) * yScale;
						float x = parseNumber(m, false) * xScale;
						float y = parseNumber(m, false) * yScale;
						// Without a curve before it, the first control point is the current point.
						float xc1 = lastWasCurve ? reflectX : 0;
						float yc1 = lastWasCurve ? reflectY : 0;
						if (absolute) {
							// Absolute S turns the reflection offset into an absolute point by
							// adding the current point, which is still the previous curve's end
							// here.
							path.cubicTo(xc1 + currentX, yc1 + currentY, xc2, yc2, x, y);
							currentX = x;
							currentY = y;
						} else {
							path.rCubicTo(xc1, yc1, xc2, yc2, x, y);
							currentX += x;
							currentY += y;
						}
						reflectX = x - xc2;
						reflectY = y - yc2;
						lastWasCurve = true;
					} else if (command.equals("Z") || command.equals("z")) {
						path = null;
					} else if (!command.isEmpty()) {
						throw new RuntimeException("unknown command [" + command + "]");
					}
				}
			}
			restartAnimation();
		}
	}

	/**
	 * Elapsed nanoseconds times 0.0000005 gives 500 pixels of path length per second, so after 0.2
	 * s, 100 px of stroke are revealed.
	 */
	public double getCurrentLength() {
		long ms = System.nanoTime() - animationStartNanos;
		return ms * 0.0000005;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		double currentLength = getCurrentLength();
		float offset;
		boolean postInvalidate = true;
		canvas.drawColor(backgroundColor);
		for (Path path : paths) {
			canvas.drawPath(path, notStrokedPaint);
		}
		float totalLength = offset = 0;
		// totalLength is the length of all strokes up to and including this one; a currentLength
		// past it means this stroke is finished.
		for (int pathIndex = 0; pathIndex < paths.size(); pathIndex++) {
			Path path = paths.get(pathIndex);
			pathMeasure.setPath(path, false);
			Paint paint;
			dashIntervals[0] = 0;
			dashIntervals[1] = pathMeasure.getLength();
			totalLength += dashIntervals[1];
			if (currentLength > totalLength) {
				paint = strokedPaint;
			} else if (postInvalidate) {
				pathMeasure.setPath(path, false);
				// progress is the unrevealed fraction of this stroke. With strokes of 100 and 50
				// px and currentLength 120, the second gives (150 - 120) / 50 = 0.6, so the dash
				// shows the first 50 * 0.4 = 20 px. The new DashPathEffect replaces the paint's
				// CornerPathEffect.
				float progress = (float) ((totalLength - currentLength) / dashIntervals[1]);
				float len = pathMeasure.getLength();
				dashIntervals[0] = len * (1 - progress);
				dashIntervals[1] = len;
				dashedPaint.setPathEffect(new DashPathEffect(dashIntervals, offset));
				paint = dashedPaint;
				// Only the first unfinished stroke is drawn dashed and schedules another frame.
				// Once every stroke is finished no frame is scheduled, so redrawing stops until a
				// restart.
				postInvalidate = false;
				postInvalidate();
			} else {
				continue;
			}
			canvas.drawPath(path, paint);
		}
	}

	/**
	 * Measures a square using the larger of the two given sizes and ignores the spec modes, so 300
	 * by 500 yields 500 by 500.
	 */
	@Override
	public void onMeasure(int w, int h) {
		int widthMeasureSpec = MeasureSpec.getSize(w);
		int heightMeasureSpec = MeasureSpec.getSize(h);
		if (widthMeasureSpec > heightMeasureSpec) {
			heightMeasureSpec = widthMeasureSpec;
		} else {
			widthMeasureSpec = heightMeasureSpec;
		}
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Before the first layout getWidth and getHeight are 0, so every point collapses to the origin
	 * until the layout listener rebuilds with the real size.
	 */
	public void setPath(String svgData) {
		synchronized (this) {
			this.svgData = svgData;
			rebuildPaths(getWidth(), getHeight());
		}
	}
}
