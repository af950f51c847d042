/*
 * Draws a kanji as a grid of square cells, one per stroke. Cell k shows the strokes before k in
 * the stroked paint and stroke k in the other paint, with a dot at its start. Styled attributes
 * set colours, sizes, the source box and an optional flipped Y axis. initPaints turns these into
 * paints, and parsePath then splits the SVG-like path string on '|' into one Path and one start
 * point per stroke, scaled from boxSize units to kanjiSize pixels. onMeasure picks the column
 * count from the width, and onDraw places each cell with columnX and rowY.
 */
package com.brivorio.dictionary;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AppResources;
import unnamed.FloatPoint;

public class KanjiWritingCell extends View {
    /**
     * A token is one command letter or a run of digits and dots with an optional leading minus. A
     * run such as 1.2.3 is still one token and makes Float.valueOf throw a NumberFormatException.
     */
    private final Pattern tokenPattern = Pattern.compile("[QqMmCcLlZzSs]|\\-?[\\d\\.]+");
    private final String commandChars = "QqMmCcLlZzSs";
    /**
     * onDraw pairs each path with the start at the same index, so each segment is expected to
     * begin with a move.
     */
    private final List<Path> glyphPaths = new LinkedList<Path>();
    private final List<FloatPoint> strokeStarts = new LinkedList<FloatPoint>();
    private int backgroundColor;
    private float kanjiSize;
    private Paint boxPaint;
    private int boxStrokeColor;
    private float boxStrokeWidth;
    private CoordinateMapper coordinateMapper;
    private float cellSpacing;
    private int columns;
    private float gridOffsetX;
    private float gridVerticalSpacing;
    /**
     * Offset of the reflected first control point from the pen, left by the last C or S for a
     * following S.
     */
    private float lastControlX;
    private float lastControlY;
    private boolean lastWasCurve;
    private int notStrokedColor;
    private Paint notStrokedPaint;
    private float pathStrokeWidth;
    private float penX;
    private float penY;
    private int strokeColorStart;
    private int strokedColor;
    private Paint strokedPaint;
    private Paint startPaint;
    private Paint backgroundPaint;
    private String svgPath = null;
    private int offsetX;
    private int offsetY;
    /**
     * Side of the square the path coordinates are written in; kanjiSize / boxSize scales them to
     * pixels.
     */
    private int boxSize = 109;
    private boolean fill = false;


    public KanjiWritingCell(final Context context) {
        super(context);
        coordinateMapper = new CoordinateMapper();
        initPaints();
    }


    public KanjiWritingCell(final Context context, AttributeSet attributes) {
        super(context, attributes);
        coordinateMapper = new CoordinateMapper();
        readAttributes(attributes, context);
    }


    public KanjiWritingCell(final Context context, AttributeSet attributes, int defStyleAttr) {
        super(context, attributes, defStyleAttr);
        coordinateMapper = new CoordinateMapper();
        readAttributes(attributes, context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public KanjiWritingCell(final Context context, AttributeSet attributes, int defStyleAttr, int defStyleRes) {
        super(context, attributes, defStyleAttr, defStyleRes);
        coordinateMapper = new CoordinateMapper();
        readAttributes(attributes, context);
    }


    /**
     * With offset 24.5, spacing 3, size 109 and 4 columns, index 5 sits in column 1 at 24.5 + 3 +
     * 112 = 139.5.
     */
    private float columnX(final int index) {
        return gridOffsetX + cellSpacing + (index % columns) * (cellSpacing + kanjiSize);
    }

    /**
     * found is true when the matcher already sits on a number, the first coordinate after a
     * repeated command; otherwise the next token is taken, whatever it is. Running out of tokens
     * gives 0.
     */
    private static float parseNumber(final Matcher matcher, final boolean found) {
        if (!found && !matcher.find()) {
            return 0;
        }
        return Float.valueOf(matcher.group());
    }


    private void initPaints() {
        // Strokes are 5 source units wide, so a 218-pixel cell over a 109-unit box gives 10
        // pixels.
        pathStrokeWidth = 5 * kanjiSize / boxSize;
        startPaint = new Paint();
        startPaint.setColor(strokeColorStart);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        boxPaint = new Paint();
        boxPaint.setColor(boxStrokeColor);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(boxStrokeWidth);
        strokedPaint = getNewPaint();
        strokedPaint.setColor(strokedColor);
        notStrokedPaint = getNewPaint();
        notStrokedPaint.setColor(notStrokedColor);
        // Parsing comes last because the scale and the mapper come from the fields set above.
        parsePath();
    }


    /**
     * Copies the path shifted to the cell origin, so the stored path stays untouched and can be
     * drawn in several cells.
     */
    private static void drawOffsetPath(final Canvas canvas, float x, float y, Path basePath, Paint paint) {
        final Path offsetPath = new Path();
        offsetPath.addPath(basePath, x, y);
        canvas.drawPath(offsetPath, paint);
    }


    private void readAttributes(AttributeSet attributes, final Context context) {
        // Attributes are read through the theme, and the TypedArray is recycled in finally even if
        // a lookup throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributes, AppResources.Styleables.kanjiViews, 0, 0);
        try {
            backgroundColor = typedArray.getColor(AppResources.Styleables.kanjiViews_backgroundColor, Color.WHITE);
            strokedColor = typedArray.getColor(AppResources.Styleables.kanjiViews_strokedColor, Color.BLACK);
            notStrokedColor = typedArray.getColor(AppResources.Styleables.kanjiViews_notStrokedColor, Color.BLACK & 0x88FFFFFF);
            strokeColorStart = typedArray.getColor(AppResources.Styleables.kanjiViews_strokeColorStart, 0xFFB1281F);
            boxStrokeColor = typedArray.getColor(AppResources.Styleables.kanjiViews_boxStrokeColor, 0xFFB1281F);
            kanjiSize = typedArray.getDimension(AppResources.Styleables.kanjiViews_kanjiSize, 109);
            gridVerticalSpacing = typedArray.getDimension(AppResources.Styleables.kanjiViews_gridVerticalSpacing, 3);
            boxStrokeWidth = typedArray.getDimension(AppResources.Styleables.kanjiViews_boxStrokeWidth, 3);
            fill = typedArray.getBoolean(AppResources.Styleables.kanjiViews_fill, false);
            if (typedArray.getBoolean(AppResources.Styleables.kanjiViews_reverseY, false)) {
                // Replaces the mapper before initPaints parses the path, so the flip applies to
                // every point.
                coordinateMapper = new ReversedCoordinateMapper();
            }
            boxSize = typedArray.getInt(AppResources.Styleables.kanjiViews_boxSize, 109);
            offsetX = typedArray.getInt(AppResources.Styleables.kanjiViews_offsetX, 0);
            offsetY = typedArray.getInt(AppResources.Styleables.kanjiViews_offsetY, 0);
            // The horizontal gap between cells reuses the vertical spacing.
            cellSpacing = gridVerticalSpacing;
            svgPath = typedArray.getString(AppResources.Styleables.kanjiViews_svg);
        } finally {
            typedArray.recycle();
        }
        initPaints();
    }


    private float rowY(final int index) {
        // Integer division gives the row: with 4 columns, index 5 is in row 1 at 3 + 112 = 115.
        return gridVerticalSpacing + (index / columns) * (gridVerticalSpacing + kanjiSize);
    }


    // Parses the SVG path data; each '|'-separated segment becomes one stroke path
    private void parsePath() {
        synchronized (this) {
            if (svgPath == null) {
                return;
            }
            glyphPaths.clear();
            strokeStarts.clear();
            // Both axes share one scale, so glyphs keep their proportions; a 109-unit coordinate
            // in a 109-unit box reaches the cell's far edge.
            final float fontScale_x = kanjiSize / boxSize;
            final float fontScale_y = kanjiSize / boxSize;
            // This local array shadows the list field, which is reached below only through
            // this.glyphPaths.
            String[] glyphPaths = this.svgPath.split("\\|");
            for (final String def : glyphPaths) {
                final Matcher matcher = tokenPattern.matcher(def);
                Path path = new Path();
                this.glyphPaths.add(path);
                // The command survives across tokens, so extra numbers repeat it. In L 1 2 3 4 the
                // token 3 is a number, the command stays L, and parseNumber uses 3 as the first
                // coordinate of a second line.
                String command = "";
                while (matcher.find()) {
                    final String token = matcher.group();
                    boolean isNumber = !commandChars.contains(token);
                    if (!isNumber) {
                        command = token;
                    }
                    if (command.equals("M") || command.equals("m")) {
                        // Every move, including each extra pair repeated after an M, records a
                        // stroke start at the pen.
                        FloatPoint strokeStarter = new FloatPoint();
                        strokeStarts.add(strokeStarter);
                        this.penX = this.coordinateMapper.mapX(parseNumber(matcher, isNumber)) * fontScale_x;
                        this.penY = this.coordinateMapper.mapY(parseNumber(matcher, false)) * fontScale_y;
                        // A move after Z starts a new stroke path, which keeps its start in line.
                        if (path == null) {
                            path = new Path();
                            this.glyphPaths.add(path);
                        }
                        path.moveTo(this.penX, this.penY);
                        strokeStarter.x = this.penX;
                        strokeStarter.y = this.penY;
                        this.lastWasCurve = false;
                    } else if (command.equals("L") || command.equals("l")) {
                        if (path != null) {
                            float point_x = this.coordinateMapper.mapX(parseNumber(matcher, isNumber)) * fontScale_x;
                            float point_y = this.coordinateMapper.mapY(parseNumber(matcher, false)) * fontScale_y;
                            // The lowercase form is relative to the pen.
                            if (command.equals("l")) {
                                point_x += this.penX;
                                point_y += this.penY;
                            }
                            path.lineTo(point_x, point_y);
                            this.penX = point_x;
                            this.penY = point_y;
                            this.lastWasCurve = false;
                        }
                    } else if (command.equals("C") || command.equals("c")) {
                        if (path != null) {
                            // A lowercase c passes its numbers to rCubicTo as offsets from the
                            // pen, and the pen then moves by the end offset.
                            boolean isAbsolute = command.equals("C");
                            float point_cx = this.coordinateMapper.mapX(parseNumber(matcher, isNumber)) * fontScale_x;
                            float point_cy = this.coordinateMapper.mapY(parseNumber(matcher, false)) * fontScale_y;
                            float point_c2x = this.coordinateMapper.mapX(parseNumber(matcher, false)) * fontScale_x;
                            float point_c2y = this.coordinateMapper.mapY(parseNumber(matcher, false)) * fontScale_y;
                            float point2_x = this.coordinateMapper.mapX(parseNumber(matcher, false)) * fontScale_x;
                            float point2_y = this.coordinateMapper.mapY(parseNumber(matcher, false)) * fontScale_y;
                            if (isAbsolute) {
                                path.cubicTo(point_cx, point_cy, point_c2x, point_c2y, point2_x, point2_y);
                                this.penX = point2_x;
                                this.penY = point2_y;
                            } else {
                                path.rCubicTo(point_cx, point_cy, point_c2x, point_c2y, point2_x, point2_y);
                                this.penX += point2_x;
                                this.penY += point2_y;
                            }
                            // Keeps the end point minus the second control point: control (10, 4)
                            // and end (12, 8) leave (2, 4), which a following S adds to the pen as
                            // its first control point.
                            this.lastControlX = point2_x - point_c2x;
                            this.lastControlY = point2_y - point_c2y;
                            this.lastWasCurve = true;
                        }
                    } else if (command.equals("S") || command.equals("s")) {
                        if (path != null) {
                            boolean isAbsolute = command.equals("S");
                            float point_cx = this.coordinateMapper.mapX(parseNumber(matcher, isNumber)) * fontScale_x;
                            float point_cy = this.coordinateMapper.mapY(parseNumber(matcher, false)) * fontScale_y;
                            float point2_x = this.coordinateMapper.mapX(parseNumber(matcher, false)) * fontScale_x;
                            float point2_y = this.coordinateMapper.mapY(parseNumber(matcher, false)) * fontScale_y;
                            // Without a curve before it, the first control point is the pen.
                            float prev_cx = this.lastWasCurve ? this.lastControlX : 0;
                            float prev_cy = this.lastWasCurve ? this.lastControlY : 0;
                            if (isAbsolute) {
                                path.cubicTo(prev_cx + this.penX, prev_cy + this.penY, point_cx, point_cy, point2_x, point2_y);
                                this.penX = point2_x;
                                this.penY = point2_y;
                            } else {
                                // In the relative form the mirrored offset is passed as is,
                                // because rCubicTo already measures from the pen.
                                path.rCubicTo(prev_cx, prev_cy, point_cx, point_cy, point2_x, point2_y);
                                this.penX += point2_x;
                                this.penY += point2_y;
                            }
                            this.lastControlX = point2_x - point_cx;
                            this.lastControlY = point2_y - point_cy;
                            this.lastWasCurve = true;
                        }
                    } else if (command.equals("Q") || command.equals("q")) {
                        if (path != null) {
                            boolean isAbsolute = command.equals("Q");
                            float point_cx = this.coordinateMapper.mapX(parseNumber(matcher, isNumber)) * fontScale_x;
                            float point_cy = this.coordinateMapper.mapY(parseNumber(matcher, false)) * fontScale_y;
                            float point2_x = this.coordinateMapper.mapX(parseNumber(matcher, false)) * fontScale_x;
                            float point2_y = this.coordinateMapper.mapY(parseNumber(matcher, false)) * fontScale_y;
                            if (isAbsolute) {
                                path.quadTo(point_cx, point_cy, point2_x, point2_y);
                                this.penX = point2_x;
                                this.penY = point2_y;
                            } else {
                                path.rQuadTo(point_cx, point_cy, point2_x, point2_y);
                                this.penX += point2_x;
                                this.penY += point2_y;
                            }
                            // A quadratic leaves no cubic control to mirror, so an S after it
                            // starts from the pen.
                            this.lastWasCurve = false;
                        }
                    } else if (command.equals("Z") || command.equals("z")) {
                        // Ends the subpath. Any L, C, S or Q later in the same segment is skipped
                        // while path is null, until an M starts a new one.
                        path = null;
                    } else if (!command.isEmpty()) {
                        throw new RuntimeException("unknown command [" + command + "]");
                    }
                }
            }
        }
    }


    /**
     * Reads fill and pathStrokeWidth, so initPaints sets the width first. Outline paints get round
     * joins and caps, and the corner effect rounds sharp turns with half the stroke width as
     * radius.
     */
    private Paint getNewPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (fill) {
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(pathStrokeWidth);
            paint.setPathEffect(new CornerPathEffect(pathStrokeWidth / 2));
        }
        return paint;
    }


    private void setGridValues(final int width) {
        // Fits cells with spacing before each one and after the last, then centres the rest. Width
        // 500, spacing 3 and size 109 give 497/112 = 4 columns and an offset of (500 - 451) / 2 =
        // 24.5. A width below one cell still gets one column.
        columns = Math.max(1, (int) ((width - cellSpacing) / (kanjiSize + cellSpacing)));
        gridOffsetX = (width - (columns * (kanjiSize + cellSpacing) + cellSpacing)) / 2f;
    }


    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        int index = 0;
        for (; index < glyphPaths.size(); index++) {
            final float x = columnX(index);
            final float y = rowY(index);
            // Backgrounds and boxes for all cells are drawn first, so no later stroke is painted
            // over.
            canvas.drawRect(x, y, x + kanjiSize, y + kanjiSize, backgroundPaint);
            canvas.drawRect(x, y, x + kanjiSize, y + kanjiSize, boxPaint);
        }
        index = 0;
        // Each stroke is drawn in strokedPaint in every later cell and in notStrokedPaint in its
        // own cell. With three strokes, cell 2 shows strokes 0 and 1 in the stroked paint and
        // stroke 2 in the other paint.
        for (; index < glyphPaths.size(); index++) {
            final Path currentPath = glyphPaths.get(index);
            int i = index + 1;
            for (; i < glyphPaths.size(); i++) {
                drawOffsetPath(canvas, columnX(i), rowY(i), currentPath, strokedPaint);
            }
            final float x = columnX(index);
            final float y = rowY(index);
            drawOffsetPath(canvas, x, y, currentPath, notStrokedPaint);
            final FloatPoint strokeStarter = strokeStarts.get(index);
            // Filled glyphs get no start dot; otherwise the dot's radius makes it as wide as the
            // stroke.
            if (!fill) {
                canvas.drawCircle(x + strokeStarter.x, y + strokeStarter.y, pathStrokeWidth / 2, startPaint);
            }
        }
    }


    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Only the width comes from the spec; the height is always derived from the rows needed.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height;
        setGridValues(width);
        // Rounds the row count up: 5 paths over 4 columns give 4 / 4 + 1 = 2 rows and a height of
        // 3 + 2 × 112 = 227. No paths gives -1 / columns, which truncates to 0, so one row is
        // still reserved.
        final int numRows = (int) ((glyphPaths.size() - 1) / columns) + 1;
        height = (int) (gridVerticalSpacing + numRows * (gridVerticalSpacing + kanjiSize));
        setMeasuredDimension(width, height);
    }


    /**
     * Re-parses with the current sizes and mapper; null leaves the previously parsed strokes in
     * place.
     */
    public void setPath(String path) {
        this.svgPath = path;
        parsePath();
    }

    /**
     * Adds the integer offsets in source units, before the parser scales to pixels.
     */
    class CoordinateMapper {
        final float mapX(float x) {
            return x + offsetX;
        }


        float mapY(float y) {
            return y + offsetY;
        }
    }

    final class ReversedCoordinateMapper extends CoordinateMapper {
        @Override
        final float mapY(final float y) {
            // Flips Y inside the box after the offset: y = 10 with offset 0 in a 109-unit box
            // becomes 99.
            return boxSize - super.mapY(y);
        }
    }
}
