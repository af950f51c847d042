/*
 * Holds one displayable word: its surface, reading, stem, term, entity ids and emphasis. A token
 * is built from a morpheme, from a saved bundle, or from a bare string used as a marker such as a
 * newline. The offsets, the highlight flag and the segment and rect lists are layout state. They
 * start empty and are filled through measureSegment, the shift methods and addRect, and
 * drawSegments then paints the segments.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import com.brivorio.Views.FuriganaViewLegacy;

import java.util.LinkedList;
import java.util.List;

public final class Token {

	public boolean highlighted;
	public int startOffset;
	public int endOffset;

	public final String stem;
	public final String surface;
	public final String reading;
	public final String term;

	public final List<TokenSegment> textParts = new LinkedList<TokenSegment>();
	public final List<TokenSegment> kanaParts = new LinkedList<TokenSegment>();
	public final List<RectF> rects = new LinkedList<RectF>();

	public final boolean emphasis;
	public final int[] entities;

	/**
	 * Reads the keys "surf", "read", "stem", "term", "ent" and "emp"; a missing boolean reads as
	 * false.
	 */
	public Token(final Bundle bundle) {
		this(
			bundle.getString("surf"),
			bundle.getString("read"),
			bundle.getString("stem"),
			bundle.getString("term"),
			bundle.getIntArray("ent"),
			bundle.getBoolean("emp"));
	}

	public Token(final String surface, final String reading, final String stem, final String term, final int[] entities,
		final boolean emphasis) {
		this.surface = surface;
		this.reading = reading;
		this.stem = stem;
		this.term = term;
		this.entities = entities;
		this.emphasis = emphasis;
	}

	/**
	 * Marker token: reading and stem equal the surface, entities are empty and emphasis is set.
	 */
	public Token(final String surface) {
		this.surface = this.reading = surface;
		this.stem = surface;
		this.term = null;
		this.emphasis = true;
		this.entities = new int[] { };
	}

	public Token(final MorphemeNode morpheme) {
		this.surface = morpheme.getSurface();
		String reading = morpheme.getReading();
		// A reading of "*", null or empty falls back to the surface, so reading is null only when
		// the surface is.
		this.reading = "*".equals(reading) || reading == null || reading.isEmpty() ? this.surface : reading;
		morpheme.getChildren();
		this.term = null;
		this.stem = this.surface;
		this.emphasis = morpheme.isEmphasis();
		this.entities = morpheme.getEntities();
	}

	/**
	 * A piece of text and its box; measureSegment sets only the width, and the shift methods move
	 * both edges so width and height are kept.
	 */
	public static final class TokenSegment {

		public final Rect bounds = new Rect();
		final String text;

		TokenSegment(final String text) {
			this.text = text;
		}

		public final void shiftHorizontally(final int offset) {
			this.bounds.left += offset;
			this.bounds.right += offset;
		}

		public final void shiftVertically(final int offset) {
			this.bounds.top += offset;
			this.bounds.bottom += offset;
		}

	}

	public static TokenSegment measureSegment(final Paint paint, final String text) {
		TokenSegment segment = new TokenSegment(text);
		segment.bounds.right = (int) paint.measureText(text);
		return segment;
	}

	/**
	 * Each segment's left edge is the x position and its bottom edge is the text baseline.
	 */
	public static void drawSegments(final List<TokenSegment> segments, final Paint paint, final Canvas canvas) {
		for (TokenSegment s : segments)
			canvas.drawText(s.text, s.bounds.left, s.bounds.bottom, paint);
	}

	/**
	 * Widens the box by a quarter space on each side and shifts it down by a tenth of the text
	 * size; left 10, right 50, space 8, top 100, line height 40, line skip 5 and text size 20 give
	 * 8..52 by 67..102.
	 */
	public final void addRect(final int left, final int right, final int top, final int lineHeight,
		final FuriganaViewLegacy.LayoutMetrics metrics) {
		this.rects.add(
			new RectF(
				left - metrics.spaceSize / 4f,
				metrics.lineSkip + top - lineHeight + 0.1f * metrics.textPaint.getTextSize(),
				right + metrics.spaceSize / 4f,
				top + 0.1f * metrics.textPaint.getTextSize()));
	}

}
