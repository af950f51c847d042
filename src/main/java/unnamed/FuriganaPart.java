/*
 * Splits a word into runs so that only its middle run carries a reading, and measures the width
 * each run needs when drawn.
 */
package unnamed;

import com.brivorio.Views.FuriganaViewLegacy;

import java.util.LinkedList;
import java.util.List;

public final class FuriganaPart {

	public String text;
	public String reading;

	public FuriganaPart(final String text, final String ruby) {
		this.text = text;
		this.reading = ruby;
	}

	public static List<FuriganaPart> split(final String text, final String reading) {

		List<FuriganaPart> split = new LinkedList<FuriganaPart>();
		int rubyStartIndex, rubyEndIndex, readingEndIndex;
		// A null reading, or one equal to the text, gives a single part with no reading.
		rubyStartIndex = reading == null || reading.equals(text) ? -1 : SegmentMatcher.commonPrefixLength(text);

		if (rubyStartIndex < 0) {
			split.add(new FuriganaPart(text, null));
			return split;
		}

		if (rubyStartIndex > 0) split.add(new FuriganaPart(text.substring(0, rubyStartIndex), null));
		rubyEndIndex = SegmentMatcher.commonSuffixLength(text);
		// The reading slice ends as far from the reading's end as rubyEndIndex is from the text's
		// end; text length 4, rubyEndIndex 2 and reading length 6 give 4.
		readingEndIndex = reading.length() - text.length() + rubyEndIndex;
		split.add(new FuriganaPart(
			text.substring(rubyStartIndex, rubyEndIndex),
			KanaConverter.toHiragana(reading.substring(rubyStartIndex, readingEndIndex))));

		if (rubyEndIndex < text.length())
			split.add(new FuriganaPart(text.substring(rubyEndIndex), null));

		return split;

	}

	/**
	 * A run with a reading is as wide as the wider of its reading, drawn with the kana paint, and
	 * its text.
	 */
	public final float measureWidth(final FuriganaViewLegacy.LayoutMetrics metrics) {
		return this.reading == null
			? metrics.textPaint.measureText(this.text)
			: Math.max(metrics.kanaPaint.measureText(this.reading), metrics.textPaint.measureText(this.text));
	}

}
