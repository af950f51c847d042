/*
 * Draws radicals as a grid of square cells and turns taps into a radical search. init flattens the
 * subclass's rows into one cell list, each row preceded by a header cell holding its stroke count.
 * onMeasure lays the cells out left to right in as many columns as fit, so the table's rows wrap
 * and run into each other. A tap on a radical goes through toggle to update, which has
 * RadicalDatabase fill the matching characters and the available radicals, sends the characters to
 * the suggestion view and redraws. The databases and the suggestion view are set after
 * construction, and until then update finds nothing.
 */
package com.brivorio.radicals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brivorio.drawing.SuggestionView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import android.database.sqlite.SQLiteDatabase;

import unnamed.ClearListener;
import unnamed.RadicalDatabase;

/**
 * A table of radicals, one row per stroke count, each row led by its count. Tapping a radical
 * selects or deselects it; the characters made of all selected radicals go to the suggestion
 * view, and radicals that occur in none of them are greyed out and cannot be picked.
 */
public abstract class RadicalSearchView extends View implements ClearListener {
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<Cell> cells = new ArrayList<>();
	/**
	 * The selected radicals in the order they were picked; they are passed to searchKanji.
	 */
	private final List<String> selected = new LinkedList<>();
	/**
	 * The radicals searchKanji reported for the current selection. They are cleared on each update
	 * and consulted only while something is selected.
	 */
	private final SortedSet<String> available = new TreeSet<>();
	private SuggestionView suggestionView;
	private RadicalDatabase radicalDatabase;
	private SQLiteDatabase database;
	/**
	 * Side of one square cell in pixels: 40 dp times the density, for example 80 px at density 2.
	 */
	private float cellSize;

	/** The stroke count of each row of getRadicalCharacters. */
	protected abstract int[] getStrokeCounts();

	/** The radicals, one row per stroke count. */
	protected abstract String[][] getRadicalCharacters();

	private static final class Cell {
		final String text;
		final boolean header;
		final RectF bounds = new RectF();

		Cell(String text, boolean header) {
			this.text = text;
			this.header = header;
		}
	}

	public RadicalSearchView(Context context) {
		super(context);
		init();
	}

	public RadicalSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RadicalSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public RadicalSearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		cellSize = 40 * getResources().getDisplayMetrics().density;
		textPaint.setTextSize(cellSize * 0.6f);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// These run from the constructor, before any subclass field initialisers, so they must not
		// depend on subclass fields. strokeCounts needs an entry for every row of radicals.
		int[] strokeCounts = getStrokeCounts();
		String[][] radicals = getRadicalCharacters();
		for (int row = 0; row < radicals.length; ++row) {
			cells.add(new Cell(Integer.toString(strokeCounts[row]), true));
			for (String radical : radicals[row])
				cells.add(new Cell(radical, false));
		}
	}

	public void setSuggestionView(SuggestionView suggestionView) {
		this.suggestionView = suggestionView;
	}

	public void setKradDatabase(RadicalDatabase radicalDatabase, SQLiteDatabase database) {
		this.radicalDatabase = radicalDatabase;
		this.database = database;
	}

	/** Deselects every radical and empties the suggestions. */
	@Override
	public void clear() {
		selected.clear();
		update();
	}

	private void toggle(String radical) {
		// A selected radical can always be removed; a new one is added only if it is available.
		if (!selected.remove(radical)) {
			if (!isAvailable(radical))
				return;
			selected.add(radical);
		}
		update();
	}

	private boolean isAvailable(String radical) {
		// With nothing selected every radical is available; otherwise only the selected ones and
		// those in the last search result are. For example, with no database set, selecting one
		// radical leaves only that radical available.
		return selected.isEmpty() || selected.contains(radical) || available.contains(radical);
	}

	private void update() {
		List<String> kanjis = new ArrayList<>();
		available.clear();
		// The search runs only when something is selected and both databases are set. Otherwise
		// the suggestion view gets an empty list, which is how clear empties it.
		if (!selected.isEmpty() && radicalDatabase != null && database != null)
			radicalDatabase.searchKanji(database, selected, kanjis, available);
		if (suggestionView != null)
			suggestionView.setText(kanjis);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Without a usable width (unspecified, or narrower than one cell) the view asks for eight
		// cells.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width < cellSize)
			width = (int) (cellSize * 8);
		// Cells flow row by row. With cellSize 40 and width 400, columns is 10, so cell 13 sits at
		// left 120 and top 40.
		int columns = (int) (width / cellSize);
		int index = 0;
		for (Cell cell : cells) {
			float left = (index % columns) * cellSize, top = (index / columns) * cellSize;
			cell.bounds.set(left, top, left + cellSize, top + cellSize);
			++index;
		}
		// The row count is rounded up: 25 cells in 10 columns need 3 rows, 120 px tall before
		// resolveSize applies the height spec.
		int rows = (cells.size() + columns - 1) / columns;
		setMeasuredDimension(width, resolveSize((int) (rows * cellSize), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Cell cell : cells) {
			if (cell.header)
				cellPaint.setColor(Color.DKGRAY);
			else if (selected.contains(cell.text))
				cellPaint.setColor(Color.rgb(255, 160, 0));
			else
				cellPaint.setColor(Color.WHITE);
			// Each cell is inset by one pixel on every side, so neighbouring cells show a gap.
			canvas.drawRect(cell.bounds.left + 1, cell.bounds.top + 1, cell.bounds.right - 1, cell.bounds.bottom - 1, cellPaint);
			textPaint.setColor(cell.header ? Color.WHITE : isAvailable(cell.text) ? Color.BLACK : Color.LTGRAY);
			// Shifting by half of ascent plus descent centres the glyphs on the cell's vertical
			// centre.
			canvas.drawText(cell.text, cell.bounds.centerX(), cell.bounds.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Claiming ACTION_DOWN is what makes the view receive the matching ACTION_UP.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return true;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (Cell cell : cells)
				if (!cell.header && cell.bounds.contains(event.getX(), event.getY())) {
					toggle(cell.text);
					performClick();
					break;
				}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
