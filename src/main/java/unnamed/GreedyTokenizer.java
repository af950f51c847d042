/*
 * Holds the dictionary and the two helpers that both tokenizers share. wordsAt collects every word
 * starting at a position by growing the key one character at a time, and unknownAt cuts out text
 * that matched nothing. analyse walks the text once, taking the last, longest word or the unknown
 * piece and jumping past it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits text into dictionary words from left to right, always taking the longest word that
 * starts at the current place. Text that is no word becomes an emphasised segment: a run of
 * letters and digits, or one other character. Whitespace is dropped.
 */
public class GreedyTokenizer implements Analyser {
	protected final Dictionary dictionary;

	public GreedyTokenizer(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	@Override
	public List<Dictionary.Segment> analyse(final String text) {
		List<Dictionary.Segment> segments = new ArrayList<>();
		int start = 0;
		while (start < text.length()) {
			if (Character.isWhitespace(text.charAt(start))) {
				++start;
				continue;
			}
			List<Dictionary.Segment> words = wordsAt(text, start);
			Dictionary.Segment segment = words.isEmpty() ? unknownAt(text, start) : words.get(words.size() - 1);
			segments.add(segment);
			// Every segment is at least one character long, so the loop always advances.
			start += segment.surface.length();
		}
		return segments;
	}

	@Override
	public List<Dictionary.Segment> analyseForDisplay(final String text) {
		return analyse(text);
	}

	/**
	 * The dictionary words that start at start, shortest first.
	 */
	protected final List<Dictionary.Segment> wordsAt(String text, int start) {
		List<Dictionary.Segment> words = new ArrayList<>();
		for (int end = start + 1; end <= text.length(); ++end) {
			String word = text.substring(start, end);
			try {
				words.add(dictionary.lookup(word, start));
			} catch (Dictionary.LookupException e) {
				// not a word; a longer one may still start here
			}
			// Growing stops once isPrefix says no longer word starts with the key; with the base
			// Dictionary this happens after the first character.
			if (!dictionary.isPrefix(word))
				break;
		}
		return words;
	}

	/**
	 * The text at start that is no dictionary word.
	 */
	protected static Dictionary.Segment unknownAt(String text, int start) {
		int end = start + 1;
		if (isWordCharacter(text.charAt(start)))
			while (end < text.length() && isWordCharacter(text.charAt(end)))
				++end;
		String surface = text.substring(start, end);
		return new Dictionary.Segment(surface, surface, start, true);
	}

	private static boolean isWordCharacter(char c) {
		// CJK ideographs are excluded, so each unknown ideograph stays its own segment, while
		// "ab12" forms one unknown segment.
		return Character.isLetterOrDigit(c) && !CjkUtils.isCjkIdeograph(c);
	}
}
